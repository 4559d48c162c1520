package ObroVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * The normalized connection properties of one connection, looked up without regard to case.
 */
public class ConnectionConfig {

  private final Map<String, Object> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public ConnectionConfig(Map props) {
    properties.putAll(props);
  }

  /**
   * The value of a property as text, or null when it is not set.
   */
  public String get(String name) {
    Object value = properties.get(name);
    return value == null ? null : value.toString();
  }
}
