package ObroVia;

/**
 * A comparison {@code left op right}. For IN the right side is an {@link ExpressionList}; for IS
 * NULL and IS NOT NULL it is null.
 */
public class ComparisonExpression extends Expression {

    private final Expression left;
    private final ComparisonOperator operator;
    private final Expression right;

    public ComparisonExpression(Expression left, ComparisonOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public String toString() {
        return left + " " + operator.getSymbol() + (right == null ? "" : " " + right);
    }
}
