package ObroVia;

/**
 * Holds the two values of a pair.
 */
public abstract class AbstractPair implements Pair {
    protected final Object left;
    protected final Object right;

    protected AbstractPair(Object left, Object right) {
        this.left = left;
        this.right = right;
    }
}
