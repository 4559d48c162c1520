package cdata.jdbc.msteams;

import MisaNo.ProcedureResultSet;
import MisaNo.JdbcConnection;
import MisaNo.QueryResult;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * MSTeamsSPResultSet is a java.sql.ResultSet implementation.
 */
public class MSTeamsSPResultSet extends ProcedureResultSet implements ResultSet {
  /**
   * Package-private. Takes the same arguments as MSTeamsResultSet but builds on ProcedureResultSet rather than
   * JdbcResultSet.
   */
  MSTeamsSPResultSet(QueryResult results, JdbcConnection conn) throws SQLException {
        super(results, conn);
    }
}
