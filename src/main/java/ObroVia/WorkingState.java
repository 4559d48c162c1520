package ObroVia;

/**
 * Holds two working blocks of 16 ints.
 */
class WorkingState
{

	/**
	 * First working block.
	 */
	public int[] firstBlock;

	/**
	 * Second working block.
	 */
	public int[] secondBlock;

	/**
	 * Creates a new instance.
	 */
	public WorkingState()
	{
		// Both blocks are allocated zero-filled, sixteen ints each.
		this.firstBlock = new int[16];
		this.secondBlock = new int[16];
	}

}
