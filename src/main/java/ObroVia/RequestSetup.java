package ObroVia;

import java.util.Map;

/**
 * Fills the options of a request from the connection: its access token (OAuthToken), its
 * properties where the options have none, and the service defaults.
 */
public class RequestSetup {

  public static void apply(RequestData data, RequestOptions options, ConnectionConfig connection) throws RequestException {
    // The sign-in's own requests (marked "signin") need no token.
    if (data == null || data.getAttribute("signin") == null) {
      OAuthToken.apply(connection, null);
    }
    for (Map.Entry<String, Object> property : connection.getProperties().entrySet()) {
      if (options.get(property.getKey()) == null && property.getValue() != null) {
        options.set(property.getKey(), property.getValue().toString());
      }
    }
    GraphConnector.applyDefaults(options, connection);
  }

  /**
   * New options filled as apply does, from the connection of the operation's data.
   */
  public static RequestOptions forRequest(RequestData data) throws RequestException {
    RequestOptions options = new RequestOptions();
    apply(data, options, (ConnectionConfig) data.getAttribute("connection"));
    return options;
  }
}
