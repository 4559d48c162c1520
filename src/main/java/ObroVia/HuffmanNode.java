package ObroVia;

/**
 * Node of a Huffman code tree.
 */
class HuffmanNode  {

  public int weight, symbol;
  public HuffmanNode left, right;

  public HuffmanNode (int weight, int symbol)  {
	this.weight = weight;
	this.symbol = symbol;
	this.left = this.right = null;
  }

  /**
   * Both children must be non-null; the weight is their sum and symbol -1 marks an internal node.
   */
  public HuffmanNode (HuffmanNode left, HuffmanNode right)   {
	this.left = left;
	this.right = right;
	this.weight = left.weight + right.weight;
	this.symbol = -1;
  }

  // Stores the depth of each leaf as the code length of its symbol.
  public void assignCodes (byte[] codes, int depth)    {
	// A null left child marks a leaf. codes needs a slot for every symbol, a depth above 127 wraps
	// in the byte cast, and a lone root leaf gets 0 when called with 0.
	if (left == null)	codes[symbol] = (byte) depth;
    else {
      left.assignCodes (codes, depth+1);
      right.assignCodes (codes, depth+1);
    }

    
  }
  
}
