package ObroVia;

/**
 * The name of a table (or table alias), as it qualifies a column reference.
 */
public class ColumnName {

    private final String name;

    public ColumnName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return ColumnRef.quote(name);
    }
}
