package ObroVia;

/**
 * The clause of a query a part belongs to.
 */
public enum ClauseType {
    Where
}
