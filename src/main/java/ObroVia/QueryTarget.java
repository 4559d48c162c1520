package ObroVia;

/**
 * What a statement acts on: the table (for EXEC, the procedure), the columns it names and the
 * WHERE condition.
 */
public class QueryTarget {

    private final String tableName;
    private final ColumnList<Column> columns;
    private final Expression expression;

    public QueryTarget(String tableName, ColumnList<Column> columns, Expression expression) {
        this.tableName = tableName;
        this.columns = columns;
        this.expression = expression;
    }

    /** The table name without any schema prefix, or the procedure name for EXEC. */
    public String getTableName() {
        return tableName;
    }

    /**
     * The INSERT columns, the UPDATE SET columns, the EXEC inputs or the SELECT items, each with
     * its value or expression. Null for {@code SELECT *} and for DELETE.
     */
    public ColumnList<Column> getColumns() {
        return columns;
    }

    /** The WHERE condition, or null. */
    public Expression getExpression() {
        return expression;
    }

    /**
     * The columns with the given name (case-insensitive). The type is the caller's column type and
     * does not narrow the search.
     */
    public ColumnList<Column> findValues(String name, Object type) {
        ColumnList<Column> found = new ColumnList<Column>();
        if (columns != null) {
            for (Column column : columns) {
                if (column.getName().equalsIgnoreCase(name)) {
                    found.add(column);
                }
            }
        }
        return found;
    }
}
