package cdata.jdbc.msteams;

import MisaNo.bic;
import MisaNo.JdbcConnection;
import MisaNo.sob;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * MSTeamsSPResultSet is a java.sql.ResultSet implementation.
 */
public class MSTeamsSPResultSet extends bic implements ResultSet {
  /**
   * Package-private. Takes the same arguments as MSTeamsResultSet but builds on bic rather than
   * zhc.
   */
  MSTeamsSPResultSet(sob results, JdbcConnection conn) throws SQLException {
        super(results, conn);
    }
}
