/*
 * Pairs one parsed ORDER BY expression with its sort direction; toString writes the item back as
 * SQL and spells out ASC whenever the direction is not Desc.
 */
package ObroVia;

/**
 * One ORDER BY item.
 */
public class OrderItem {

    private final Expression expression;
    private final SortOrder direction;

    public OrderItem(Expression expression, SortOrder direction) {
        this.expression = expression;
        this.direction = direction;
    }

    public Expression getExpression() {
        return expression;
    }

    public SortOrder getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return expression + (direction == SortOrder.Desc ? " DESC" : " ASC");
    }
}
