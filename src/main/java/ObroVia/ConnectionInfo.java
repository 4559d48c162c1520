/*
 * Walks a WHERE expression once, at construction, and records a value per column that later
 * lookups find by name. Only the two sides of an AND are walked into. A comparison whose left side
 * is a column reference adds an entry when PropertyParser.getValue returns non-null text for it.
 */
package ObroVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * The values a query fixes for columns by equality in its WHERE, by column name without regard
 * to case.
 */
public class ConnectionInfo {
    /**
     * Ordered without regard to case, so "Name" and "name" share one entry.
     */
    private final Map<String, Criterion> criteria = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ConnectionInfo(Expression where) {
        collect(where);
    }

    private void collect(Expression expression) {
        // OR and NOT are not walked into, so a comparison under them adds nothing.
        if (expression instanceof BinaryExpression && ((BinaryExpression) expression).getOperator() == LogicalOperator.And) {
            collect(((BinaryExpression) expression).getLeft());
            collect(((BinaryExpression) expression).getRight());
        } else if (expression instanceof ComparisonExpression && ((ComparisonExpression) expression).getLeft() instanceof ColumnRef) {
            String column = ((ColumnRef) ((ComparisonExpression) expression).getLeft()).getName();
            String value = PropertyParser.getValue(expression, column);
            if (value != null) {
                // A second comparison on the same column, in any case, replaces the first.
                criteria.put(column, new Criterion(value));
            }
        }
    }

    public boolean hasColumn(String column) {
        return criteria.containsKey(column);
    }

    public Criterion getCriterion(String column) {
        return criteria.get(column);
    }

    /**
     * The value a query fixes for a column.
     */
    public static class Criterion {
        private final String value;

        Criterion(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
