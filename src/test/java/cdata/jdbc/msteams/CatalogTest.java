package cdata.jdbc.msteams;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
  void primaryKeysAreTheKeyColumns() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      assertEquals(List.of("id"), column(conn.getMetaData().getPrimaryKeys(null, null, "Channels"), "COLUMN_NAME"));
      assertEquals(List.of("GroupId", "MemberId"), column(conn.getMetaData().getPrimaryKeys(null, null, "GroupMembers"), "COLUMN_NAME"));
    }
  }
}
