package ObroVia;

/**
 * A record of named values.
 */
public interface DataRecord {
}
