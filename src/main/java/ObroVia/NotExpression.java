package ObroVia;

/**
 * {@code NOT operand}. {@code a NOT LIKE b} and {@code a NOT IN (...)} are parsed as NOT around
 * the LIKE or IN comparison.
 */
public class NotExpression extends Expression {

    private final Expression operand;

    public NotExpression(Expression operand) {
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    @Override
    public String toString() {
        return "NOT (" + operand + ")";
    }
}
