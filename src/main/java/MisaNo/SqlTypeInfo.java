/*
 * Maps java.sql.Types codes to names, Java class names, precisions and display widths, and
 * converts stored values into the forms that result-set getters return. toObject chooses a
 * conversion from the column's type code, and convert chooses one from the class the caller asks
 * for. Both call the same toX helpers, and most date and time conversions pass through
 * toTimestamp. A value that cannot be converted raises the SQLException built by fail with
 * SQLState 22018, while an int overflow uses 22003. The class has no instance fields, so one
 * shared instance serves every caller.
 */
package MisaNo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;

/**
 * Type information: names, classes and sizes of java.sql.Types codes, and conversion of stored
 * values to the Java type a getter asks for.
 */
public class SqlTypeInfo {

  /**
   * Shared instance used by ResultColumn for default type names and by the metadata class when it
   * is given no type info.
   */
  public static final SqlTypeInfo DEFAULT = new SqlTypeInfo();

  /** The types this driver knows. */
  private static final int[] TYPES = {
    Types.LONGVARBINARY, Types.VARBINARY, Types.BINARY, Types.LONGVARCHAR, Types.CHAR,
    Types.NUMERIC, Types.DECIMAL, Types.INTEGER, Types.SMALLINT, Types.FLOAT, Types.REAL,
    Types.DOUBLE, Types.VARCHAR, Types.BOOLEAN, Types.DATE, Types.TIME, Types.TIMESTAMP,
    Types.BIT, Types.TINYINT, Types.BIGINT
  };

  /**
   * Sorts a clone so the static array keeps its order and callers cannot change it. The result is
   * in ascending numeric order of the codes.
   */
  public int[] types() {
    int[] sorted = TYPES.clone();
    java.util.Arrays.sort(sorted);
    return sorted;
  }

  /**
   * Any code without a case, including ones absent from TYPES, is named OTHER. NULL has a name
   * here even though it is not in TYPES.
   */
  public String typeName(int type) {
    switch (type) {
      case Types.BIT: return "BIT";
      case Types.BOOLEAN: return "BOOLEAN";
      case Types.TINYINT: return "TINYINT";
      case Types.SMALLINT: return "SMALLINT";
      case Types.INTEGER: return "INTEGER";
      case Types.BIGINT: return "BIGINT";
      case Types.REAL: return "REAL";
      case Types.FLOAT: return "FLOAT";
      case Types.DOUBLE: return "DOUBLE";
      case Types.DECIMAL: return "DECIMAL";
      case Types.NUMERIC: return "NUMERIC";
      case Types.CHAR: return "CHAR";
      case Types.VARCHAR: return "VARCHAR";
      case Types.LONGVARCHAR: return "LONGVARCHAR";
      case Types.DATE: return "DATE";
      case Types.TIME: return "TIME";
      case Types.TIMESTAMP: return "TIMESTAMP";
      case Types.BINARY: return "BINARY";
      case Types.VARBINARY: return "VARBINARY";
      case Types.LONGVARBINARY: return "LONGVARBINARY";
      case Types.NULL: return "NULL";
      default: return "OTHER";
    }
  }

  /**
   * TINYINT and SMALLINT report Integer because toObject converts them with toInt. Binary types
   * report "[B", the JVM class name of byte[], and unknown codes report java.lang.Object.
   */
  public String className(int type) {
    switch (type) {
      case Types.BIT:
      case Types.BOOLEAN: return "java.lang.Boolean";
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER: return "java.lang.Integer";
      case Types.BIGINT: return "java.lang.Long";
      case Types.REAL: return "java.lang.Float";
      case Types.FLOAT:
      case Types.DOUBLE: return "java.lang.Double";
      case Types.DECIMAL:
      case Types.NUMERIC: return "java.math.BigDecimal";
      case Types.DATE: return "java.sql.Date";
      case Types.TIME: return "java.sql.Time";
      case Types.TIMESTAMP: return "java.sql.Timestamp";
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY: return "[B";
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR: return "java.lang.String";
      default: return "java.lang.Object";
    }
  }

  /** Maximum precision: digits for numbers, characters for text and dates, bytes for binary. */
  public int precision(int type) {
    // Unknown codes give 0. VARCHAR and short binary types default to 2000, and the LONG variants
    // to Integer.MAX_VALUE. The metadata class uses this only when a column has neither a
    // precision nor a usable size.
    switch (type) {
      case Types.BIT:
      case Types.BOOLEAN: return 1;
      case Types.TINYINT: return 3;
      case Types.SMALLINT: return 5;
      case Types.INTEGER: return 10;
      case Types.BIGINT: return 19;
      case Types.REAL: return 7;
      case Types.FLOAT:
      case Types.DOUBLE: return 15;
      case Types.DECIMAL:
      case Types.NUMERIC: return 38;
      case Types.DATE: return 10;
      case Types.TIME: return 8;
      case Types.TIMESTAMP: return 23;
      case Types.CHAR: return 1;
      case Types.VARCHAR:
      case Types.BINARY:
      case Types.VARBINARY: return 2000;
      case Types.LONGVARCHAR:
      case Types.LONGVARBINARY: return Integer.MAX_VALUE;
      default: return 0;
    }
  }

  /**
   * Numeric widths leave room beyond the digit count, so INTEGER has precision 10 but display 11,
   * and BIGINT has 19 and 20. Boolean gets 5, the length of "false". Every other type falls back
   * to precision, so DATE shows 10.
   */
  public int displaySize(int type) {
    switch (type) {
      case Types.BIT:
      case Types.BOOLEAN: return 5;
      case Types.TINYINT: return 4;
      case Types.SMALLINT: return 6;
      case Types.INTEGER: return 11;
      case Types.BIGINT: return 20;
      case Types.REAL: return 15;
      case Types.FLOAT:
      case Types.DOUBLE: return 24;
      case Types.DECIMAL:
      case Types.NUMERIC: return 40;
      default: return precision(type);
    }
  }

  /**
   * Only numeric types are signed; BIT, BOOLEAN, text, binary and date-time codes all return
   * false.
   */
  public boolean isSigned(int type) {
    switch (type) {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC: return true;
      default: return false;
    }
  }

  public boolean isText(int type) {
    return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR;
  }

  public boolean isBinary(int type) {
    return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
  }

  /** Converts a stored value to the class that getObject gives for the type. */
  public Object toObject(Object v, int type) throws SQLException {
    // A null value stays null whatever the column type, so the helpers' zero and false defaults
    // for null do not apply here.
    if (v == null) {
      return null;
    }
    switch (type) {
      case Types.BIT:
      case Types.BOOLEAN: return toBoolean(v);
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER: return toInt(v);
      case Types.BIGINT: return toLong(v);
      // The double is narrowed so REAL columns box as Float, matching className.
      case Types.REAL: return (float) toDouble(v);
      case Types.FLOAT:
      case Types.DOUBLE: return toDouble(v);
      case Types.DECIMAL:
      case Types.NUMERIC: return toBigDecimal(v);
      case Types.DATE: return toDate(v);
      case Types.TIME: return toTime(v);
      case Types.TIMESTAMP: return toTimestamp(v);
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY: return toBytes(v);
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR: return toString(v);
      // Types without a case pass the stored value through unchanged.
      default: return v;
    }
  }

  /** Converts a stored value to the given class, as getObject(int, Class) does. */
  public <T> T convert(Object v, Class<T> cls) throws SQLException {
    if (v == null) {
      return null;
    }
    Object r;
    // A value already of the requested class is returned as is; a Timestamp asked for as
    // java.util.Date is therefore not rebuilt.
    if (cls.isInstance(v)) {
      r = v;
    } else if (cls == String.class) {
      r = toString(v);
    } else if (cls == Integer.class) {
      r = toInt(v);
    } else if (cls == Long.class) {
      r = toLong(v);
    } else if (cls == Short.class) {
      // Short and Byte are narrowed by a cast after toLong, so 300 requested as Byte gives 44.
      r = (short) toLong(v);
    } else if (cls == Byte.class) {
      r = (byte) toLong(v);
    } else if (cls == Double.class) {
      r = toDouble(v);
    } else if (cls == Float.class) {
      r = (float) toDouble(v);
    } else if (cls == BigDecimal.class) {
      r = toBigDecimal(v);
    } else if (cls == Boolean.class) {
      r = toBoolean(v);
    } else if (cls == Date.class) {
      r = toDate(v);
    } else if (cls == Time.class) {
      r = toTime(v);
    } else if (cls == Timestamp.class || cls == java.util.Date.class) {
      r = toTimestamp(v);
    } else if (cls == byte[].class) {
      r = toBytes(v);
    } else if (cls == LocalDate.class) {
      r = toDate(v).toLocalDate();
    } else if (cls == LocalTime.class) {
      r = toTime(v).toLocalTime();
    } else if (cls == LocalDateTime.class) {
      r = toTimestamp(v).toLocalDateTime();
    } else if (cls == Instant.class) {
      r = toTimestamp(v).toInstant();
    } else if (cls == OffsetDateTime.class) {
      // A string keeps the offset written in it. Any other value goes through Timestamp and takes
      // the offset of the system default zone at that instant.
      r = v instanceof String ? parseOffset((String) v) : toTimestamp(v).toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime();
    } else {
      throw fail(v, cls.getName());
    }
    // Each branch yields an instance of cls or its box type, so the cast succeeds.
    return cls.cast(r);
  }

  public String toString(Object v) {
    if (v == null) {
      return null;
    }
    if (v instanceof byte[]) {
      // Byte arrays become Base64 text, which toBytes can decode back.
      return Base64.getEncoder().encodeToString((byte[]) v);
    }
    if (v instanceof BigDecimal) {
      // toPlainString avoids exponent notation, so 1E+3 is rendered as "1000".
      return ((BigDecimal) v).toPlainString();
    }
    return v.toString();
  }

  /**
   * Numbers are true when non-zero, so 0.5 gives true. Strings accept true, false, 1, 0 or empty,
   * with the words in any case. "yes" fails, and null gives false.
   */
  public boolean toBoolean(Object v) throws SQLException {
    if (v == null) {
      return false;
    }
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    if (v instanceof Number) {
      return ((Number) v).doubleValue() != 0;
    }
    String s = v.toString().trim();
    if (s.equalsIgnoreCase("true") || s.equals("1")) {
      return true;
    }
    if (s.equalsIgnoreCase("false") || s.equals("0") || s.isEmpty()) {
      return false;
    }
    throw fail(v, "boolean");
  }

  public int toInt(Object v) throws SQLException {
    long l = toLong(v);
    // Widens through long first, so "3000000000" parses and then fails here with SQLState 22003.
    if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
      throw new SQLException("Value " + v + " is out of range for int", "22003");
    }
    return (int) l;
  }

  public long toLong(Object v) throws SQLException {
    if (v == null) {
      return 0;
    }
    if (v instanceof Number) {
      // longValue truncates fractional numbers, so 2.9 gives 2.
      return ((Number) v).longValue();
    }
    if (v instanceof Boolean) {
      return (Boolean) v ? 1 : 0;
    }
    String s = v.toString().trim();
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      try {
        // The fallback accepts decimal and exponent forms that parseLong rejects: "2.9" gives 2
        // and "1e3" gives 1000.
        return new BigDecimal(s).longValue();
      } catch (NumberFormatException e2) {
        throw fail(v, "long");
      }
    }
  }

  public double toDouble(Object v) throws SQLException {
    if (v == null) {
      return 0;
    }
    if (v instanceof Number) {
      return ((Number) v).doubleValue();
    }
    if (v instanceof Boolean) {
      return (Boolean) v ? 1 : 0;
    }
    try {
      // Strings are trimmed first, so " 1.5 " parses to 1.5.
      return Double.parseDouble(v.toString().trim());
    } catch (NumberFormatException e) {
      throw fail(v, "double");
    }
  }

  public BigDecimal toBigDecimal(Object v) throws SQLException {
    if (v == null) {
      return null;
    }
    if (v instanceof BigDecimal) {
      return (BigDecimal) v;
    }
    if (v instanceof BigInteger) {
      return new BigDecimal((BigInteger) v);
    }
    if (v instanceof Double || v instanceof Float) {
      // valueOf goes through the shortest decimal string of the double, so 0.1 becomes 0.1 rather
      // than its full binary expansion.
      return BigDecimal.valueOf(((Number) v).doubleValue());
    }
    if (v instanceof Number) {
      // Integral boxes such as Integer, Long and Short take this path through longValue.
      return BigDecimal.valueOf(((Number) v).longValue());
    }
    if (v instanceof Boolean) {
      return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
    }
    try {
      return new BigDecimal(v.toString().trim());
    } catch (NumberFormatException e) {
      throw fail(v, "BigDecimal");
    }
  }

  public Timestamp toTimestamp(Object v) throws SQLException {
    if (v == null) {
      return null;
    }
    if (v instanceof Timestamp) {
      return (Timestamp) v;
    }
    if (v instanceof java.util.Date) {
      return new Timestamp(((java.util.Date) v).getTime());
    }
    if (v instanceof Instant) {
      return Timestamp.from((Instant) v);
    }
    if (v instanceof OffsetDateTime) {
      return Timestamp.from(((OffsetDateTime) v).toInstant());
    }
    if (v instanceof ZonedDateTime) {
      return Timestamp.from(((ZonedDateTime) v).toInstant());
    }
    if (v instanceof LocalDateTime) {
      // Local date-times are read in the JVM default time zone by Timestamp.valueOf.
      return Timestamp.valueOf((LocalDateTime) v);
    }
    if (v instanceof LocalDate) {
      // A bare date becomes midnight of that day.
      return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
    }
    if (v instanceof Number) {
      // Numbers are taken as milliseconds since the epoch.
      return new Timestamp(((Number) v).longValue());
    }
    String s = v.toString().trim();
    try {
      // A ten-character string is parsed as an ISO date at midnight.
      if (s.length() == 10) {
        return Timestamp.valueOf(LocalDate.parse(s).atStartOfDay());
      }
      // A space between the date and time becomes T so ISO parsing accepts it. A form with an
      // offset is tried first, then a local date-time.
      s = s.replace(' ', 'T');
      try {
        return Timestamp.from(OffsetDateTime.parse(s).toInstant());
      } catch (DateTimeParseException e) {
        return Timestamp.valueOf(LocalDateTime.parse(s));
      }
    } catch (DateTimeParseException e) {
      throw fail(v, "Timestamp");
    }
  }

  public Date toDate(Object v) throws SQLException {
    if (v == null) {
      return null;
    }
    if (v instanceof Date) {
      return (Date) v;
    }
    if (v instanceof LocalDate) {
      return Date.valueOf((LocalDate) v);
    }
    // Other values go through toTimestamp, and their date part is kept in the default zone.
    return Date.valueOf(toTimestamp(v).toLocalDateTime().toLocalDate());
  }

  public Time toTime(Object v) throws SQLException {
    if (v == null) {
      return null;
    }
    if (v instanceof Time) {
      return (Time) v;
    }
    if (v instanceof LocalTime) {
      return Time.valueOf((LocalTime) v);
    }
    // A string without '-' is taken as a bare time of day. Strings containing a date go through
    // toTimestamp below.
    if (v instanceof String && ((String) v).trim().indexOf('-') < 0) {
      try {
        return Time.valueOf(LocalTime.parse(((String) v).trim()));
      } catch (DateTimeParseException e) {
        throw fail(v, "Time");
      }
    }
    return Time.valueOf(toTimestamp(v).toLocalDateTime().toLocalTime());
  }

  public byte[] toBytes(Object v) throws SQLException {
    if (v == null) {
      return null;
    }
    if (v instanceof byte[]) {
      return (byte[]) v;
    }
    try {
      // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
      // wrapped text still decodes. Invalid input, such as bad padding, throws and becomes
      // SQLState 22018.
      return Base64.getMimeDecoder().decode(v.toString());
    } catch (IllegalArgumentException e) {
      throw fail(v, "byte[]");
    }
  }

  private static OffsetDateTime parseOffset(String s) throws SQLException {
    try {
      return OffsetDateTime.parse(s.trim().replace(' ', 'T'));
    } catch (DateTimeParseException e) {
      throw fail(s, "OffsetDateTime");
    }
  }

  /**
   * Returns the exception instead of throwing it, so callers write throw fail(...) and the
   * compiler sees that branch end.
   */
  private static SQLException fail(Object v, String target) {
    return new SQLException("Cannot convert value '" + v + "' to " + target, "22018");
  }
}
