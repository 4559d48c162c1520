package ObroVia;

import MisaNo.SqlTypeInfo;
import MisaNo.JdbcConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

/**
 * Evaluates WHERE conditions and ORDER BY items on rows in the driver, for the parts the service
 * does not apply. Comparisons follow SQL's three-valued logic (a comparison with NULL is unknown,
 * and a row matches only when the condition is true). Strings compare case-insensitively, numbers
 * numerically (also against numeric text), booleans as booleans, and dates as points in time.
 */
public final class RowFilter {

    private RowFilter() {
    }

    /**
     * Whether a row satisfies the condition. A null condition matches every row.
     *
     * @param where       the condition
     * @param columnValue gives the row's value of a column by name
     * @throws IllegalArgumentException for a function the driver cannot evaluate
     */
    public static boolean matches(Expression where, Function<String, Object> columnValue) {
        return where == null || Boolean.TRUE.equals(truth(where, columnValue));
    }

    /**
     * Looks column values up in a row map by name, ignoring case.
     */
    public static Function<String, Object> columnsOf(Map<String, ?> row) {
        return name -> {
            if (row.containsKey(name)) {
                return row.get(name);
            }
            for (Map.Entry<String, ?> entry : row.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
            return null;
        };
    }

    /**
     * Looks column values up in a row map by name, ignoring case, as values of the column's type
     * (types by column name, as java.sql.Types); a value not of its type stays as it is.
     */
    public static Function<String, Object> columnsOf(Map<String, ?> row, Map<String, Integer> types) {
        Function<String, Object> values = columnsOf(row);
        return name -> {
            try {
                return types.containsKey(name) ? SqlTypeInfo.DEFAULT.toObject(values.apply(name), types.get(name)) : values.apply(name);
            } catch (SQLException e) {
                return values.apply(name);
            }
        };
    }

    /**
     * Orders row maps by the ORDER BY items, values compared by their columns' types; NULLs sort first in ascending order and last in
     * descending order.
     */
    public static Comparator<Map<String, ?>> comparator(ColumnList<OrderItem> orderBy, Map<String, Integer> types) {
        return (a, b) -> {
            Function<String, Object> left = columnsOf(a, types);
            Function<String, Object> right = columnsOf(b, types);
            for (OrderItem item : orderBy) {
                int result = compareForSort(value(item.getExpression(), left), value(item.getExpression(), right));
                if (result != 0) {
                    return item.getDirection() == SortOrder.Desc ? -result : result;
                }
            }
            return 0;
        };
    }

    // TRUE, FALSE, or null for unknown.
    private static Boolean truth(Expression expression, Function<String, Object> columnValue) {
        if (expression instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression) expression;
            Boolean left = truth(binary.getLeft(), columnValue);
            if (binary.getOperator() == LogicalOperator.And) {
                if (Boolean.FALSE.equals(left)) {
                    return false;
                }
                Boolean right = truth(binary.getRight(), columnValue);
                return Boolean.FALSE.equals(right) ? Boolean.FALSE : left == null || right == null ? null : Boolean.TRUE;
            }
            if (Boolean.TRUE.equals(left)) {
                return true;
            }
            Boolean right = truth(binary.getRight(), columnValue);
            return Boolean.TRUE.equals(right) ? Boolean.TRUE : left == null || right == null ? null : Boolean.FALSE;
        } else if (expression instanceof NotExpression) {
            Boolean operand = truth(((NotExpression) expression).getOperand(), columnValue);
            return operand == null ? null : !operand;
        } else if (expression instanceof ComparisonExpression) {
            return compare((ComparisonExpression) expression, columnValue);
        }
        // A lone value used as a condition.
        Object value = value(expression, columnValue);
        return value == null ? null : toBoolean(value);
    }

    private static Boolean compare(ComparisonExpression comparison, Function<String, Object> columnValue) {
        Object left = value(comparison.getLeft(), columnValue);
        switch (comparison.getOperator()) {
            case IS_NULL:
                return left == null;
            case IS_NOT_NULL:
                return left != null;
            case IN: {
                if (left == null) {
                    return null;
                }
                boolean unknown = false;
                for (Expression item : ((ExpressionList) comparison.getRight()).getItems()) {
                    Integer result = compareValues(left, value(item, columnValue));
                    if (result == null) {
                        unknown = true;
                    } else if (result == 0) {
                        return true;
                    }
                }
                return unknown ? null : Boolean.FALSE;
            }
            case LIKE: {
                Object pattern = value(comparison.getRight(), columnValue);
                if (left == null || pattern == null) {
                    return null;
                }
                String text = SqlValue.toText(pattern);
                // A SQL pattern has no escape character, and an empty one matches only empty text.
                return text.isEmpty() ? SqlValue.toText(left).isEmpty() : JdbcConnection.like(text.replace("\\", "\\\\"), SqlValue.toText(left));
            }
            default:
                break;
        }
        Integer result = compareValues(left, value(comparison.getRight(), columnValue));
        if (result == null) {
            return null;
        }
        switch (comparison.getOperator()) {
            case EQUAL:
                return result == 0;
            case NOT_EQUAL:
                return result != 0;
            case LESS_THAN:
                return result < 0;
            case LESS_OR_EQUAL:
                return result <= 0;
            case GREATER_THAN:
                return result > 0;
            case GREATER_OR_EQUAL:
                return result >= 0;
            default:
                throw new IllegalArgumentException("The operator " + comparison.getOperator().getSymbol()
                        + " cannot be evaluated here.");
        }
    }

    // The value of an operand for this row.
    private static Object value(Expression expression, Function<String, Object> columnValue) {
        if (expression instanceof LiteralValue) {
            return ((LiteralValue) expression).getValue().getObject();
        } else if (expression instanceof FunctionCall) {
            return call((FunctionCall) expression, columnValue);
        } else if (expression instanceof ColumnRef) {
            return columnValue.apply(((ColumnRef) expression).getName());
        } else if (expression == null) {
            return null;
        }
        return truth(expression, columnValue);
    }

    private static Object call(FunctionCall call, Function<String, Object> columnValue) {
        String name = call.getName().toUpperCase();
        if (call.getArguments().size() == 1
                && (name.equals("UPPER") || name.equals("LOWER") || name.equals("LEN") || name.equals("TRIM"))) {
            Object argument = value(call.getArguments().get(0), columnValue);
            if (argument == null) {
                return null;
            }
            String text = SqlValue.toText(argument);
            switch (name) {
                case "UPPER":
                    return text.toUpperCase();
                case "LOWER":
                    return text.toLowerCase();
                case "LEN":
                    return Long.valueOf(text.replaceAll("\\s+$", "").length());
                default:
                    return text.trim();
            }
        }
        throw new IllegalArgumentException("The function " + call + " cannot be evaluated in the driver.");
    }

    /**
     * Compares two non-null values: negative, zero or positive; null when either is NULL.
     */
    private static Integer compareValues(Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            Boolean a = toBoolean(left);
            Boolean b = toBoolean(right);
            if (a != null && b != null) {
                return Boolean.compare(a, b);
            }
        }
        if (left instanceof java.util.Date || right instanceof java.util.Date) {
            try {
                return SqlTypeInfo.DEFAULT.toTimestamp(left).compareTo(SqlTypeInfo.DEFAULT.toTimestamp(right));
            } catch (SQLException e) {
                // not a date: compared as text below
            }
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal a = toNumber(left);
            BigDecimal b = toNumber(right);
            if (a != null && b != null) {
                return a.compareTo(b);
            }
        }
        return String.CASE_INSENSITIVE_ORDER.compare(SqlValue.toText(left), SqlValue.toText(right));
    }

    private static int compareForSort(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        return compareValues(left, right);
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            BigDecimal number = toNumber(value);
            return number == null ? null : number.signum() != 0;
        }
        String text = SqlValue.toText(value).trim();
        if (text.equalsIgnoreCase("true") || text.equals("1")) {
            return true;
        } else if (text.equalsIgnoreCase("false") || text.equals("0")) {
            return false;
        }
        return null;
    }

    private static BigDecimal toNumber(Object value) {
        try {
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                return BigDecimal.valueOf(((Number) value).longValue());
            } else if (value instanceof Boolean) {
                return null;
            }
            return new BigDecimal(SqlValue.toText(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
