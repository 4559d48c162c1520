package MisaNo;

import java.sql.Types;

/**
 * One parameter of a prepared statement.
 */
public class StatementParameter {

  /** 1-based position of the ? marker. */
  public final int index;
  public boolean set;
  public Object value;
  /** A java.sql.Types code. */
  public int type = Types.VARCHAR;

  public StatementParameter(int index) {
    this.index = index;
  }

  public void set(Object value, int type) {
    this.value = value;
    this.type = type;
    this.set = true;
  }

  public void clear() {
    value = null;
    type = Types.VARCHAR;
    set = false;
  }
}
