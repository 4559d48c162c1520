package ObroVia;

/**
 * Writes a value as it goes into a request.
 */
public class ValueFormatter {

    /**
     * The value as text: numbers and booleans as they are, other values in single quotes (a quote
     * doubled) when quote is true.
     */
    public static String format(String type, String value, double calendarMethod, String format, boolean quote) {
        if (value == null) {
            return "null";
        }
        boolean plain = ConfigUtils.contains(new String[] { "int", "bigint", "double", "decimal", "bool", "Int32", "Int64", "Double", "Boolean" }, type, true);
        return quote && !plain ? "'" + value.replace("'", "''") + "'" : value;
    }
}
