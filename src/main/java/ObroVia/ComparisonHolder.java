package ObroVia;

/**
 * One side of a comparison as matched against the table's columns: the column it names, and for
 * the pattern side of LIKE, the pattern text.
 */
public class ComparisonHolder {

    public DataField column;
    public String pattern;
}
