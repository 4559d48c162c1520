package cdata.jdbc.msteams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CatalogTest {

  static List<String> column(ResultSet rs, String name) throws SQLException {
    List<String> values = new ArrayList<>();
    while (rs.next()) {
      values.add(rs.getString(name));
    }
    return values;
  }

  @Test
  void tablesAndViewsAreListedAndRestrictedByTheTablesAndViewsProperties() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      Map<String, String> types = new HashMap<>();
      ResultSet rs = conn.getMetaData().getTables(null, null, "%", null);
      while (rs.next()) {
        types.put(rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"));
      }
      assertEquals(34, types.size());
      assertEquals("TABLE", types.get("Channels"));
      assertEquals("VIEW", types.get("ChatMessageMentions"));
      assertEquals(List.of("Users"), column(conn.getMetaData().getTables(null, null, "%", new String[] { "VIEW" }), "TABLE_NAME").subList(0, 1));
    }
    try (Connection conn = DriverManager.getConnection(StandIn.url(";Tables=Channels,Teams;Views=Users"))) {
      assertEquals(List.of("Teams", "Channels", "Users"), column(conn.getMetaData().getTables(null, null, null, null), "TABLE_NAME"));
    }
    try (Connection conn = DriverManager.getConnection(StandIn.url(";BrowsableSchemas=Other"))) {
      assertEquals(List.of(), column(conn.getMetaData().getSchemas(), "TABLE_SCHEM"));
      assertEquals(List.of(), column(conn.getMetaData().getTables(null, null, null, null), "TABLE_NAME"));
    }
  }

  @Test
  void columnsComeFromTheMetadataDocumentAndFromTheScripts() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      DatabaseMetaData meta = conn.getMetaData();
      Map<String, Integer> channels = new HashMap<>();
      ResultSet rs = meta.getColumns(null, null, "Channels", null);
      while (rs.next()) {
        channels.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
      }
      assertEquals(Types.VARCHAR, channels.get("displayName"));
      assertEquals(Types.TIMESTAMP, channels.get("createdDateTime"));
      assertEquals(Types.VARCHAR, channels.get("TeamId"));
      assertTrue(!channels.containsKey("filesFolder_id"), channels.toString());
      List<String> messages = column(meta.getColumns(null, null, "ChannelMessages", "%"), "COLUMN_NAME");
      assertTrue(messages.containsAll(List.of("Id", "TeamId", "ChannelId")), messages.toString());
    }
  }

  @Test
  void pseudoColumnsAreListedOnlyWhereThePseudoColumnsPropertyNamesThem() throws Exception {
    String select = "SELECT * FROM ChannelMessages WHERE TeamId = ? AND ChannelId = ? AND Id = ?";
    for (String named : new String[] { "", ";PseudoColumns=ChannelMessages=RepliesAttachments" }) {
      try (Connection conn = DriverManager.getConnection(StandIn.url(named)); PreparedStatement ps = conn.prepareStatement(select)) {
        DatabaseMetaData meta = conn.getMetaData();
        assertEquals(List.of("RepliesAttachments"), column(meta.getPseudoColumns(null, null, "ChannelMessages", null), "COLUMN_NAME"));
        assertEquals(!named.isEmpty(), column(meta.getColumns(null, null, "ChannelMessages", null), "COLUMN_NAME").contains("RepliesAttachments"));
        ps.setString(1, SelectTest.SALES);
        ps.setString(2, SelectTest.GENERAL);
        ps.setString(3, "1716624000000");
        ResultSetMetaData columns = ps.executeQuery().getMetaData();
        assertEquals(!named.isEmpty(), columns.getColumnName(columns.getColumnCount()).equals("RepliesAttachments"));
      }
    }
  }

  @Test
  void eachColumnIsListedOnceWithItsDescriptionAndTheSystemTablesHaveTheirValues() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      DatabaseMetaData meta = conn.getMetaData();
      List<String> shifts = column(meta.getColumns(null, null, "Shifts", null), "COLUMN_NAME");
      assertEquals(shifts.size(), shifts.stream().map(String::toLowerCase).distinct().count(), shifts.toString());
      assertTrue(shifts.contains("SharedShift_StartDateTime"), shifts.toString());
      assertEquals(List.of("The Channel Messsages Id."), column(meta.getColumns(null, null, "ChannelMessages", "Id"), "REMARKS"));
      assertEquals(List.of("MSTeams"), SelectTest.strings(conn, "SELECT CatalogName FROM sys_tables WHERE TableName = ? AND SchemaName = ?", "Channels", "MSTeams"));
      assertEquals(List.of("datetime"), SelectTest.strings(conn, "SELECT SystemDataType FROM sys_tablecolumns WHERE TableName = ? AND ColumnName = ?", "Channels", "createdDateTime"));
      ResultSet indexes = conn.createStatement().executeQuery("SELECT * FROM sys_indexes WHERE TableName = 'Channels'");
      List<String> names = new ArrayList<>();
      for (int i = 1; i <= indexes.getMetaData().getColumnCount(); i++) {
        names.add(indexes.getMetaData().getColumnName(i));
      }
      assertEquals(1, names.stream().filter("TableName"::equals).count(), names.toString());
    }
  }

  @Test
  void sysConnectSignsInAndCallsTheService() throws Exception {
    StandIn.stub();
    String principal = "jdbc:msteams:AuthScheme=AzureServicePrincipal;AzureTenant=example.org;OAuthClientId=test-client;OAuthClientSecret=";
    try (Connection conn = DriverManager.getConnection(principal + "test-secret")) {
      assertFalse(conn.createStatement().executeQuery("SELECT * FROM sys_connect").next());
    }
    for (String url : List.of(principal + "wrong", "jdbc:msteams:AuthScheme=AzureAD;InitiateOAuth=OFF;OAuthAccessToken=not-issued")) {
      try (Connection conn = DriverManager.getConnection(url)) {
        SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM sys_connect"));
        assertTrue(e.getMessage().startsWith("HTTP 401"), e.getMessage());
      }
    }
  }

  @Test
  void foreignKeysAreTheReferencesOfTheColumns() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      ResultSet rs = conn.getMetaData().getImportedKeys(null, null, "Channels");
      assertTrue(rs.next());
      assertEquals(List.of("Teams", "Id", "Channels", "TeamId"),
          List.of(rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME"), rs.getString("FKTABLE_NAME"), rs.getString("FKCOLUMN_NAME")));
      assertFalse(rs.next());
      assertTrue(column(conn.getMetaData().getExportedKeys(null, null, "Teams"), "FKTABLE_NAME").containsAll(List.of("Channels", "Shifts")));
    }
  }

  @Test
  void primaryKeysAreTheKeyColumns() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      assertEquals(List.of("id"), column(conn.getMetaData().getPrimaryKeys(null, null, "Channels"), "COLUMN_NAME"));
      assertEquals(List.of("GroupId", "MemberId"), column(conn.getMetaData().getPrimaryKeys(null, null, "GroupMembers"), "COLUMN_NAME"));
    }
  }
}
