package MisaNo;

import java.util.Collections;
import java.util.List;

/**
 * A result source handed from the engine to a result set: either rows with their columns, or an
 * update count.
 */
public class QueryResult {

  private final ResultColumn[] columns;
  private final List<Object[]> rows;
  private final int updateCount;
  private boolean procedure;
  private int row;
  private boolean closed;

  public QueryResult(ResultColumn[] columns, List<Object[]> rows) {
    this(columns, rows, -1);
  }

  private QueryResult(ResultColumn[] columns, List<Object[]> rows, int updateCount) {
    this.columns = columns == null ? new ResultColumn[0] : columns;
    this.rows = rows == null ? Collections.emptyList() : rows;
    this.updateCount = updateCount;
  }

  /** An update count with the keys of the rows it made: their columns and rows. */
  public static QueryResult updateCount(int count, ResultColumn[] keyColumns, List<Object[]> keys) {
    return new QueryResult(keyColumns, keys, count);
  }

  /** The keys of the rows an update count made, as rows. */
  public QueryResult generatedKeys() {
    return new QueryResult(columns, rows);
  }

  public ResultColumn[] getColumns() {
    return columns;
  }

  public boolean next() {
    if (closed || row >= rows.size()) {
      row = rows.size() + 1;
      return false;
    }
    row++;
    return true;
  }

  /** Value of the current row at a 0-based column index; null past the row's end. */
  public Object get(int index) {
    Object[] values = rows.get(row - 1);
    return index < values.length ? values[index] : null;
  }

  /** 1-based current row, 0 when there is none. */
  public int getRow() {
    return row <= rows.size() ? row : 0;
  }

  int size() {
    return rows.size();
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public boolean isProcedure() {
    return procedure;
  }

  public QueryResult procedure() {
    procedure = true;
    return this;
  }

  public void close() {
    closed = true;
  }
}
