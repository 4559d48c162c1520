/*
 * Checks SELECT through the driver. It covers typed getters and column metadata, and filters that
 * are either sent to the service or evaluated in the driver. It also covers child tables read
 * across all parents, ordering, LIMIT, OFFSET, MaxRows and paging, system tables and error
 * messages. It ends with request logging and proxy use. The strings helper returns column one of
 * every row as text; ModifyTest and ProcedureTest reuse it along with SALES.
 */
package cdata.jdbc.msteams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SelectTest {

  static final String SALES = "5a1e5000-0000-4000-8000-000000000101";
  static final String GENERAL = "19:salesgeneral@thread.tacv2";

  /**
   * Runs the query through StandIn.run and collects column 1 of each row with getString, so
   * callers put the column they check first. Closing the statement also closes its result set.
   */
  static List<String> strings(Connection conn, String sql, Object... params) throws SQLException {
    try (PreparedStatement ps = StandIn.run(conn, sql, params)) {
      List<String> values = new ArrayList<>();
      ResultSet rs = ps.getResultSet();
      while (rs.next()) {
        values.add(rs.getString(1));
      }
      return values;
    }
  }

  @Test
  void rowsOfATableWithNestedPathsAndTypedGetters() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""));
        PreparedStatement ps = conn.prepareStatement("SELECT Id, FromUserDisplayName, CreatedDateTime, Mentions FROM ChannelMessages WHERE TeamId = ? AND ChannelId = ? AND Id = ?")) {
      ps.setString(1, SALES);
      ps.setString(2, GENERAL);
      ps.setString(3, "1716624000000");
      ResultSet rs = ps.executeQuery();
      // Column 3, CreatedDateTime, must report TIMESTAMP, and getTimestamp must give the stored
      // instant.
      assertEquals(Types.TIMESTAMP, rs.getMetaData().getColumnType(3));
      assertTrue(rs.next());
      // Column labels match regardless of case.
      assertEquals("Alice Archer", rs.getString("fromuserdisplayname"));
      assertEquals(Timestamp.from(java.time.Instant.parse("2024-05-25T08:00:00Z")), rs.getTimestamp(3));
      assertFalse(rs.next());
    }
  }

  @Test
  void filtersGoToTheServiceOrAreEvaluatedInTheDriver() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // These queries mix LIKE, a bound boolean, IN, NOT, <>, <=, IS NULL and parentheses. Each
      // must give the same rows whether a part is sent to the service or evaluated in the driver.
      assertEquals(List.of("Alice Archer"), strings(conn, "SELECT DisplayName FROM Users WHERE DisplayName LIKE 'A%'"));
      assertEquals(List.of("Alice Archer", "Bob Baker", "Carol Chen", "Erin Evans"),
          strings(conn, "SELECT DisplayName FROM Users WHERE DisplayName LIKE '%e%' AND AccountEnabled = ? ORDER BY DisplayName", true));
      assertEquals(List.of("Alice Archer", "Dan Diaz"), strings(conn,
          "SELECT DisplayName FROM Users WHERE City IN ('Austin') OR (NOT City <> 'Seattle' AND Id <= 'b') ORDER BY DisplayName"));
      assertEquals(List.of("Sales Team"), strings(conn, "SELECT DisplayName FROM Teams WHERE Classification IS NULL AND NOT DisplayName = 'Engineering'"));
      // A date sent to the service is taken to UTC, whether or not it has an offset.
      String shifts = "SELECT Id FROM Shifts WHERE TeamId = ? AND SharedShift_StartDateTime >= ? AND SharedShift_StartDateTime < ?";
      // 16:00 at +02:00 is 14:00 UTC, so the first range runs from 14:00 to midnight UTC. In the
      // second range the value without an offset is read as UTC.
      assertEquals(List.of("SHFT_001"), strings(conn, shifts, SALES, "2024-06-03T16:00:00+02:00", "2024-06-04T00:00:00Z"));
      assertEquals(List.of("SHFT_003"), strings(conn, shifts, SALES, "2024-06-05 10:00:00", "2024-06-07T00:00:00Z"));
    }
  }

  @Test
  void childTablesFanOutOverTheirParentsUnlessTheKeyIsGiven() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // With no TeamId the channels of every team are read, four in all. Keyed on SALES, only its
      // two are read.
      assertEquals(4, strings(conn, "SELECT Id FROM Channels").size());
      assertEquals(List.of("Deals", "General"), strings(conn, "SELECT DisplayName FROM Channels WHERE TeamId = ? ORDER BY DisplayName", SALES));
      int messages = 0;
      int channelMembers = 0;
      try (ResultSet rs = conn.createStatement().executeQuery("SELECT TeamId, Id FROM Channels")) {
        while (rs.next()) {
          // Counts each channel's messages and members with both keys given. The keyless reads
          // that follow must visit every channel and reach the same totals.
          messages += strings(conn, "SELECT Id FROM ChannelMessages WHERE TeamId = ? AND ChannelId = ?", rs.getString(1), rs.getString(2)).size();
          channelMembers += strings(conn, "SELECT Id FROM ChannelMembers WHERE TeamId = ? AND ChannelId = ?", rs.getString(1), rs.getString(2)).size();
        }
      }
      assertTrue(messages > 12 && channelMembers > 0);
      assertEquals(messages, strings(conn, "SELECT Id FROM ChannelMessages").size());
      assertEquals(channelMembers, strings(conn, "SELECT Id FROM ChannelMembers").size());
      // Channel Ids that start with 19:sales belong to SALES here. The keyless read, filtered to
      // those Ids, must equal the read keyed on SALES.
      assertEquals(strings(conn, "SELECT ChannelId FROM ChannelMessages ORDER BY ChannelId").stream().filter(c -> c.startsWith("19:sales")).toList(),
          strings(conn, "SELECT ChannelId FROM ChannelMessages WHERE TeamId = ? ORDER BY ChannelId", SALES));
      // Chats are read once per member; their messages and members once per chat.
      int chatMessages = 0;
      int mentions = 0;
      // A chat is listed once for each member it is read through. The LinkedHashSet drops the
      // repeats while keeping their order.
      for (String chat : new LinkedHashSet<>(strings(conn, "SELECT Id FROM Chats"))) {
        chatMessages += strings(conn, "SELECT Id FROM ChatMessages WHERE ChatId = ?", chat).size();
        mentions += strings(conn, "SELECT Id FROM ChatMessageMentions WHERE ChatId = ?", chat).size();
      }
      assertEquals(chatMessages, strings(conn, "SELECT Id FROM ChatMessages").size());
      assertEquals(mentions, strings(conn, "SELECT Id FROM ChatMessageMentions").size());
      List<String> chatMembers = strings(conn, "SELECT Id FROM ChatMembers");
      // ChatMembers must hold no duplicate Ids even though chats repeat per member.
      assertEquals(chatMembers.stream().distinct().toList(), chatMembers);
    }
  }

  @Test
  void anExpandedListGivesARowPerElement() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // Each element of the expanded lists gives a row, three in all.
      assertEquals(List.of("e1000000-0000-4000-8000-000000000011", "e2000000-0000-4000-8000-000000000011", "e2000000-0000-4000-8000-000000000012"),
          strings(conn, "SELECT Id FROM CallRecordSessionSegments ORDER BY Id"));
      // A segment's Id is no session's: it picks among the rows read.
      assertEquals(List.of("e2000000-0000-4000-8000-000000000012"),
          strings(conn, "SELECT Id FROM CallRecordSessionSegments WHERE Id = ?", "e2000000-0000-4000-8000-000000000012"));
    }
  }

  @Test
  void anInListOnUsersIsReadOnce() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      assertEquals(List.of("Alice Archer", "Dan Diaz"), strings(conn, "SELECT DisplayName FROM Users WHERE Id IN (?, ?) ORDER BY DisplayName",
          "a11ce000-0000-4000-8000-000000000001", "da400000-0000-4000-8000-000000000004"));
    }
  }

  @Test
  void aWhereValueFillsOnlyReflectedColumns() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // The Topic filter matches rows of one chat only, repeated once per member. distinct reduces
      // them to that chat's single Id.
      List<String> chats = strings(conn, "SELECT Id, Topic FROM Chats WHERE Topic = ?", "Project X");
      assertFalse(chats.isEmpty());
      assertEquals(List.of("19:projectx@thread.v2"), chats.stream().distinct().toList());
    }
  }

  @Test
  void numbersAndDatesCompareByTypeAndCountSkipsNulls() throws Exception {
    String pstn = "SELECT Id, Duration FROM PstnCalls WHERE FromDate = '2024-01-01' AND ToDate = '2024-12-31'";
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // Duration sorts as a number. ORDER BY 2 DESC refers to the second select column, Duration.
      assertEquals(List.of("p-0002", "p-0001"), strings(conn, pstn + " ORDER BY Duration"));
      assertEquals(List.of("p-0001", "p-0002"), strings(conn, pstn + " ORDER BY 2 DESC"));
      // The bounds are compared as timestamps with offsets, and no message falls inside this
      // window.
      assertEquals(List.of(), strings(conn, "SELECT Id FROM ChannelMessages WHERE TeamId = ? AND ChannelId = ? AND CreatedDateTime > ? AND CreatedDateTime < ?",
          SALES, GENERAL, "2024-05-31 15:00:00+00:00", "2024-06-01 00:00:00+00:00"));
      // COUNT of a column skips nulls, so a column that is null for every user counts 0, which
      // getString returns as text.
      assertEquals(List.of("0"), strings(conn, "SELECT COUNT(OfficeLocation) FROM Users"));
    }
  }

  @Test
  void orderLimitOffsetMaxRowsAndPaging() throws Exception {
    String users = "SELECT DisplayName FROM Users ORDER BY City DESC, DisplayName";
    // With Pagesize=2 the paged read must match, row for row, a read from a connection without
    // that setting.
    try (Connection conn = DriverManager.getConnection(StandIn.url(";Pagesize=2"))) {
      // Rows are sorted by City descending, then by name. LIMIT 3 OFFSET 1 skips the first row and
      // keeps the next three.
      assertEquals(List.of("Carol Chen", "Bob Baker", "Erin Evans"), strings(conn, users + " LIMIT 3 OFFSET 1"));
      List<String> paged = strings(conn, "SELECT Id FROM ChannelMessages WHERE TeamId = ? AND ChannelId = ?", SALES, GENERAL);
      assertTrue(paged.size() >= 12);
      try (Connection whole = DriverManager.getConnection(StandIn.url(""))) {
        assertEquals(strings(whole, "SELECT Id FROM ChannelMessages WHERE TeamId = ? AND ChannelId = ?", SALES, GENERAL), paged);
      }
      try (Statement st = conn.createStatement()) {
        // setMaxRows(1) on the statement lets only one row through.
        st.setMaxRows(1);
        ResultSet rs = st.executeQuery(users);
        assertTrue(rs.next());
        assertFalse(rs.next());
      }
    }
    try (Connection conn = DriverManager.getConnection(StandIn.url(";MaxRows=2"))) {
      // MaxRows=2 on the connection caps the query at two rows.
      assertEquals(List.of("Alice Archer", "Carol Chen"), strings(conn, users));
    }
  }

  @Test
  void systemTablesAndChannelFiles() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // sys_tablecolumns lists the column as displayName with a lowercase d, while the queries
      // write DisplayName.
      assertTrue(strings(conn, "SELECT ColumnName FROM sys_tablecolumns WHERE TableName = ?", "Channels").contains("displayName"));
      assertEquals(List.of("Welcome.txt", "Q1.csv", "logo.png"),
          strings(conn, "SELECT FileName FROM ChannelFiles WHERE DriveId = 'b!salesdrive' AND ItemId = '01SALESGENERAL'"));
    }
  }

  @Test
  void unknownTablesAndColumnsAreRefused() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      assertEquals("The column Colour does not exist in table Channels.",
          assertThrows(SQLException.class, () -> strings(conn, "SELECT Colour FROM Channels")).getMessage());
      assertEquals("The table Nowhere does not exist.", assertThrows(SQLException.class, () -> strings(conn, "SELECT * FROM Nowhere")).getMessage());
      // An unknown function in WHERE must also raise SQLException. Its text is not checked.
      assertThrows(SQLException.class, () -> strings(conn, "SELECT Id FROM Users WHERE FOO(DisplayName) = 'x'"));
    }
  }

  @Test
  void requestsAreLoggedAtVerbosityOneWithoutTheTokenOnlyWhenLogfileIsSet() throws Exception {
    Path log = Files.createTempFile("msteams", ".log");
    String files = "SELECT FileName FROM ChannelFiles WHERE DriveId = ? AND ItemId = ?";
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      strings(conn, files, "b!salesdrive", "01SALESGENERAL");
    }
    // The first connection has no Logfile, so the temp file must still be empty.
    assertEquals(0, Files.size(log));
    try (Connection conn = DriverManager.getConnection(StandIn.url(";Logfile=" + log + ";Verbosity=1"))) {
      strings(conn, files, "b!salesdrive", "01SALESGENERAL");
    }
    String text = Files.readString(log);
    assertTrue(text.contains("GET " + StandIn.stub().baseUrl() + "v1.0/drives/b!salesdrive/items/01SALESGENERAL/children"), text);
    assertTrue(text.contains(" 200"), text);
    // OAuthAccessToken= is 17 characters long, so everything in the URL after it is taken as the
    // token.
    String token = StandIn.url("").substring(StandIn.url("").indexOf("OAuthAccessToken=") + 17);
    // The log must hold the request line and status but neither the token nor file names from the
    // response body.
    assertFalse(text.contains(token) || text.contains("Welcome.txt"), text);
    Files.delete(log);
  }

  @Test
  void requestsGoThroughTheProxyServerUnlessTheHostIsAnException() throws Exception {
    List<String> seen = new CopyOnWriteArrayList<>();
    // A local HTTP server acts as the proxy. It records the method, URI and Proxy-Authorization of
    // each request and answers 502, so the query sent through it fails.
    HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    proxy.createContext("/", exchange -> {
      seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
      exchange.sendResponseHeaders(502, -1);
      exchange.close();
    });
    proxy.start();
    String properties = ";ProxyServer=127.0.0.1;ProxyPort=" + proxy.getAddress().getPort() + ";ProxyUser=pat;ProxyPassword=pw";
    try (Connection conn = DriverManager.getConnection(StandIn.url(properties))) {
      assertThrows(SQLException.class, () -> strings(conn, "SELECT DisplayName FROM Teams"));
    } finally {
      proxy.stop(0);
    }
    // Through a proxy the request line carries the full absolute URL. The credentials arrive as
    // Basic with pat:pw in Base64.
    assertTrue(seen.get(0).startsWith("GET " + StandIn.stub().baseUrl() + "v1.0/"), seen.toString());
    assertTrue(seen.get(0).endsWith(" Basic " + Base64.getEncoder().encodeToString("pat:pw".getBytes())), seen.toString());
    try (Connection conn = DriverManager.getConnection(StandIn.url(properties + ";ProxyExceptions='localhost;127.0.0.1'"))) {
      assertTrue(strings(conn, "SELECT DisplayName FROM Teams").contains("Sales Team"));
    }
  }
}
