/*
 * Answers ParameterMetaData calls from a prepared statement's parameter list, looking up
 * signedness, precision, type name and class name in SqlTypeInfo.DEFAULT by each parameter's type
 * code.
 */
package MisaNo;

import java.math.BigDecimal;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * java.sql.ParameterMetaData over the parameters of a prepared statement. A parameter's type is
 * the type of the value last set, VARCHAR before that.
 */
public class JdbcParameterMetaData implements ParameterMetaData {

  /**
   * Kept by reference, so a value or type set after construction shows up in later calls.
   */
  private final List<StatementParameter> params;
  protected final ParameterMetaDataConnection conn;
  private final SqlTypeInfo types = SqlTypeInfo.DEFAULT;

  public JdbcParameterMetaData(List<StatementParameter> params, ParameterMetaDataConnection conn) throws SQLException {
    this.params = params;
    this.conn = conn;
  }

  private StatementParameter param(int i) throws SQLException {
    // Indexes are 1-based: with three parameters, 0 and 4 throw with SQLState 07009.
    if (i < 1 || i > params.size()) {
      throw new SQLException("Parameter index " + i + " is out of range (1.." + params.size() + ").", "07009");
    }
    return params.get(i - 1);
  }

  @Override public int getParameterCount() throws SQLException { return params.size(); }
  @Override public int isNullable(int i) throws SQLException { param(i); return parameterNullableUnknown; }
  @Override public boolean isSigned(int i) throws SQLException { return types.isSigned(param(i).type); }
  @Override public int getPrecision(int i) throws SQLException { return types.precision(param(i).type); }
  /**
   * The scale comes only from a BigDecimal value, with negative scales counted as 0: 12.50 gives
   * 2, and any other value gives 0.
   */
  @Override public int getScale(int i) throws SQLException { Object v = param(i).value; return v instanceof BigDecimal ? Math.max(0, ((BigDecimal) v).scale()) : 0; }
  @Override public int getParameterType(int i) throws SQLException { return param(i).type; }
  @Override public String getParameterTypeName(int i) throws SQLException { return types.typeName(param(i).type); }
  @Override public String getParameterClassName(int i) throws SQLException { return types.className(param(i).type); }
  @Override public int getParameterMode(int i) throws SQLException { param(i); return parameterModeIn; }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return JdbcConnection.unwrap(this, iface);
  }

  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
