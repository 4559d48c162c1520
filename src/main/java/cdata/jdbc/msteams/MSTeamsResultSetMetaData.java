package cdata.jdbc.msteams;

import MisaNo.JdbcResultSetMetaData;
import MisaNo.SqlTypeInfo;
import MisaNo.JdbcConnection;
import MisaNo.ResultColumn;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * MSTeamsResultSetMetaData is a java.sql.ResultSetMetaData implementation.
 */
public class MSTeamsResultSetMetaData extends JdbcResultSetMetaData implements ResultSetMetaData {

  /**
   * Package-private. The connection, field array and type information go unchanged to JdbcResultSetMetaData, which
   * supplies every ResultSetMetaData method.
   */
  MSTeamsResultSetMetaData(JdbcConnection conn, ResultColumn[] fields, SqlTypeInfo typeinfo) throws SQLException {
    super(conn, fields, typeinfo);
  }
  
}
