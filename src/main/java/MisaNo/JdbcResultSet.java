/*
 * Presents a QueryResult as a forward-only, read-only JDBC ResultSet. next advances the
 * QueryResult's own cursor, and value reads a column of the current row, records wasNull and hands
 * the raw object to SqlTypeInfo.DEFAULT for each typed getter. Labels resolve case-insensitively
 * through a map built once in the constructor. close closes the QueryResult and tells the owning
 * statement; after that, every method that calls checkOpen throws HY010. Moving other than by
 * next, and every update method, throws.
 */
package MisaNo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * java.sql.ResultSet over a result source: forward-only and read-only.
 */
public class JdbcResultSet implements ResultSet {

  /**
   * Holds the rows and the cursor; next moves it and close closes it.
   */
  protected final QueryResult results;
  /**
   * Used only to build ResultSetMetaData.
   */
  protected final JdbcConnection conn;
  /**
   * Column descriptors taken from the result once, at construction.
   */
  private final ResultColumn[] columns;
  /**
   * Maps a lower-cased label to its 1-based index; filled in the constructor.
   */
  private final Map<String, Integer> labels = new HashMap<>();
  /**
   * Converts stored values for every typed getter and supplies type details to the metadata.
   */
  private final SqlTypeInfo types = SqlTypeInfo.DEFAULT;
  /** The statement that made this result set; null for metadata listings. */
  JdbcStatement statement;
  /**
   * Set by close and never cleared.
   */
  private boolean closed;
  /**
   * Set when next finds no more rows; only isBeforeFirst and isAfterLast read it.
   */
  private boolean afterLast;
  /**
   * Whether the last value read was null; each getter updates it through value.
   */
  private boolean wasNull;
  /**
   * Only stored for getFetchSize; the rows are already in memory.
   */
  private int fetchSize;

  public JdbcResultSet(QueryResult results, JdbcConnection conn) throws SQLException {
    this.results = results;
    this.conn = conn;
    this.columns = results.getColumns();
    // Walks backwards so that among labels equal in any case the lowest index wins: with columns
    // id and ID, findColumn("Id") returns 1.
    for (int i = columns.length - 1; i >= 0; i--) {
      // A column with no name can be read by index only.
      if (columns[i].name != null) {
        labels.put(columns[i].name.toLowerCase(), i + 1);
      }
    }
  }

  private void checkOpen() throws SQLException {
    if (closed) {
      throw new SQLException("The result set is closed.", "HY010");
    }
  }

  /** The value at a 1-based column of the current row. */
  private Object value(int i) throws SQLException {
    checkOpen();
    // The index is checked before the row, so a bad index reports 07009 even before the first
    // next.
    if (i < 1 || i > columns.length) {
      throw new SQLException("Column index " + i + " is out of range (1.." + columns.length + ").", "07009");
    }
    // Row 0 means next has not yet returned a row; SQLState 24000.
    if (results.getRow() == 0) {
      throw new SQLException("There is no current row.", "24000");
    }
    Object v = results.get(i - 1);
    // Set on every read, null or not, so wasNull answers for the most recent getter.
    wasNull = v == null;
    return v;
  }

  /**
   * These build the exceptions rather than throw them, so each caller writes throw and the
   * compiler sees the method end there.
   */
  private static SQLException forwardOnly() { return new SQLException("The result set is forward-only.", "HY106"); }
  private static SQLFeatureNotSupportedException readOnly() { return new SQLFeatureNotSupportedException("The result set is read-only."); }
  private static SQLFeatureNotSupportedException unsupported(String what) { return new SQLFeatureNotSupportedException(what + " is not supported."); }

  @Override
  public boolean next() throws SQLException {
    checkOpen();
    // Once set, afterLast stays set; a further next still asks the result.
    if (!results.next()) {
      afterLast = true;
      return false;
    }
    return true;
  }

  @Override
  public void close() throws SQLException {
    // A second close does nothing, so the statement is told only once.
    if (closed) {
      return;
    }
    closed = true;
    // The result is closed first; then the owning statement, if there is one, is told through
    // resultClosed.
    results.close();
    if (statement != null) {
      statement.resultClosed(this);
    }
  }

  /**
   * No open check, so this works after close.
   */
  @Override public boolean isClosed() throws SQLException { return closed; }
  @Override public boolean wasNull() throws SQLException { checkOpen(); return wasNull; }

  @Override
  public int findColumn(String label) throws SQLException {
    checkOpen();
    // A null label misses like an unknown one; both throw with SQLState 42S22.
    Integer i = label == null ? null : labels.get(label.toLowerCase());
    if (i == null) {
      throw new SQLException("No column named " + label + ".", "42S22");
    }
    return i;
  }

  /**
   * Builds new metadata on each call through the connection's factory, over the same column array.
   */
  @Override public ResultSetMetaData getMetaData() throws SQLException { checkOpen(); return conn.newResultSetMetaData(columns, types); }
  /**
   * Null for metadata listings.
   */
  @Override public Statement getStatement() throws SQLException { checkOpen(); return statement; }
  /**
   * Warnings are never collected, so this always returns null.
   */
  @Override public SQLWarning getWarnings() throws SQLException { checkOpen(); return null; }
  @Override public void clearWarnings() throws SQLException { checkOpen(); }
  /**
   * Named cursors are not supported.
   */
  @Override public String getCursorName() throws SQLException { throw unsupported("getCursorName"); }

  // Position
  @Override public int getRow() throws SQLException { checkOpen(); return results.getRow(); }
  /**
   * False for an empty result and false once next has run past the end.
   */
  @Override public boolean isBeforeFirst() throws SQLException { checkOpen(); return !afterLast && results.getRow() == 0 && results.size() > 0; }
  /**
   * Also false for an empty result, even after next has returned false.
   */
  @Override public boolean isAfterLast() throws SQLException { checkOpen(); return afterLast && results.size() > 0; }
  @Override public boolean isFirst() throws SQLException { checkOpen(); return results.getRow() == 1; }
  /**
   * True on the last row; row 0 never counts.
   */
  @Override public boolean isLast() throws SQLException { checkOpen(); return results.getRow() > 0 && results.getRow() == results.size(); }
  /**
   * Each moving call checks the open state first, so a closed set reports HY010 and an open one
   * reports HY106.
   */
  @Override public void beforeFirst() throws SQLException { checkOpen(); throw forwardOnly(); }
  @Override public void afterLast() throws SQLException { checkOpen(); throw forwardOnly(); }
  @Override public boolean first() throws SQLException { checkOpen(); throw forwardOnly(); }
  @Override public boolean last() throws SQLException { checkOpen(); throw forwardOnly(); }
  @Override public boolean absolute(int row) throws SQLException { checkOpen(); throw forwardOnly(); }
  @Override public boolean relative(int rows) throws SQLException { checkOpen(); throw forwardOnly(); }
  @Override public boolean previous() throws SQLException { checkOpen(); throw forwardOnly(); }

  @Override
  public void setFetchDirection(int direction) throws SQLException {
    checkOpen();
    // Only FETCH_FORWARD is accepted; any other direction raises the forward-only error.
    if (direction != FETCH_FORWARD) {
      throw forwardOnly();
    }
  }

  @Override public int getFetchDirection() throws SQLException { checkOpen(); return FETCH_FORWARD; }
  /**
   * A negative size throws HY024; any other value is only stored.
   */
  @Override public void setFetchSize(int rows) throws SQLException { checkOpen(); if (rows < 0) throw new SQLException("Negative fetch size.", "HY024"); fetchSize = rows; }
  @Override public int getFetchSize() throws SQLException { checkOpen(); return fetchSize; }
  @Override public int getType() throws SQLException { checkOpen(); return TYPE_FORWARD_ONLY; }
  @Override public int getConcurrency() throws SQLException { checkOpen(); return CONCUR_READ_ONLY; }
  /**
   * These three report fixed values that match the forward-only, read-only behaviour.
   */
  @Override public int getHoldability() throws SQLException { checkOpen(); return CLOSE_CURSORS_AT_COMMIT; }

  // Getters by index
  @Override public String getString(int i) throws SQLException { return types.toString(value(i)); }
  @Override public String getNString(int i) throws SQLException { return getString(i); }
  @Override public boolean getBoolean(int i) throws SQLException { return types.toBoolean(value(i)); }
  /**
   * The narrowing casts wrap without error: a value of 300 reads as 44 through getByte.
   */
  @Override public byte getByte(int i) throws SQLException { return (byte) types.toLong(value(i)); }
  @Override public short getShort(int i) throws SQLException { return (short) types.toLong(value(i)); }
  @Override public int getInt(int i) throws SQLException { return types.toInt(value(i)); }
  @Override public long getLong(int i) throws SQLException { return types.toLong(value(i)); }
  /**
   * The float is narrowed from the double conversion, so precision beyond float is lost.
   */
  @Override public float getFloat(int i) throws SQLException { return (float) types.toDouble(value(i)); }
  @Override public double getDouble(int i) throws SQLException { return types.toDouble(value(i)); }
  @Override public BigDecimal getBigDecimal(int i) throws SQLException { return types.toBigDecimal(value(i)); }
  /**
   * Rounds half up: 2.345 at scale 2 reads as 2.35.
   */
  @Override @Deprecated public BigDecimal getBigDecimal(int i, int scale) throws SQLException { BigDecimal d = getBigDecimal(i); return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP); }
  @Override public byte[] getBytes(int i) throws SQLException { return types.toBytes(value(i)); }
  @Override public Date getDate(int i) throws SQLException { return types.toDate(value(i)); }
  @Override public Time getTime(int i) throws SQLException { return types.toTime(value(i)); }
  @Override public Timestamp getTimestamp(int i) throws SQLException { return types.toTimestamp(value(i)); }
  /**
   * The Calendar forms ignore the calendar and return the same as the plain getters.
   */
  @Override public Date getDate(int i, Calendar cal) throws SQLException { return getDate(i); }
  @Override public Time getTime(int i, Calendar cal) throws SQLException { return getTime(i); }
  @Override public Timestamp getTimestamp(int i, Calendar cal) throws SQLException { return getTimestamp(i); }
  /**
   * The conversion target is the column's declared JDBC type code.
   */
  @Override public Object getObject(int i) throws SQLException { return types.toObject(value(i), columns[i - 1].type); }
  /**
   * The type map is ignored.
   */
  @Override public Object getObject(int i, Map<String, Class<?>> map) throws SQLException { return getObject(i); }
  @Override public <T> T getObject(int i, Class<T> type) throws SQLException { return types.convert(value(i), type); }
  /**
   * Characters outside ASCII become ? when encoded, as Java's US_ASCII encoder does for unmappable
   * characters.
   */
  @Override public InputStream getAsciiStream(int i) throws SQLException { String s = getString(i); return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII)); }
  /**
   * The string is encoded as UTF-8.
   */
  @Override @Deprecated public InputStream getUnicodeStream(int i) throws SQLException { String s = getString(i); return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)); }
  /**
   * Streams, readers and LOB objects are built in memory from the converted value; a null value
   * gives null.
   */
  @Override public InputStream getBinaryStream(int i) throws SQLException { byte[] b = getBytes(i); return b == null ? null : new ByteArrayInputStream(b); }
  @Override public Reader getCharacterStream(int i) throws SQLException { String s = getString(i); return s == null ? null : new StringReader(s); }
  @Override public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
  /**
   * SerialBlob and SerialClob hold their own data, independent of this result set.
   */
  @Override public Blob getBlob(int i) throws SQLException { byte[] b = getBytes(i); return b == null ? null : new SerialBlob(b); }
  @Override public Clob getClob(int i) throws SQLException { String s = getString(i); return s == null ? null : new SerialClob(s.toCharArray()); }

  @Override
  public URL getURL(int i) throws SQLException {
    // A parse failure reports SQLState 22018, with the MalformedURLException as cause.
    String s = getString(i);
    try {
      return s == null ? null : new URL(s);
    } catch (MalformedURLException e) {
      throw new SQLException("Not a URL: " + s, "22018", e);
    }
  }

  /**
   * These types throw without reading the value, so a closed set or a bad index is not reported
   * first.
   */
  @Override public NClob getNClob(int i) throws SQLException { throw unsupported("getNClob"); }
  @Override public Ref getRef(int i) throws SQLException { throw unsupported("getRef"); }
  @Override public Array getArray(int i) throws SQLException { throw unsupported("getArray"); }
  @Override public RowId getRowId(int i) throws SQLException { throw unsupported("getRowId"); }
  @Override public SQLXML getSQLXML(int i) throws SQLException { throw unsupported("getSQLXML"); }

  // Getters by label
  @Override public String getString(String c) throws SQLException { return getString(findColumn(c)); }
  @Override public String getNString(String c) throws SQLException { return getNString(findColumn(c)); }
  @Override public boolean getBoolean(String c) throws SQLException { return getBoolean(findColumn(c)); }
  @Override public byte getByte(String c) throws SQLException { return getByte(findColumn(c)); }
  @Override public short getShort(String c) throws SQLException { return getShort(findColumn(c)); }
  @Override public int getInt(String c) throws SQLException { return getInt(findColumn(c)); }
  @Override public long getLong(String c) throws SQLException { return getLong(findColumn(c)); }
  @Override public float getFloat(String c) throws SQLException { return getFloat(findColumn(c)); }
  @Override public double getDouble(String c) throws SQLException { return getDouble(findColumn(c)); }
  @Override public BigDecimal getBigDecimal(String c) throws SQLException { return getBigDecimal(findColumn(c)); }
  @Override @Deprecated public BigDecimal getBigDecimal(String c, int scale) throws SQLException { return getBigDecimal(findColumn(c), scale); }
  @Override public byte[] getBytes(String c) throws SQLException { return getBytes(findColumn(c)); }
  @Override public Date getDate(String c) throws SQLException { return getDate(findColumn(c)); }
  @Override public Time getTime(String c) throws SQLException { return getTime(findColumn(c)); }
  @Override public Timestamp getTimestamp(String c) throws SQLException { return getTimestamp(findColumn(c)); }
  @Override public Date getDate(String c, Calendar cal) throws SQLException { return getDate(findColumn(c), cal); }
  @Override public Time getTime(String c, Calendar cal) throws SQLException { return getTime(findColumn(c), cal); }
  @Override public Timestamp getTimestamp(String c, Calendar cal) throws SQLException { return getTimestamp(findColumn(c), cal); }
  @Override public Object getObject(String c) throws SQLException { return getObject(findColumn(c)); }
  @Override public Object getObject(String c, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(c), map); }
  @Override public <T> T getObject(String c, Class<T> type) throws SQLException { return getObject(findColumn(c), type); }
  @Override public InputStream getAsciiStream(String c) throws SQLException { return getAsciiStream(findColumn(c)); }
  @Override @Deprecated public InputStream getUnicodeStream(String c) throws SQLException { return getUnicodeStream(findColumn(c)); }
  @Override public InputStream getBinaryStream(String c) throws SQLException { return getBinaryStream(findColumn(c)); }
  @Override public Reader getCharacterStream(String c) throws SQLException { return getCharacterStream(findColumn(c)); }
  @Override public Reader getNCharacterStream(String c) throws SQLException { return getNCharacterStream(findColumn(c)); }
  @Override public Blob getBlob(String c) throws SQLException { return getBlob(findColumn(c)); }
  @Override public Clob getClob(String c) throws SQLException { return getClob(findColumn(c)); }
  @Override public URL getURL(String c) throws SQLException { return getURL(findColumn(c)); }
  @Override public NClob getNClob(String c) throws SQLException { return getNClob(findColumn(c)); }
  @Override public Ref getRef(String c) throws SQLException { return getRef(findColumn(c)); }
  @Override public Array getArray(String c) throws SQLException { return getArray(findColumn(c)); }
  @Override public RowId getRowId(String c) throws SQLException { return getRowId(findColumn(c)); }
  @Override public SQLXML getSQLXML(String c) throws SQLException { return getSQLXML(findColumn(c)); }

  // Row changes: the result set is read-only
  @Override public boolean rowUpdated() throws SQLException { checkOpen(); return false; }
  @Override public boolean rowInserted() throws SQLException { checkOpen(); return false; }
  @Override public boolean rowDeleted() throws SQLException { checkOpen(); return false; }
  /**
   * Row operations throw the read-only error without an open check.
   */
  @Override public void insertRow() throws SQLException { throw readOnly(); }
  @Override public void updateRow() throws SQLException { throw readOnly(); }
  @Override public void deleteRow() throws SQLException { throw readOnly(); }
  @Override public void refreshRow() throws SQLException { throw readOnly(); }
  @Override public void cancelRowUpdates() throws SQLException { throw readOnly(); }
  @Override public void moveToInsertRow() throws SQLException { throw readOnly(); }
  @Override public void moveToCurrentRow() throws SQLException { throw readOnly(); }

  /**
   * Every update method by index throws the read-only error at once; the index is not checked.
   */
  @Override public void updateNull(int i) throws SQLException { throw readOnly(); }
  @Override public void updateBoolean(int i, boolean x) throws SQLException { throw readOnly(); }
  @Override public void updateByte(int i, byte x) throws SQLException { throw readOnly(); }
  @Override public void updateShort(int i, short x) throws SQLException { throw readOnly(); }
  @Override public void updateInt(int i, int x) throws SQLException { throw readOnly(); }
  @Override public void updateLong(int i, long x) throws SQLException { throw readOnly(); }
  @Override public void updateFloat(int i, float x) throws SQLException { throw readOnly(); }
  @Override public void updateDouble(int i, double x) throws SQLException { throw readOnly(); }
  @Override public void updateBigDecimal(int i, BigDecimal x) throws SQLException { throw readOnly(); }
  @Override public void updateString(int i, String x) throws SQLException { throw readOnly(); }
  @Override public void updateNString(int i, String x) throws SQLException { throw readOnly(); }
  @Override public void updateBytes(int i, byte[] x) throws SQLException { throw readOnly(); }
  @Override public void updateDate(int i, Date x) throws SQLException { throw readOnly(); }
  @Override public void updateTime(int i, Time x) throws SQLException { throw readOnly(); }
  @Override public void updateTimestamp(int i, Timestamp x) throws SQLException { throw readOnly(); }
  @Override public void updateObject(int i, Object x) throws SQLException { throw readOnly(); }
  @Override public void updateObject(int i, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(int i, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(int i, InputStream x, int length) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(int i, InputStream x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(int i, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(int i, InputStream x, int length) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(int i, InputStream x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(int i, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(int i, Reader x, int length) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(int i, Reader x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(int i, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(int i, Reader x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateRef(int i, Ref x) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(int i, Blob x) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(int i, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(int i, InputStream x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateClob(int i, Clob x) throws SQLException { throw readOnly(); }
  @Override public void updateClob(int i, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateClob(int i, Reader x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(int i, NClob x) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(int i, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(int i, Reader x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateArray(int i, Array x) throws SQLException { throw readOnly(); }
  @Override public void updateRowId(int i, RowId x) throws SQLException { throw readOnly(); }
  @Override public void updateSQLXML(int i, SQLXML x) throws SQLException { throw readOnly(); }

  /**
   * The label forms throw in the same way, without resolving the label.
   */
  @Override public void updateNull(String c) throws SQLException { throw readOnly(); }
  @Override public void updateBoolean(String c, boolean x) throws SQLException { throw readOnly(); }
  @Override public void updateByte(String c, byte x) throws SQLException { throw readOnly(); }
  @Override public void updateShort(String c, short x) throws SQLException { throw readOnly(); }
  @Override public void updateInt(String c, int x) throws SQLException { throw readOnly(); }
  @Override public void updateLong(String c, long x) throws SQLException { throw readOnly(); }
  @Override public void updateFloat(String c, float x) throws SQLException { throw readOnly(); }
  @Override public void updateDouble(String c, double x) throws SQLException { throw readOnly(); }
  @Override public void updateBigDecimal(String c, BigDecimal x) throws SQLException { throw readOnly(); }
  @Override public void updateString(String c, String x) throws SQLException { throw readOnly(); }
  @Override public void updateNString(String c, String x) throws SQLException { throw readOnly(); }
  @Override public void updateBytes(String c, byte[] x) throws SQLException { throw readOnly(); }
  @Override public void updateDate(String c, Date x) throws SQLException { throw readOnly(); }
  @Override public void updateTime(String c, Time x) throws SQLException { throw readOnly(); }
  @Override public void updateTimestamp(String c, Timestamp x) throws SQLException { throw readOnly(); }
  @Override public void updateObject(String c, Object x) throws SQLException { throw readOnly(); }
  @Override public void updateObject(String c, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(String c, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(String c, InputStream x, int length) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(String c, InputStream x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(String c, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(String c, InputStream x, int length) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(String c, InputStream x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(String c, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(String c, Reader x, int length) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(String c, Reader x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(String c, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(String c, Reader x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateRef(String c, Ref x) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(String c, Blob x) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(String c, InputStream x) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(String c, InputStream x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateClob(String c, Clob x) throws SQLException { throw readOnly(); }
  @Override public void updateClob(String c, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateClob(String c, Reader x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(String c, NClob x) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(String c, Reader x) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(String c, Reader x, long length) throws SQLException { throw readOnly(); }
  @Override public void updateArray(String c, Array x) throws SQLException { throw readOnly(); }
  @Override public void updateRowId(String c, RowId x) throws SQLException { throw readOnly(); }
  @Override public void updateSQLXML(String c, SQLXML x) throws SQLException { throw readOnly(); }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // The shared helper returns this when it implements the interface and throws otherwise.
    return JdbcConnection.unwrap(this, iface);
  }

  /**
   * Same test as unwrap, so a true answer means unwrap will succeed.
   */
  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
