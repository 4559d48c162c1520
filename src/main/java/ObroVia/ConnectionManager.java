package ObroVia;

import java.util.Hashtable;

/**
 * Builds the configuration of each new connection.
 */
public class ConnectionManager {

  private static final ConnectionManager instance = new ConnectionManager();

  public static ConnectionManager getInstance() {
    return instance;
  }

  /**
   * A configuration saved under a name. The driver keeps none, so every source is read as a
   * connection string.
   */
  public Object findConfig(String source) {
    return null;
  }

  public Object loadConfig(String kind, String source, Hashtable props, Hashtable persistedOauthProps) throws Exception {
    return new ConnectionConfig(props);
  }
}
