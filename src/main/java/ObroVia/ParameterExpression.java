package ObroVia;

/**
 * A {@code ?} parameter. Parameters are numbered from 1 in order of appearance. Until a value is
 * bound, the value is NULL.
 */
public class ParameterExpression extends LiteralValue {

    private boolean bound = false;

    public ParameterExpression() {
        super(null);
    }

    public void bind(Object value) {
        this.value = new SqlValue(value);
        this.bound = true;
    }

    public boolean isBound() {
        return bound;
    }

    @Override
    public String toString() {
        return "?";
    }
}
