package ObroVia;

/**
 * {@code left AND right} or {@code left OR right}. A chain such as {@code a AND b AND c} nests to
 * the left: {@code (a AND b) AND c}.
 */
public class BinaryExpression extends Expression {

    private final Expression left;
    private final LogicalOperator operator;
    private final Expression right;

    public BinaryExpression(Expression left, LogicalOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator.name().toUpperCase() + " " + right + ")";
    }
}
