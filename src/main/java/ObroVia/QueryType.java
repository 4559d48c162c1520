package ObroVia;

/**
 * The kind of a parsed statement.
 */
public enum QueryType {
    SELECT,
    INSERT,
    UPDATE,
    DELETE,
    EXECUTE
}
