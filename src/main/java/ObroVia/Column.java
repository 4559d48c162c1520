package ObroVia;

/**
 * A named column of a statement with its expression: an INSERT column with its value, an UPDATE
 * {@code SET} column with its value, an EXEC input with its value, or a SELECT item with the
 * selected expression (the name is then the alias, or else the column or function name).
 */
public class Column {

    private final String name;
    private final Expression expression;

    public Column(String name, Expression expression) {
        this.name = name;
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * The value given to the column (a bound parameter gives its current value). A SELECT item
     * that is not a constant has a NULL value.
     */
    public SqlValue getValue() {
        return expression instanceof LiteralValue ? ((LiteralValue) expression).getValue() : SqlValue.NULL;
    }

    public boolean isNull() {
        return getValue().isNull();
    }

    @Override
    public String toString() {
        return ColumnRef.quote(name) + " = " + expression;
    }
}
