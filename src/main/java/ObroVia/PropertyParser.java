package ObroVia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Reads connection strings of the form Key=Value;Other='quoted; value'.
 */
public class PropertyParser {

  /**
   * Splits a connection string into its entries. Keys keep their case; a value in single or double
   * quotes may hold ';' and '=', and a doubled quote stands for one.
   */
  public static Hashtable parse(String text) throws Exception {
    Hashtable<String, String> result = new Hashtable<>();
    int i = 0;
    int n = text.length();
    while (i < n) {
      int eq = text.indexOf('=', i);
      int semi = text.indexOf(';', i);
      if (eq < 0 || (semi >= 0 && semi < eq)) {
        if (text.substring(i, semi < 0 ? n : semi).trim().isEmpty()) {
          i = semi < 0 ? n : semi + 1;
          continue;
        }
        throw new Exception("Invalid connection string: '" + text.substring(i, semi < 0 ? n : semi).trim() + "' has no value.");
      }
      String key = text.substring(i, eq).trim();
      i = eq + 1;
      while (i < n && text.charAt(i) == ' ') {
        i++;
      }
      StringBuilder value = new StringBuilder();
      if (i < n && (text.charAt(i) == '\'' || text.charAt(i) == '"')) {
        char quote = text.charAt(i++);
        while (true) {
          if (i >= n) {
            throw new Exception("Invalid connection string: the value of '" + key + "' has no closing quote.");
          }
          char c = text.charAt(i++);
          if (c == quote) {
            if (i < n && text.charAt(i) == quote) {
              i++;
            } else {
              break;
            }
          }
          value.append(c);
        }
        int end = text.indexOf(';', i);
        i = end < 0 ? n : end + 1;
      } else {
        int end = text.indexOf(';', i);
        value.append(text, i, end < 0 ? n : end);
        i = end < 0 ? n : end + 1;
      }
      result.put(key, value.toString());
    }
    return result;
  }

  /**
   * The columns of the tables whose entity, or name, is the given one.
   */
  public static DataField[] parse(DataSource repository, String entityName) throws RequestException {
    ConnectionConfig connection = (ConnectionConfig) repository;
    List<DataField> fields = new ArrayList<>();
    for (TableMetadata table : connection.getTables(null, null, null, false)) {
      if (entityName.equalsIgnoreCase(table.getAttribute("entity")) || entityName.equalsIgnoreCase(table.getName())) {
        for (Map<String, String> column : connection.getColumns(table.getName())) {
          fields.add(new DataField(column));
        }
      }
    }
    return fields.toArray(new DataField[0]);
  }

  /**
   * Whether a listing request has the connection it lists for.
   */
  public static boolean isApplicable(RequestData data) {
    return data.getAttribute("connection") != null;
  }
}
