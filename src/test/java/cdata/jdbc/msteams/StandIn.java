package cdata.jdbc.msteams;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import stub.GraphStub;

/**
 * Starts the stand-in service once for the test run and points the driver at it.
 */
final class StandIn {

  private static GraphStub stub;
  private static String token;

  static synchronized GraphStub stub() throws Exception {
    if (stub == null) {
      stub = GraphStub.start(0, Path.of("stubs/tenant.json"));
      System.setProperty("msteams.graph.url", stub.baseUrl());
      System.setProperty("msteams.login.url", stub.baseUrl());
      System.setProperty("msteams.msi.url", stub.baseUrl());
      token = stub.issueToken();
    }
    return stub;
  }

  /**
   * A connection URL that signs in with a token the stand-in issued, with the given extra
   * properties.
   */
  static String url(String extra) throws Exception {
    stub();
    return "jdbc:msteams:AuthScheme=AzureAD;InitiateOAuth=OFF;OAuthAccessToken=" + token + extra;
  }

  /** Prepares a statement, binds the parameters in order and runs it. */
  static PreparedStatement run(Connection conn, String sql, Object... params) throws SQLException {
    PreparedStatement ps = conn.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      ps.setObject(i + 1, params[i]);
    }
    ps.execute();
    return ps;
  }
}
