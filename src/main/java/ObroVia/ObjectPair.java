package ObroVia;

/**
 * A simple object pair that stores two object values together.
 */
public class ObjectPair extends AbstractPair implements Pair
{

	/**
	 * Creates an object pair.
	 *
	 * @param left The left value
	 * @param right The right value
	 */
	public ObjectPair(Object left, Object right)
	{
		// Storage and access of both values are left to AbstractPair.
		super(left, right);
	}
}
