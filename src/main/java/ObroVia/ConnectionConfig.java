package ObroVia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The normalized connection properties of one connection, looked up without regard to case, and
 * the catalogue of its tables and columns, loaded on first use.
 */
public class ConnectionConfig implements DataSource {

  private final Map<String, Object> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private List<TableMetadata> tables;
  private List<Map<String, String>> columns;
  private final Map<Integer, String> state = new TreeMap<>();

  public ConnectionConfig(Map props) {
    properties.putAll(props);
  }

  @Override
  public String getProperty(String name) {
    Object value = properties.get(name);
    return value == null ? null : value.toString();
  }

  /**
   * Records a value of the connection's state by its slot, such as the procedure being run (16).
   */
  public void setProperty(int slot, String value) {
    state.put(slot, value);
  }

  /**
   * The log that the Logfile and Verbosity properties describe.
   */
  public Logger getLogger() {
    return new Logger(this);
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  /** The name of the one catalog and schema. */
  public static final String NAME = "MSTeams";

  public String getSchemaName() {
    return NAME;
  }

  public String getCatalogName() {
    return NAME;
  }

  /**
   * The tables and views, as the listing operations give them, restricted to the names of the
   * Tables and Views properties when these are set. A null name matches every table.
   */
  public synchronized List<TableMetadata> getTables(String catalog, String schema, String tableName, boolean refresh) throws RequestException {
    if (tables == null || refresh) {
      List<TableMetadata> all = new ArrayList<>();
      for (Map<String, String> row : ScriptRunner.run(this, "sys_tables.rsd", new TreeMap<>())) {
        TableMetadata table = new TableMetadata(row);
        String allowed = getProperty(ConfigUtils.equalsIgnoreCase(table.getType(), "VIEW") ? "views" : "tables");
        if (ConfigUtils.isEmpty(allowed) || Arrays.stream(allowed.split(",")).anyMatch(n -> n.trim().equalsIgnoreCase(table.getName()))) {
          all.add(table);
        }
      }
      tables = all;
    }
    List<TableMetadata> result = new ArrayList<>();
    for (TableMetadata table : tables) {
      if (tableName == null || table.getName().equalsIgnoreCase(tableName)) {
        result.add(table);
      }
    }
    return result;
  }

  /**
   * The column rows of the listing operation for one table, or for every table when the name is
   * null.
   */
  public synchronized List<Map<String, String>> getColumns(String tableName) throws RequestException {
    if (columns == null) {
      columns = ScriptRunner.run(this, "sys_tablecolumns.rsd", new TreeMap<>());
    }
    List<Map<String, String>> result = new ArrayList<>();
    for (Map<String, String> column : columns) {
      if (tableName == null || tableName.equalsIgnoreCase(column.get("TableName"))) {
        result.add(column);
      }
    }
    return result;
  }

  /**
   * Whether getColumns and SELECT * list a column: every column but a pseudo column, which only
   * where the PseudoColumns property names it ('Table=Column;Table=Column').
   */
  public boolean isListed(Map<String, String> column) {
    if (!ConfigUtils.toBoolean(column.get("IsPseudoColumn"), false)) {
      return true;
    }
    for (String pair : ConfigUtils.split(ConfigUtils.valueOrDefault(getProperty("pseudocolumns"), ""), ";")) {
      String[] parts = ConfigUtils.split(pair, "=");
      if (parts.length == 2 && parts[0].equalsIgnoreCase(column.get("TableName")) && parts[1].equalsIgnoreCase(column.get("columnname"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Forgets the catalogue, so that the next call reads it again.
   */
  public synchronized void clearCache() {
    tables = null;
    columns = null;
  }

  /**
   * Checks that the connection names an authentication scheme the driver knows.
   */
  public void validate() throws RequestException {
    String scheme = ConfigUtils.valueOrDefault(getProperty("authscheme"), "AzureAD");
    if (!ConfigUtils.contains(new String[] { "AzureAD", "AzureMSI", "AzureServicePrincipal", "AzureServicePrincipalCert" }, scheme, true)) {
      throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The AuthScheme {0} is not supported.", new Object[]{scheme}).build());
    }
  }
}
