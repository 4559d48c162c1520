/*
 * Exercises INSERT, UPDATE and DELETE through the driver and reads each change back, usually with
 * SELECT through SelectTest.strings. For the meeting it reads the service's JSON directly. update
 * and strings both go through StandIn.run with bound parameters. Some tests make a channel in the
 * shared team SALES with insertChannel and delete it again. Others check that partial updates keep
 * untouched fields, that member and owner lists are bound as JSON text, how timestamps are sent,
 * and the exact error text of refused writes.
 */
package cdata.jdbc.msteams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class ModifyTest {

  static final String SALES = SelectTest.SALES;

  /**
   * Returns the update count of the statement that StandIn.run gives back, then closes that
   * statement. Callers compare the count with 1 for one changed row.
   */
  static int update(Connection conn, String sql, Object... params) throws SQLException {
    try (PreparedStatement ps = StandIn.run(conn, sql, params)) {
      return ps.getUpdateCount();
    }
  }

  /**
   * The plain INSERT is not asked for generated keys, so the new channel's Id is looked up by
   * TeamId and DisplayName. The name must be unique within SALES, or the size check of one fails.
   */
  static String insertChannel(Connection conn, String name) throws SQLException {
    assertEquals(1, update(conn, "INSERT INTO Channels (TeamId, DisplayName, Description) VALUES (?, ?, 'for a test')", SALES, name));
    List<String> ids = SelectTest.strings(conn, "SELECT Id FROM Channels WHERE TeamId = ? AND DisplayName = ?", SALES, name);
    assertEquals(1, ids.size());
    return ids.get(0);
  }

  @Test
  void insertedRowsAreRead() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      String id = insertChannel(conn, "Launch");
      assertEquals(List.of("for a test"), SelectTest.strings(conn, "SELECT Description FROM Channels WHERE TeamId = ? AND Id = ?", SALES, id));
      // Uses prepareStatement directly so that getGeneratedKeys can return the new row's Id, which
      // is read as column 1.
      try (PreparedStatement ps = conn.prepareStatement("INSERT INTO TimeOffReasons (TeamId, DisplayName, IconType) VALUES (?, 'Jury duty', 'none')")) {
        ps.setString(1, SALES);
        assertEquals(1, ps.executeUpdate());
        ResultSet keys = ps.getGeneratedKeys();
        assertTrue(keys.next());
        assertEquals(List.of("Jury duty"), SelectTest.strings(conn, "SELECT DisplayName FROM TimeOffReasons WHERE TeamId = ? AND Id = ?", SALES, keys.getString(1)));
      }
      // A tab names its app by a bind to it.
      assertEquals(1, update(conn, "INSERT INTO TeamTabs (TeamId, ChannelId, DisplayName, AppId) VALUES (?, ?, 'Board', 'a9900000-0000-4000-8000-000000000c01')", SALES, id));
      assertEquals(List.of("Board"), SelectTest.strings(conn, "SELECT DisplayName FROM TeamTabs WHERE TeamId = ? AND ChannelId = ?", SALES, id));
      // Removes the test channel so it does not stay in SALES after the test.
      update(conn, "DELETE FROM Channels WHERE TeamId = ? AND Id = ?", SALES, id);
    }
  }

  @Test
  void updatedRowsAreRead() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      String id = insertChannel(conn, "Old name");
      assertEquals(1, update(conn, "UPDATE Channels SET DisplayName = ? WHERE TeamId = ? AND Id = ?", "New name", SALES, id));
      // A WHERE part beyond the key is not dropped: the statement changes nothing.
      assertThrows(SQLException.class, () -> update(conn, "UPDATE Channels SET DisplayName = 'x' WHERE TeamId = ? AND Id = ? AND DisplayName = 'NoSuchName'", SALES, id));
      // The refused update must have left the name set by the first update unchanged.
      assertEquals(List.of("New name"), SelectTest.strings(conn, "SELECT DisplayName FROM Channels WHERE TeamId = ? AND Id = ?", SALES, id));
      update(conn, "DELETE FROM Channels WHERE TeamId = ? AND Id = ?", SALES, id);
      // A schedule table is read back and sent whole (PUT).
      assertEquals(1, update(conn, "UPDATE Shifts SET SharedShift_Notes = ? WHERE TeamId = ? AND Id = 'SHFT_001'", "Bring keys", SALES));
      assertEquals(List.of("Bring keys"), SelectTest.strings(conn, "SELECT SharedShift_Notes FROM Shifts WHERE TeamId = ? AND Id = 'SHFT_001'", SALES));
      // So is a scheduling group, which keeps its members.
      String stock = "SELECT UserIds FROM SchedulingGroups WHERE TeamId = ? AND Id = 'TAG_stock'";
      List<String> members = SelectTest.strings(conn, stock, SALES);
      assertEquals(1, update(conn, "UPDATE SchedulingGroups SET DisplayName = ? WHERE TeamId = ? AND Id = 'TAG_stock'", "Stockroom", SALES));
      // The members read before and after the rename must match, so sending the group whole has to
      // carry its UserIds over.
      assertEquals(members, SelectTest.strings(conn, stock, SALES));
    }
  }

  @Test
  void deletedRowsAreGone() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      String id = insertChannel(conn, "Short lived");
      assertEquals(1, update(conn, "DELETE FROM Channels WHERE TeamId = ? AND Id = ?", SALES, id));
      assertTrue(SelectTest.strings(conn, "SELECT Id FROM Channels WHERE TeamId = ? AND Id = ?", SALES, id).isEmpty());
    }
  }

  @Test
  void groupMembersAreAddedAndRemoved() throws Exception {
    String dan = "da400000-0000-4000-8000-000000000004";
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      String members = "SELECT MemberId FROM GroupMembers WHERE GroupId = ?";
      // SALES is used here as a GroupId. The DELETE afterwards takes dan out again so the group
      // ends as it started.
      assertEquals(1, update(conn, "INSERT INTO GroupMembers (GroupId, MemberId) VALUES (?, ?)", SALES, dan));
      assertTrue(SelectTest.strings(conn, members, SALES).contains(dan));
      assertEquals(1, update(conn, "DELETE FROM GroupMembers WHERE GroupId = ? AND MemberId = ?", SALES, dan));
      assertTrue(!SelectTest.strings(conn, members, SALES).contains(dan));
    }
  }

  @Test
  void aGroupIsMadeWithItsMembersAndOwners() throws Exception {
    String bob = ProcedureTest.BOB, carol = "ca401000-0000-4000-8000-000000000003", dan = "da400000-0000-4000-8000-000000000004";
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // Members is bound as a JSON array text holding two Ids, while Owners gets one bare Id
      // string.
      ResultSet keys = StandIn.run(conn, "INSERT INTO Groups (DisplayName, MailNickname, MailEnabled, SecurityEnabled, Members, Owners) VALUES ('Bound', 'bound', false, true, ?, ?)",
          "[\"" + bob + "\", \"" + carol + "\"]", dan).getGeneratedKeys();
      assertTrue(keys.next());
      String id = keys.getString("Id");
      // Members are expected in the same order as in the array.
      assertEquals(List.of(bob, carol), SelectTest.strings(conn, "SELECT MemberId FROM GroupMembers WHERE GroupId = ?", id));
      assertEquals(1, update(conn, "UPDATE Groups SET Owners = ? WHERE Id = ?", "[\"" + bob + "\"]", id));
      // After Owners is set to bob alone, dan is still listed first and bob after him, so the
      // update adds owners rather than replacing the list.
      assertEquals(List.of(dan, bob), SelectTest.strings(conn, "SELECT OwnerId FROM GroupOwners WHERE GroupId = ?", id));
    }
  }

  @Test
  void aMeetingIsPostedWithoutItsPathKeyAndAtTheInstantGiven() throws Exception {
    String alice = "a11ce000-0000-4000-8000-000000000001";
    TimeZone zone = TimeZone.getDefault();
    // Moves the default zone off UTC, so the check below shows that the posted start is the
    // Timestamp's instant and not its local wall time. The finally block restores the zone for
    // later tests.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      Timestamp start = Timestamp.from(Instant.parse("2026-12-21T15:00:00Z"));
      assertEquals(1, update(conn, "INSERT INTO OnlineMeetings (UserId, Subject, StartDateTime) VALUES (?, 'At three', ?)", alice, start));
      // Reads the meetings from the service under the user's path, because the check is on what
      // was posted.
      JsonNode meetings = ProcedureTest.json("users/" + alice + "/onlineMeetings");
      assertTrue(meetings.findValuesAsText("startDateTime").contains("2026-12-21T15:00:00Z"), meetings.toString());
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  void anUpdateOfOneSettingKeepsTheOthers() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      assertEquals(1, update(conn, "UPDATE Teams SET MessagingSettings_AllowUserEditMessages = false WHERE Id = ?", SALES));
      // Reads another flag from the same MessagingSettings group to check that writing one setting
      // left it unchanged.
      assertEquals(List.of("false"), SelectTest.strings(conn, "SELECT MessagingSettings_AllowUserDeleteMessages FROM Teams WHERE Id = ?", SALES));
    }
  }

  @Test
  void writesThatCannotBeDoneAreRefused() throws Exception {
    try (Connection conn = DriverManager.getConnection(StandIn.url(""))) {
      // The exact messages are compared here. Four writes are refused: an UPDATE missing a key
      // column, an INSERT missing a required column, a table without UPDATE, and any write on a
      // Readonly=true connection.
      assertEquals("Columns Id and TeamId are required",
          assertThrows(SQLException.class, () -> update(conn, "UPDATE Channels SET DisplayName = 'x' WHERE Id = 'y'")).getMessage());
      assertEquals("Column ChannelId is required",
          assertThrows(SQLException.class, () -> update(conn, "INSERT INTO TeamTabs (TeamId, DisplayName) VALUES (?, 'x')", SALES)).getMessage());
      assertEquals("The table Users does not support UPDATE.",
          assertThrows(SQLException.class, () -> update(conn, "UPDATE Users SET City = 'x' WHERE Id = 'y'")).getMessage());
    }
    try (Connection conn = DriverManager.getConnection(StandIn.url(";Readonly=true"))) {
      assertTrue(assertThrows(SQLException.class, () -> insertChannel(conn, "Nope")).getMessage().contains("read-only"));
    }
  }
}
