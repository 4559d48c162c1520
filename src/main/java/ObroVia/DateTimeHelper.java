package ObroVia;

import MisaNo.SqlTypeInfo;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A point in time in UTC, for the date ranges of the call tables.
 */
public class DateTimeHelper implements Comparable<DateTimeHelper> {
    private OffsetDateTime value;

    private DateTimeHelper(OffsetDateTime value) {
        this.value = value;
    }

    public static DateTimeHelper now() {
        return new DateTimeHelper(OffsetDateTime.now(ZoneOffset.UTC));
    }

    /**
     * Reads a date (2024-05-31), or a date and time as the driver reads a timestamp
     * (2024-05-31T10:00:00+02:00, or 2024-05-31 10:00:00 in the local zone), taken to UTC.
     */
    public static DateTimeHelper parse(String text) throws RequestException {
        try {
            return new DateTimeHelper(text.length() <= 10 ? LocalDate.parse(text).atStartOfDay().atOffset(ZoneOffset.UTC)
                    : SqlTypeInfo.DEFAULT.toTimestamp(text).toInstant().atOffset(ZoneOffset.UTC));
        } catch (Exception e) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("'{0}' is not a date.", new Object[]{text}).build());
        }
    }

    /**
     * The start of the same day.
     */
    public DateTimeHelper truncate() {
        return new DateTimeHelper(value.toLocalDate().atStartOfDay().atOffset(value.getOffset()));
    }

    public void addDays(int days) {
        value = value.plusDays(days);
    }

    public String format(String pattern) {
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }

    @Override
    public int compareTo(DateTimeHelper other) {
        return value.compareTo(other.value);
    }
}
