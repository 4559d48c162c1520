package ObroVia;

/**
 * The parenthesised value list on the right of IN.
 */
public class ExpressionList extends Expression {

    private final ColumnList<Expression> items;

    public ExpressionList(ColumnList<Expression> items) {
        this.items = items;
    }

    public ColumnList<Expression> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "(" + items + ")";
    }
}
