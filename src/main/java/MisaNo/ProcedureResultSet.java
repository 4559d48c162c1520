package MisaNo;

import java.sql.SQLException;

/**
 * The result set of a stored-procedure call: the rows its script pushes.
 */
public class ProcedureResultSet extends JdbcResultSet {

  public ProcedureResultSet(QueryResult results, JdbcConnection conn) throws SQLException {
    super(results, conn);
  }
}
