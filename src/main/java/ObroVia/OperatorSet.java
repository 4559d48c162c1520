package ObroVia;

/**
 * The operators a filter may use on a column, as a comma-separated list.
 */
public class OperatorSet {
    public final String operators;

    public OperatorSet(String operators) {
        this.operators = operators;
    }
}
