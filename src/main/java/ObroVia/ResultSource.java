package ObroVia;

/**
 * A value computed for each row of a result.
 */
public interface ResultSource {
}
