package ObroVia;

import java.text.Normalizer;
import java.util.List;
import java.util.Map;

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
  public static boolean stringsEqual(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * Text in Unicode normal form: composed when compose is true, decomposed otherwise.
   */
  public static String normalize(String s, boolean compose) {
    return Normalizer.normalize(s, compose ? Normalizer.Form.NFC : Normalizer.Form.NFD);
  }

  public static String valueOrDefault(String s, String def) {
    return isEmpty(s) ? def : s;
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static boolean contains(String[] values, String value, boolean ignoreCase) {
    for (String v : values) {
      if (ignoreCase ? v.equalsIgnoreCase(value) : v.equals(value)) {
        return true;
      }
    }
    return false;
  }

  public static boolean listContains(List<String> values, String value) {
    return values.contains(value);
  }

  public static String toUpperCase(String s) {
    return s == null ? null : s.toUpperCase();
  }

  public static boolean toBoolean(String s, boolean def) {
    return isEmpty(s) ? def : s.trim().equalsIgnoreCase("true");
  }

  /**
   * Copies the entries of source into the options, replacing ones already there only when
   * overwrite is true.
   */
  public static void copyOptions(Map<String, String> source, RequestOptions target, boolean overwrite) {
    for (Map.Entry<String, String> entry : source.entrySet()) {
      if (overwrite || target.get(entry.getKey()) == null) {
        target.set(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Whether the text holds the part, with case ignored when ignoreCase is true.
   */
  public static boolean contains(String text, String part, boolean ignoreCase) {
    return text != null && (ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part));
  }

  public static String urlEncode(String s) {
    return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
  }

  /**
   * The number in the text, or the default when it is empty or not a number.
   */
  public static int toInt(String s, int def) {
    try {
      return isEmpty(s) ? def : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * The parts of the text between the separators, each trimmed.
   */
  public static String[] split(String s, String separator) {
    String[] parts = s.split(java.util.regex.Pattern.quote(separator));
    for (int i = 0; i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  /**
   * Waits the given milliseconds on the lock.
   */
  public static void pause(Object lock, long millis) {
    synchronized (lock) {
      try {
        lock.wait(millis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public static boolean startsWith(String s, String prefix) {
    return s != null && s.startsWith(prefix);
  }

  /**
   * A message from a pattern with {0}-style places.
   */
  public static String format(String pattern, Object[] args) {
    return java.text.MessageFormat.format(pattern.replace("'", "''"), args);
  }

  public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
    return s != null && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
  }

  /**
   * The value; an error with the message when it is empty.
   */
  public static String requireValue(String value, String message) throws RequestException {
    if (isEmpty(value)) {
      throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage(message).build());
    }
    return value;
  }

  /**
   * The name with characters other than letters, digits and '_' made '_'.
   */
  public static String escapeName(String name) {
    return name.replaceAll("[^A-Za-z0-9_]", "_");
  }

  public static String getMessage(Exception e) {
    return e.getMessage() == null ? e.toString() : e.getMessage();
  }
}
