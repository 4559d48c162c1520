package ObroVia;

/**
 * A record of named values.
 */
public interface DataRecord {
    /**
     * The value of that name, looked up without regard to case; null when the record has none.
     */
    String get(String name);
}
