package ObroVia;

/**
 * Told of each record a cursor reads.
 */
public interface RecordCallback {
}
