package ObroVia;

/**
 * A column of a table or a result.
 */
public class DataField {
}
