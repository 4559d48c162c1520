package cdata.jdbc.msteams;

import MisaNo.aic;
import MisaNo.rtb;
import MisaNo.shc;
import MisaNo.xmb;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * MSTeamsResultSetMetaData is a java.sql.ResultSetMetaData implementation.
 */
public class MSTeamsResultSetMetaData extends aic implements ResultSetMetaData {

  /**
   * Package-private. The connection, field array and type information go unchanged to aic, which
   * supplies every ResultSetMetaData method.
   */
  MSTeamsResultSetMetaData(shc conn, xmb[] ffields, rtb typeinfo) throws SQLException {
    super(conn, ffields, typeinfo);
  }
  
}
