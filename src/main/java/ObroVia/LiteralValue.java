package ObroVia;

/**
 * A constant in a statement: a string, a number, TRUE/FALSE or NULL. A bound {@code ?} parameter
 * is one too (see {@link ParameterExpression}).
 */
public class LiteralValue extends Expression {

    protected SqlValue value;

    public LiteralValue(Object value) {
        this.value = new SqlValue(value);
    }

    public SqlValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
