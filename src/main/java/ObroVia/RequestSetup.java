package ObroVia;

import java.util.Map;

/**
 * Fills the options of a request from the connection: its properties where the options have none,
 * and the service defaults.
 */
public class RequestSetup {

  public static void apply(RequestData data, RequestOptions options, ConnectionConfig connection) throws RequestException {
    for (Map.Entry<String, Object> property : connection.getProperties().entrySet()) {
      if (options.get(property.getKey()) == null && property.getValue() != null) {
        options.set(property.getKey(), property.getValue().toString());
      }
    }
    GraphConnector.applyDefaults(options, connection);
  }
}
