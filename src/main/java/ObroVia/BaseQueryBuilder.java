/*
 * Turns a WHERE expression into OData $filter text. buildFilter hands the whole tree to render,
 * which recurses through AND, OR and NOT nodes down to single comparisons, and literal formats
 * their values by column type. If any part cannot be rendered, the whole expression yields null,
 * so buildFilter appends nothing and returns NONE instead of a partial filter. columnInfo, strict
 * mode and the date pattern must be set before buildFilter is called.
 */
package ObroVia;

import java.util.Hashtable;

/**
 * Builds a service request for a query: writes the WHERE parts the service takes as an OData
 * $filter.
 */
public abstract class BaseQueryBuilder {
    /** The columns of the table. */
    protected DataField[] columnInfo = new DataField[0];
    private boolean strict;
    /**
     * Default pattern for date literals, in which the quoted Z is written as a plain letter.
     */
    private String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * In strict mode a comparison on a column the table does not have is not sent.
     */
    protected void enableStrictMode(boolean on) {
        strict = on;
    }

    /**
     * The pattern of date values in the filter, with fff for milliseconds and a final literal Z.
     */
    protected void setDateFormat(String pattern) {
        pattern = pattern.replace("fff", "SSS");
        // Example: yyyy-MM-dd HH:mm:ss.fffZ becomes yyyy-MM-dd HH:mm:ss.SSS'Z'; a pattern already
        // ending in 'Z' ends in a quote and is kept as it is.
        dateFormat = pattern.endsWith("Z") ? pattern.substring(0, pattern.length() - 1) + "'Z'" : pattern;
    }

    /**
     * Appends the filter text of an expression to command (joined by "and" to what is there) and
     * tells whether it could. map gives the service's name of a column where it differs.
     */
    protected PushdownResult buildFilter(StringBuilder command, StringBuilder orderBy, Expression expression, boolean quote,
            Hashtable<String, String> map) throws RequestException {
        String text = render(expression, quote, map);
        if (text == null) {
            return PushdownResult.NONE;
        }
        // Repeated calls build one filter, each new part joined by and to the text already there.
        command.append(command.length() > 0 ? " and " : "").append(text);
        return PushdownResult.FULL;
    }

    /**
     * Hook for subclasses: returning false for an OR node makes the whole expression unpushable.
     */
    protected boolean isPushdownAllowed(BinaryExpression expr) {
        return true;
    }

    private String render(Expression expression, boolean quote, Hashtable<String, String> map) throws RequestException {
        if (expression instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression) expression;
            if (binary.getOperator() == LogicalOperator.Or && !isPushdownAllowed(binary)) {
                return null;
            }
            String left = render(binary.getLeft(), quote, map);
            String right = render(binary.getRight(), quote, map);
            // A failing side makes the whole node fail; any operator other than And is written as
            // or.
            return left == null || right == null ? null : "(" + left + ") " + (binary.getOperator() == LogicalOperator.And ? "and" : "or") + " (" + right + ")";
        }
        if (expression instanceof NotExpression) {
            String operand = render(((NotExpression) expression).getOperand(), quote, map);
            return operand == null ? null : "not (" + operand + ")";
        }
        if (!(expression instanceof ComparisonExpression)) {
            return null;
        }
        ComparisonExpression comparison = (ComparisonExpression) expression;
        ComparisonHolder left = new ComparisonHolder();
        ComparisonHolder right = new ComparisonHolder();
        // A comparison that matchComparison cannot split into a column and a value is not sent,
        // nor, in strict mode, one on a column the table lacks.
        if (!PropertyParser.matchComparison(comparison, left, right, columnInfo, comparison.getOperator(), "") || (left.column == null && strict)) {
            return null;
        }
        String column = ((ColumnRef) comparison.getLeft()).getName();
        // The map, keyed by the lower-cased column name, wins; otherwise a known column is sent by
        // its JSON path with dots turned into slashes (a.b becomes a/b), and an unknown column by
        // its own name.
        String name = map != null && map.containsKey(column.toLowerCase()) ? map.get(column.toLowerCase()) : left.column == null ? column : RecordFilter.path(left.column).replace('.', '/');
        Object value = comparison.getRight() == null ? null : ((LiteralValue) comparison.getRight()).getValue().getObject();
        switch (comparison.getOperator()) {
            case IS_NULL: return name + " eq null";
            case IS_NOT_NULL: return name + " ne null";
            // IN lists are not rendered, so the expression stays unpushed.
            case IN: return null;
            case LIKE:
                String pattern = right.pattern;
                switch (PatternType.of(pattern)) {
                    // Example: abc% gives startswith(name,'abc'); EndsWith and Contains likewise
                    // drop the leading wildcard or both wildcards.
                    case StartsWith: return "startswith(" + name + "," + literal(pattern.substring(0, pattern.length() - 1), left.column, quote) + ")";
                    case EndsWith: return "endswith(" + name + "," + literal(pattern.substring(1), left.column, quote) + ")";
                    case Contains: return "contains(" + name + "," + literal(pattern.substring(1, pattern.length() - 1), left.column, quote) + ")";
                    case Exact: return name + " eq " + literal(pattern, left.column, quote);
                    default: return null;
                }
            default:
                String[] operators = { "eq", "ne", "lt", "le", "gt", "ge" };
                // The operator's ordinal indexes this array, so the first six operators must come
                // in this order.
                return name + " " + operators[comparison.getOperator().ordinal()] + " " + literal(value, left.column, quote);
        }
    }

    private String literal(Object value, DataField field, boolean quote) throws RequestException {
        if (value == null) {
            return "null";
        }
        String type = field == null ? "" : ConfigUtils.valueOrDefault(field.getType(), "");
        // Numbers, booleans and values of numeric or bool columns go unquoted.
        if (value instanceof Number || value instanceof Boolean || type.equals("bool") || type.equals("int") || type.equals("bigint") || type.equals("double") || type.equals("decimal")) {
            return value.toString();
        }
        if (type.equals("datetime") || type.equals("date")) {
            return DateTimeHelper.parse(value.toString()).format(dateFormat);
        }
        // With quote on, embedded quotes are doubled, so O'Brien becomes 'O''Brien'.
        return quote ? "'" + value.toString().replace("'", "''") + "'" : value.toString();
    }
}
