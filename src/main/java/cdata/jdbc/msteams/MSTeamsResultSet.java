/*
 * Wraps a query result and its connection as a JDBC ResultSet; it declares no methods, so
 * JdbcResultSet supplies all behaviour.
 */
package cdata.jdbc.msteams;

import MisaNo.JdbcConnection;
import MisaNo.QueryResult;
import MisaNo.JdbcResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * MSTeamsResultSet is a java.sql.ResultSet implementation.
 */
public class MSTeamsResultSet extends JdbcResultSet implements ResultSet {

  /**
   * Package-private, so only classes in this package can build one.
   */
  MSTeamsResultSet(QueryResult results, JdbcConnection conn) throws SQLException {
    super(results, conn);
  }
}
