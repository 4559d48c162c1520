package ObroVia;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * A constant value of a statement: the value of a literal, of a bound parameter or of an assigned
 * column. The value is a String, Long, BigDecimal, Boolean, null, or whatever object was bound.
 */
public final class SqlValue {

    public static final SqlValue NULL = new SqlValue(null);

    private final Object value;

    public SqlValue(Object value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    /**
     * The value as text, or defaultValue when it is NULL. Numbers are written plainly, booleans as
     * true/false and dates and times in ISO-8601 form.
     */
    public String asString(String defaultValue) {
        return value == null ? defaultValue : toText(value);
    }

    /** The value as an SQL literal. */
    @Override
    public String toString() {
        if (value == null) {
            return "NULL";
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        } else if (value instanceof Number) {
            return toText(value);
        }
        return "'" + toText(value).replace("'", "''") + "'";
    }

    /**
     * Writes any value as text, the way it is sent to the service and compared in the driver.
     */
    static String toText(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return (String) value;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? value.toString() : BigDecimal.valueOf(d).toPlainString();
        } else if (value instanceof java.sql.Date || value instanceof java.sql.Time) {
            return value.toString();
        } else if (value instanceof java.util.Date) {
            return ((java.util.Date) value).toInstant().toString();
        } else if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        } else if (value instanceof LocalTime) {
            return ((LocalTime) value).format(DateTimeFormatter.ISO_LOCAL_TIME);
        } else if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } else if (value instanceof ZonedDateTime) {
            return ((ZonedDateTime) value).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } else if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value.toString();
    }
}
