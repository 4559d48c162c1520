package ObroVia;

/**
 * A reference to a column, optionally qualified by a table name or alias ({@code t.Name}).
 */
public class ColumnRef extends Expression {

    private final ColumnName qualifier;
    private final String name;

    public ColumnRef(String name) {
        this(null, name);
    }

    public ColumnRef(ColumnName qualifier, String name) {
        this.qualifier = qualifier;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return (qualifier == null ? "" : qualifier + ".") + quote(name);
    }

    // Brackets a name that is not a plain identifier.
    static String quote(String name) {
        return name.equals("*") || name.matches("[A-Za-z_@#][A-Za-z0-9_@#$]*") ? name : "[" + name.replace("]", "]]") + "]";
    }
}
