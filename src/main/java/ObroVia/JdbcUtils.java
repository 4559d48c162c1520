package ObroVia;

import cdata.jdbc.msteams.MSTeamsConnection;

import java.sql.SQLException;

/**
 * Helpers of the driver's entry point.
 */
public class JdbcUtils {

  /**
   * The connection string itself: the driver reads no other source.
   */
  public static String readSource(String source) throws Exception {
    return source;
  }

  /**
   * The connection is its own DriverConnection.
   */
  public static Object wrapConnection(MSTeamsConnection conn) {
    return conn;
  }

  public static SQLException toSqlException(Exception e) {
    if (e instanceof SQLException) {
      return (SQLException) e;
    }
    return new SQLException(e.getMessage(), e);
  }
}
