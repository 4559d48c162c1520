package cdata.jdbc.msteams;

import MisaNo.ParameterMetaDataConnection;
import MisaNo.JdbcParameterMetaData;
import MisaNo.StatementParameter;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * MSTeamsPreparedParameterMetaData is a java.sql.ParameterMetaData implementation.
 * It gives information about the parameters of a prepared statement
 * as documented by ParameterMetaData
 */
public class MSTeamsPreparedParameterMetaData extends JdbcParameterMetaData implements ParameterMetaData {

  /**
   * Passes the parameter list and connection straight to JdbcParameterMetaData. This class declares no methods, so
   * every ParameterMetaData answer comes from JdbcParameterMetaData.
   */
  public MSTeamsPreparedParameterMetaData(List<StatementParameter> params, ParameterMetaDataConnection conn) throws SQLException {
    super(params, conn);
  }
  
}
