package ObroVia;

import java.text.Normalizer;

/**
 * Small helpers for settings and text.
 */
public class ConfigUtils {

  /**
   * A JVM setting (system property), or the default when it is not set.
   */
  public static String getSetting(String key, String def) {
    return System.getProperty(key, def);
  }

  /**
   * Whether a property key is the named property, ignoring case.
   */
  public static boolean matches(String name, String key) {
    return name.equalsIgnoreCase(key);
  }

  /**
   * Equality that holds for two nulls.
   */
  public static boolean m(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean parseBoolean(String s, boolean def) {
    if (isEmpty(s)) {
      return def;
    }
    return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
  }

  /**
   * Text in Unicode normal form: composed when compose is true, decomposed otherwise.
   */
  public static String normalize(String s, boolean compose) {
    return Normalizer.normalize(s, compose ? Normalizer.Form.NFC : Normalizer.Form.NFD);
  }
}
