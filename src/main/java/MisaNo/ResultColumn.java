package MisaNo;

/**
 * Describes one column of a result.
 */
public class ResultColumn {

  public String name;
  /** A java.sql.Types code. */
  public int type;
  public String typeName;
  /** Declared length; 0 when unknown. */
  public int size;
  /** 0 when unknown: the type's default is used. */
  public int precision;
  public int scale;
  public boolean nullable = true;
  public boolean readOnly;
  public String table;

  public ResultColumn(String name, int type) {
    this.name = name;
    this.type = type;
    this.typeName = SqlTypeInfo.DEFAULT.typeName(type);
  }
}
