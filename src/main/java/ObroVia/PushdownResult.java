package ObroVia;

/**
 * How much of a WHERE part the service takes.
 */
public enum PushdownResult {
    NONE,
    FULL
}
