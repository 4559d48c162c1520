/*
 * Runs the driver's procedures with EXEC or EXECUTE, using named parameters with or without @ and
 * bound values. It checks their result rows and the changes they leave in the service, which get
 * and json read back with a bearer token from StandIn.stub(). The procedures cover channel and
 * chat messages, team archiving, search, chats, channel files, schedules, user fields, attachments
 * and reports. The file also covers refused calls and how procedures are listed in
 * DatabaseMetaData. Each test that creates a chat deletes it when done. Messages sent to CHANNEL
 * carry a random UUID, so a lookup finds only the current run's message.
 */
package cdata.jdbc.msteams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ProcedureTest {

  static final String TEAM = SelectTest.SALES;
  static final String CHANNEL = "19:salesdeals@thread.tacv2";
  static final String BOB = "b0b00000-0000-4000-8000-000000000002";

  /** Runs a procedure with its parameters and gives its result positioned on the first row. */
  static ResultSet exec(Connection conn, String sql, Object... params) throws SQLException {
    // The SQL text is passed as the assertion message, so a call with no result row fails here,
    // naming the statement, rather than later at the caller's getter.
    ResultSet rs = StandIn.run(conn, sql, params).getResultSet();
    assertTrue(rs.next(), sql);
    return rs;
  }

  /** Reads the stand-in's state through its Graph API. */
  static HttpResponse<byte[]> get(String path) throws Exception {
    // v1.0/ is appended straight after baseUrl, so baseUrl has to end with a slash. Each call
    // builds a new HttpClient and asks the stub for a new token.
    HttpRequest request = HttpRequest.newBuilder(URI.create(StandIn.stub().baseUrl() + "v1.0/" + path))
        .header("Authorization", "Bearer " + StandIn.stub().issueToken()).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
  }

  static JsonNode json(String path) throws Exception {
    // Parses the body without checking the status. A test that needs the status, as for a deleted
    // chat, calls get instead.
    return new ObjectMapper().readTree(get(path).body());
  }

  static String enc(String id) {
    // Channel and chat Ids contain characters such as : and @, which are form-encoded here before
    // going into a URL path.
    return URLEncoder.encode(id, StandardCharsets.UTF_8);
  }

  @Test
  void channelMessageIsSentThenUpdatedWithMentionAndPolicyViolation() throws Exception {
    String select = "SELECT Id, Importance, BodyContent FROM ChannelMessages WHERE TeamId = ? AND ChannelId = ? AND ";
    String content = "Pipeline " + UUID.randomUUID();
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      assertEquals("succeeded", exec(conn, "EXEC SendMessage @TeamId = ?, @ChannelId = ?, @Content = ?, @Importance = 'high'",
          TEAM, CHANNEL, content).getString("Success"));
      // The random content picks out this message among those already in the channel.
      ResultSet sent = exec(conn, select + "BodyContent = ?", TEAM, CHANNEL, content);
      assertEquals("high", sent.getString("Importance"));
      String id = sent.getString("Id");
      // Mention is given as a name, a comma, then the user Id. The expected body shows an at tag
      // with id 0 placed before the new content, and the stored mention holds BOB's Id.
      exec(conn, "EXECUTE UpdateMessage TeamId = ?, ChannelId = ?, MessageId = ?, Content = ?, Mention = ?", TEAM, CHANNEL, id, "updated",
          "Bob, " + BOB);
      assertEquals("<at id=\"0\" >Bob</at>updated", exec(conn, select + "Id = ?", TEAM, CHANNEL, id).getString("BodyContent"));
      String messages = "teams/" + TEAM + "/channels/" + enc(CHANNEL) + "/messages";
      assertEquals(BOB, json(messages + "/" + id).path("mentions").path(0).path("mentioned").path("user").path("id").asText());
      // Only PolicyViolation is passed this time, as JSON text. The service must then show its
      // dlpAction.
      exec(conn, "EXEC UpdateMessage @TeamId = ?, @ChannelId = ?, @MessageId = ?, @PolicyViolation = ?", TEAM, CHANNEL, id,
          "{\"dlpAction\":\"BlockAccess\"}");
      assertEquals("BlockAccess", json(messages + "/" + id).path("policyViolation").path("dlpAction").asText());
    }
  }

  @Test
  void teamIsArchivedThenUnarchived() throws Exception {
    String team = "e4e40000-0000-4000-8000-000000000102";
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // These two procedures report in a Status column rather than Success. Each change is checked
      // on the team's isArchived flag in the service.
      assertEquals("succeeded", exec(conn, "EXEC ArchiveTeam @TeamId = ?, @ShouldSetSPOSiteReadOnlyForMembers = 'true'", team).getString("Status"));
      assertTrue(json("teams/" + team).path("isArchived").asBoolean());
      assertEquals("succeeded", exec(conn, "EXEC UnArchiveTeam @TeamId = ?", team).getString("Status"));
      assertFalse(json("teams/" + team).path("isArchived").asBoolean());
    }
  }

  @Test
  void searchFindsChannelAndChatMessagesUpToMaxRows() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      ResultSet rs = exec(conn, "EXEC SearchMessages @Keyword = ?", "pipeline report");
      assertEquals("ChannelMessages", rs.getString("TableName"));
      assertEquals(TEAM, rs.getString("TeamId"));
      assertEquals(CHANNEL, rs.getString("ChannelId"));
      // In BodyContent the matched word is wrapped in c0 tags.
      assertTrue(rs.getString("BodyContent").contains("<c0>pipeline</c0>"), rs.getString("BodyContent"));
      // MaxRows = 2 caps the result. exec already stands on row one, so one more next succeeds and
      // the next one after that fails.
      rs = exec(conn, "EXEC SearchMessages @Keyword = 'Bob', @MaxRows = 2");
      assertTrue(rs.next());
      assertFalse(rs.next());
    }
  }

  @Test
  void chatIsCreatedGivenAMessageAndDeleted() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // members is a comma-separated list of user Ids. The new chat's Id comes back in the Id
      // column and is encoded before use in a path.
      String chat = exec(conn, "EXEC CreateChat @chatType = 'group', @members = ?, @topic = 'Round trip'",
          "a11ce000-0000-4000-8000-000000000001, " + BOB + ", ca401000-0000-4000-8000-000000000003").getString("Id");
      assertEquals("Round trip", json("chats/" + enc(chat)).path("topic").asText());
      exec(conn, "EXEC SendChatMessage @ChatId = ?, @Content = 'Hello all'", chat);
      assertEquals("Hello all", json("chats/" + enc(chat) + "/messages").path("value").path(0).path("body").path("content").asText());
      exec(conn, "EXEC DeleteChat @chatId = ?", chat);
      // Uses get rather than json so that the 404 status of the deleted chat can be checked.
      assertEquals(404, get("chats/" + enc(chat)).statusCode());
    }
  }

  @Test
  void channelFileComesAsBase64OrIntoAFile() throws Exception {
    Path file = Files.createTempFile("welcome", ".txt");
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // Without DownloadTo or Encoding, FileData holds Base64 text. It is compared with the Base64
      // of the bytes the service serves for the item.
      String logo = exec(conn, "EXEC GetChannelFile @DriveId = 'b!salesdrive', @FileId = '01SALESLOGO'").getString("FileData");
      assertEquals(Base64.getEncoder().encodeToString(get("drives/b!salesdrive/items/01SALESLOGO/content").body()), logo);
      // With DownloadTo the content is written to the temp file, which the finally block deletes.
      exec(conn, "EXEC GetChannelFile @DriveId = 'b!salesdrive', @FileId = '01SALESWELCOME', @DownloadTo = ?", file.toString());
      assertEquals("Welcome to the sales team.\n", Files.readString(file));
      // A download URL that expired (a wrong sig) is renewed from DriveId and FileId.
      String stale = json("drives/b!salesdrive/items/01SALESWELCOME").path("@microsoft.graph.downloadUrl").asText().replaceAll("sig=.*", "sig=expired");
      // Encoding NONE makes FileData plain text instead of Base64.
      assertEquals("Welcome to the sales team.\n", exec(conn, "EXEC GetChannelFile @DownloadUrl = ?, @DriveId = 'b!salesdrive', @FileId = '01SALESWELCOME', @Encoding = 'NONE'",
          stale).getString("FileData"));
    } finally {
      Files.delete(file);
    }
  }

  @Test
  void licenceActivationIsRefused() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // A SYS_ procedure that is hidden from the listing can still be called. This one fails with
      // a message about the licence server.
      SQLException e = assertThrows(SQLException.class, () -> exec(conn, "EXEC SYS_ACTIVATELICENSE @ProductKey = 'K', @FileLocation = 'L'"));
      assertTrue(e.getMessage().contains("licence server cannot be reached"), e.getMessage());
    }
  }

  @Test
  void missingRequiredInputIsNamed() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // ChannelId is left out on purpose, and the error must name it.
      SQLException e = assertThrows(SQLException.class, () -> exec(conn, "EXEC SendMessage @TeamId = ?, @Content = 'x'", TEAM));
      assertTrue(e.getMessage().contains("ChannelId"), e.getMessage());
    }
  }

  @Test
  void proceduresAndTheirColumnsAreListedWithoutHiddenOnes() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      DatabaseMetaData meta = conn.getMetaData();
      List<String> procedures = CatalogTest.column(meta.getProcedures(null, null, "%"), "PROCEDURE_NAME");
      assertTrue(procedures.contains("SendMessage") && procedures.contains("SearchMessages"), procedures.toString());
      // Procedures whose names start with SYS_ must not appear in getProcedures.
      assertFalse(procedures.stream().anyMatch(p -> p.startsWith("SYS_")), procedures.toString());
      ResultSet rs = meta.getProcedureColumns(null, null, "SendMessage", "%");
      // SendMessage's first column is TeamId, an input that takes no nulls. The name list read
      // next starts after TeamId, because rs already stands on it. Eight names follow, and
      // Success, the result column at the end, has ordinal position 9.
      assertTrue(rs.next());
      assertEquals("TeamId", rs.getString("COLUMN_NAME"));
      assertEquals(DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
      assertEquals(DatabaseMetaData.procedureNoNulls, rs.getInt("NULLABLE"));
      List<String> columns = CatalogTest.column(rs, "COLUMN_NAME");
      assertEquals(List.of("ChannelId", "MessageId", "ContentType", "Content", "Importance", "Mention", "Attachment", "Success"), columns);
      rs = meta.getProcedureColumns(null, null, "SendMessage", "Success");
      assertTrue(rs.next());
      assertEquals(DatabaseMetaData.procedureColumnResult, rs.getInt("COLUMN_TYPE"));
      assertEquals(9, rs.getInt("ORDINAL_POSITION"));
      // The hidden cache procedure still runs; the catalogue is read again afterwards.
      conn.createStatement().execute("EXEC SYS_CLEARMETADATACACHE");
      assertTrue(meta.getTables(null, null, "Channels", null).next());
    }
  }

  @Test
  void chatTopicAndMessageAreUpdatedThenTheMessageDeleted() throws Exception {
    String messages = "SELECT BodyContent, DeletedDateTime, Id FROM ChatMessages WHERE ChatId = ?";
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      String chat = exec(conn, "EXEC CreateChat @chatType = 'group', @members = ?", "a11ce000-0000-4000-8000-000000000001, " + BOB).getString("Id");
      exec(conn, "EXEC UpdateChat @chatId = ?, @topic = 'Renamed'", chat);
      // Chats is read through one member's UserId, here BOB's, to see the new topic.
      assertEquals(List.of("Renamed"), SelectTest.strings(conn, "SELECT Topic FROM Chats WHERE UserId = ? AND Id = ?", BOB, chat));
      exec(conn, "EXEC SendChatMessage @ChatId = ?, @Content = 'First draft'", chat);
      String id = exec(conn, messages, chat).getString("Id");
      exec(conn, "EXEC UpdateChatMessage @ChatId = ?, @MessageId = ?, @Content = 'Second draft'", chat, id);
      assertEquals("Second draft", exec(conn, messages, chat).getString("BodyContent"));
      // The deleted message is still listed in ChatMessages, with an empty body and
      // DeletedDateTime set.
      exec(conn, "EXEC DeleteChatMessage @UserId = 'a11ce000-0000-4000-8000-000000000001', @ChatId = ?, @MessageId = ?", chat, id);
      ResultSet deleted = exec(conn, messages, chat);
      assertEquals("", deleted.getString("BodyContent"));
      assertTrue(deleted.getTimestamp("DeletedDateTime") != null);
      exec(conn, "EXEC DeleteChat @chatId = ?", chat);
    }
  }

  @Test
  void channelMessageIsDeleted() throws Exception {
    String select = "SELECT Id, DeletedDateTime FROM ChannelMessages WHERE TeamId = ? AND ChannelId = ? AND BodyContent = ?";
    String content = "Short lived " + UUID.randomUUID();
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      exec(conn, "EXEC SendMessage @TeamId = ?, @ChannelId = ?, @Content = ?", TEAM, CHANNEL, content);
      String id = exec(conn, select, TEAM, CHANNEL, content).getString("Id");
      // A deleted channel message is still returned by a SELECT on its Id, with DeletedDateTime
      // filled in.
      assertEquals("succeeded", exec(conn, "EXEC DeleteMessage @TeamId = ?, @ChannelId = ?, @MessageId = ?", TEAM, CHANNEL, id).getString("Success"));
      assertTrue(exec(conn, "SELECT DeletedDateTime FROM ChannelMessages WHERE TeamId = ? AND ChannelId = ? AND Id = ?", TEAM, CHANNEL, id)
          .getTimestamp(1) != null);
    }
  }

  @Test
  void scheduleIsSharedWithinTheWindow() throws Exception {
    String shift = "SELECT sharedShift_displayName, draftShift_displayName FROM Shifts WHERE TeamId = ? AND Id = ?";
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // After the window around SHFT_002 is shared, its shared name reads Restock and its draft
      // name is null.
      exec(conn, "EXEC ShareSchedule @TeamId = ?, @NotifyTeam = 'true', @StartDateTime = ?, @EndDateTime = ?", TEAM,
          "2024-06-04T00:00:00Z", "2024-06-05T00:00:00Z");
      ResultSet rs = exec(conn, shift, TEAM, "SHFT_002");
      assertEquals("Restock", rs.getString(1));
      assertEquals(null, rs.getString(2));
    }
  }

  @Test
  void userFieldsAreTheIncludedLessTheExcluded() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // The included fields less the excluded one leave displayName and department. The result
      // still has three columns, so one more column comes alongside them.
      ResultSet rs = exec(conn, "EXEC FetchAdditionalUserFields @UserId = ?, @IncludeFields = 'displayName, city, department', @ExcludeFields = 'city'", BOB);
      assertEquals("Bob Baker", rs.getString("displayName"));
      assertEquals("Sales", rs.getString("department"));
      assertEquals(3, rs.getMetaData().getColumnCount());
    }
  }

  @Test
  void attachmentContentUrlOfAChat() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // For an existing chat, exactly one row carries the attachment's ContentUrl.
      ResultSet rs = exec(conn, "EXEC GetAttachmentContentUrl @ChatId = '19:projectx@thread.v2', @AttachmentId = ?", "att-spec-1");
      assertEquals("https://files.example.org/px/spec.docx", rs.getString("ContentUrl"));
      assertFalse(rs.next());
      // An attachment 53 messages back, past the first page of 50, in a chat of its own.
      String chat = exec(conn, "EXEC CreateChat @chatType = 'group', @members = ?", "a11ce000-0000-4000-8000-000000000001, " + BOB).getString("Id");
      exec(conn, "EXEC SendChatMessage @ChatId = ?, @Content = 'Early', @Attachment = 'reference, https://files.example.org/early.docx'", chat);
      // The early message followed by 52 fillers makes 53 messages. AttachmentId 0 must still find
      // the early attachment, so the lookup has to page past the first 50 messages.
      for (int i = 0; i < 52; i++) {
        exec(conn, "EXEC SendChatMessage @ChatId = ?, @Content = 'Filler'", chat);
      }
      rs = exec(conn, "EXEC GetAttachmentContentUrl @ChatId = ?, @AttachmentId = '0'", chat);
      assertEquals("https://files.example.org/early.docx", rs.getString("ContentUrl"));
      exec(conn, "EXEC DeleteChat @chatId = ?", chat);
    }
  }

  @Test
  void userActivityReportComesAsText() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // With Encoding NONE the CSV report comes back as text. It must be a header line plus seven
      // more lines, eight lines in all.
      String csv = exec(conn, "EXEC GetUserActivityCount @Duration = ?, @Encoding = 'NONE'", "D7").getString("FileData");
      assertTrue(csv.startsWith("Report Refresh Date,Report Date,"), csv);
      assertEquals(8, csv.split("\n").length);
    }
  }
}
