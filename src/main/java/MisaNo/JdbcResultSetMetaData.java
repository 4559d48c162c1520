/*
 * Answers JDBC column-metadata queries for one result by reading the ResultColumn array passed to
 * the constructor, and fills in missing values from a SqlTypeInfo. Every per-column method goes
 * through field, which maps the 1-based JDBC index onto the array. So a bad index always throws
 * rather than yielding a default. Size, precision and type name prefer the column's own values and
 * fall back to the type defaults only when those are zero or null.
 */
package MisaNo;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * java.sql.ResultSetMetaData over the column descriptors of a result.
 */
public class JdbcResultSetMetaData implements ResultSetMetaData {

  protected final JdbcConnection conn;
  private final ResultColumn[] fields;
  private final SqlTypeInfo types;

  public JdbcResultSetMetaData(JdbcConnection conn, ResultColumn[] fields, SqlTypeInfo types) throws SQLException {
    this.conn = conn;
    this.fields = fields;
    // With a null types argument the shared default is used, so the methods below can call types
    // without a null check.
    this.types = types == null ? SqlTypeInfo.DEFAULT : types;
  }

  /**
   * Maps a 1-based JDBC index to the array. With three columns, 0 and 4 throw SQLState 07009, and
   * 3 returns fields[2].
   */
  private ResultColumn field(int column) throws SQLException {
    if (column < 1 || column > fields.length) {
      throw new SQLException("Column index " + column + " is out of range (1.." + fields.length + ").", "07009");
    }
    return fields[column - 1];
  }

  @Override public int getColumnCount() throws SQLException { return fields.length; }
  /**
   * The result of field is ignored; the call is kept so an out-of-range index still throws, as it
   * does in the other constant-returning methods.
   */
  @Override public boolean isAutoIncrement(int column) throws SQLException { field(column); return false; }
  @Override public boolean isCaseSensitive(int column) throws SQLException { return types.isText(field(column).type); }
  @Override public boolean isSearchable(int column) throws SQLException { return !types.isBinary(field(column).type); }
  @Override public boolean isCurrency(int column) throws SQLException { field(column); return false; }
  @Override public int isNullable(int column) throws SQLException { return field(column).nullable ? columnNullable : columnNoNulls; }
  @Override public boolean isSigned(int column) throws SQLException { return types.isSigned(field(column).type); }

  @Override
  public int getColumnDisplaySize(int column) throws SQLException {
    ResultColumn f = field(column);
    // A declared size counts only for text and binary columns. VARCHAR with size 50 gives 50,
    // INTEGER with size 4 gives 11 from displaySize, and VARCHAR with size 0 gives the type
    // default of 2000.
    return f.size > 0 && (types.isText(f.type) || types.isBinary(f.type)) ? f.size : types.displaySize(f.type);
  }

  @Override public String getColumnLabel(int column) throws SQLException { return field(column).name; }
  @Override public String getColumnName(int column) throws SQLException { return field(column).name; }
  /**
   * Columns with no table get an empty string here and in getCatalogName and getTableName.
   */
  @Override public String getSchemaName(int column) throws SQLException { return field(column).table == null ? "" : ObroVia.ConnectionConfig.NAME; }

  @Override
  public int getPrecision(int column) throws SQLException {
    ResultColumn f = field(column);
    // An explicit precision wins over size. DECIMAL with precision 12 gives 12, while DECIMAL with
    // precision 0 falls through to 38.
    if (f.precision > 0) {
      return f.precision;
    }
    return f.size > 0 && (types.isText(f.type) || types.isBinary(f.type)) ? f.size : types.precision(f.type);
  }

  @Override public int getScale(int column) throws SQLException { return field(column).scale; }
  @Override public String getTableName(int column) throws SQLException { ResultColumn f = field(column); return f.table == null ? "" : f.table; }
  @Override public String getCatalogName(int column) throws SQLException { return field(column).table == null ? "" : ObroVia.ConnectionConfig.NAME; }
  @Override public int getColumnType(int column) throws SQLException { return field(column).type; }
  /**
   * A per-column type name overrides the generic name for the code.
   */
  @Override public String getColumnTypeName(int column) throws SQLException { ResultColumn f = field(column); return f.typeName != null ? f.typeName : types.typeName(f.type); }
  @Override public boolean isReadOnly(int column) throws SQLException { return field(column).readOnly; }
  @Override public boolean isWritable(int column) throws SQLException { return !field(column).readOnly; }
  @Override public boolean isDefinitelyWritable(int column) throws SQLException { field(column); return false; }
  @Override public String getColumnClassName(int column) throws SQLException { return types.className(field(column).type); }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Delegates to the static helper on JdbcConnection.
    return JdbcConnection.unwrap(this, iface);
  }

  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
