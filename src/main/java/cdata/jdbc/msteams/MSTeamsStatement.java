package cdata.jdbc.msteams;

import MisaNo.JdbcStatement;
import MisaNo.JdbcConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * MSTeamsStatement is a java.sql.Statement implementation
 */
public class MSTeamsStatement extends JdbcStatement implements Statement {

    public MSTeamsStatement(JdbcConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        // Asks for no generated keys. The three result-set options reach JdbcStatement exactly
        // as the caller gave them.
        super(conn, Statement.NO_GENERATED_KEYS, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Always reports forward-only, whatever resultSetType the constructor received.
     */
    @Override 
    public int getResultSetType() throws SQLException {
      return ResultSet.TYPE_FORWARD_ONLY; 
    }
 }
