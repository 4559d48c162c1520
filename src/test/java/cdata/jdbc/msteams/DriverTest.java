/*
 * Checks the driver's JDBC entry points through DriverManager. Property info reports values taken
 * from the URL or from the Properties argument. An unknown connection property is refused unless
 * the URL has the novalidation: prefix. connect returns null for a URL that belongs to another
 * driver.
 */
package cdata.jdbc.msteams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DriverTest {

  static final String URL = "jdbc:msteams:AuthScheme=AzureAD;InitiateOAuth=OFF;OAuthAccessToken=x";

  @Test
  void propertyInfoReportsTheValueGivenInTheUrl() throws SQLException {
    Driver driver = DriverManager.getDriver(URL);
    DriverPropertyInfo authScheme = Arrays.stream(driver.getPropertyInfo("jdbc:msteams:AuthScheme=AzureMSI", null))
        .filter(p -> p.name.equals("AuthScheme")).findFirst().get();
    assertEquals("AzureMSI", authScheme.value);
    Properties info = new Properties();
    info.setProperty("AuthScheme", "AzureServicePrincipal");
    // Only index 0 is read, so this check depends on AuthScheme staying first in the property
    // list. The value comes from info because this URL carries none.
    assertEquals("AzureServicePrincipal", driver.getPropertyInfo("jdbc:msteams:", info)[0].value);
  }

  @Test
  void unknownPropertyIsRefusedUnlessValidationIsOff() throws SQLException {
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL + ";Colour=blue"));
    // The message is searched for the lowercase name colour, although the URL wrote Colour.
    assertTrue(e.getMessage().contains("colour"), e.getMessage());
    // Cuts the jdbc:msteams: prefix off URL and puts novalidation: in front of the rest. The same
    // properties plus Colour=blue are then sent under the prefix that turns the check off.
    try (Connection conn = DriverManager.getConnection("jdbc:msteams:novalidation:" + URL.substring("jdbc:msteams:".length()) + ";Colour=blue")) {
      assertFalse(conn.isClosed());
    }
  }

  @Test
  void urlOfAnotherDriverGivesNull() throws SQLException {
    assertNull(DriverManager.getDriver(URL).connect("jdbc:otherdb://localhost/x", new Properties()));
  }
}
