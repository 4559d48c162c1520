package ObroVia;

/**
 * Where connection properties are read from.
 */
public interface DataSource {
  /**
   * The value of a property as text, or null when it is not set.
   */
  String getProperty(String name);
}
