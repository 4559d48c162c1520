package ObroVia;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * Base of the driver: registers it with DriverManager and checks the names of connection
 * properties.
 */
public abstract class BaseDriver {

  private static boolean registered;

  /**
   * The first driver made, usually by DriverManager's service loader, is the one registered.
   */
  protected BaseDriver() throws SQLException {
    synchronized (BaseDriver.class) {
      if (!registered) {
        registered = true;
        DriverManager.registerDriver((Driver) this);
      }
    }
  }

  /**
   * Refuses a property name that is not in the set of valid names.
   */
  protected void registerProperty(HashSet validNames, String normalizedKey) throws SQLException {
    if (!validNames.contains(normalizedKey)) {
      throw new SQLException("The connection property '" + normalizedKey + "' is not recognized. Use the novalidation: prefix to accept it.");
    }
  }
}
