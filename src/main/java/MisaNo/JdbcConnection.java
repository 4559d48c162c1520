/*
 * Turns a connector configuration into a JDBC connection: each SQL statement is parsed, bound and
 * sent by type to one of three paths. EXECUTE runs a procedure script, SELECT reads filtered
 * records, and every other type goes through the data script. Each path returns a QueryResult of
 * ResultColumn descriptors and Object[] rows, which the subclass wraps through the abstract
 * factory methods. catalog builds the row arrays for DatabaseMetaData listings from the configured
 * tables, columns and scripts, and uses like to match name patterns. Connection state is kept in
 * fields, and most accessors call checkOpen first, so they fail once close or abort has run.
 */
package MisaNo;

import ObroVia.BinaryExpression;
import ObroVia.Column;
import ObroVia.ColumnList;
import ObroVia.ColumnRef;
import ObroVia.ComparisonExpression;
import ObroVia.ComparisonOperator;
import ObroVia.Expression;
import ObroVia.FunctionCall;
import ObroVia.LiteralValue;
import ObroVia.NotExpression;
import ObroVia.OAuthToken;
import ObroVia.OrderItem;
import ObroVia.PropertyParser;
import ObroVia.RecordFilter;
import ObroVia.RowFilter;
import ObroVia.ConfigUtils;
import ObroVia.ConnectorSchema;
import ObroVia.QueryBuilder;
import ObroVia.QueryType;
import ObroVia.ResourceItem;
import ObroVia.ResourceReader;
import ObroVia.ConnectionConfig;
import ObroVia.DriverConnection;
import ObroVia.RequestException;
import ObroVia.ScriptRunner;
import ObroVia.TableMetadata;
import ObroVia.TypeMapper;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.concurrent.Executor;

/**
 * The connection base: holds the configuration and the connection state, runs statements and
 * answers the catalogue. The product class supplies the statement, result set and metadata
 * objects.
 */
public abstract class JdbcConnection implements Connection, ParameterMetaDataConnection, DriverConnection {

  /**
   * The configuration that every statement path and catalogue listing reads; it is fixed for the
   * connection's life.
   */
  private final ConnectionConfig config;
  /**
   * Set by close and abort and never cleared, so a closed connection stays closed; checkOpen reads
   * it.
   */
  private boolean closed;
  /**
   * Only stored and returned: commit and rollback do nothing, since each statement takes effect
   * when it runs.
   */
  private boolean autoCommit = true;
  /**
   * Starts from the readonly property and can be changed by setReadOnly; modify checks it before
   * each INSERT, UPDATE or DELETE.
   */
  private boolean readOnly;
  /**
   * Only stored and returned by setCatalog and getCatalog; catalogue rows take the catalog and
   * schema names from the configuration instead.
   */
  private String catalog;
  private String schema;
  private SQLWarning warnings;
  /**
   * Client info pairs kept on this connection only; setClientInfo with a Properties object
   * replaces them all.
   */
  private final Properties clientInfo = new Properties();
  /**
   * Null until setUrl is called.
   */
  private String url;

  protected JdbcConnection(ConnectionConfig config) throws SQLException {
    this.config = config;
    // The property is read only here, with false when toBoolean falls back to its default; after
    // construction the field decides.
    this.readOnly = ConfigUtils.toBoolean(config.getProperty("readonly"), false);
    // ConnectOnOpen: signs in now, so a refused sign-in fails the connect.
    if (ConfigUtils.toBoolean(config.getProperty("connectonopen"), false)) {
      try {
        OAuthToken.apply(config, null);
      } catch (RequestException e) {
        // The RequestException becomes an SQLException with the same message and the original as
        // its cause, so a failed sign-in aborts construction.
        throw new SQLException(e.getMessage(), e);
      }
    }
  }

  public ConnectionConfig getConfig() {
    return config;
  }

  /**
   * Runs one SQL statement with its parameter values.
   */
  public QueryResult execute(String sql, List<Object> params, int maxRows) throws SQLException {
    // On a closed connection every statement fails before its SQL is parsed.
    checkOpen();
    try {
      QueryBuilder query = QueryBuilder.parse(sql);
      // Parameters are bound before dispatch, so each path works on the bound statement.
      query.bind(params);
      // EXECUTE goes to procedure and SELECT to select; every other type goes to modify, which
      // tells INSERT and UPDATE apart and treats anything else as DELETE.
      switch (query.getType()) {
        case EXECUTE:
          return procedure(query);
        case SELECT:
          return select(query, maxRows);
        default:
          return modify(query);
      }
    } catch (RequestException | IllegalArgumentException e) {
      // Parse, bind and script errors come back as SQLException with the same message and cause;
      // SQLExceptions thrown by the three paths pass through unchanged.
      throw new SQLException(e.getMessage(), e);
    }
  }

  /**
   * Runs an INSERT, UPDATE or DELETE through the method of the data script that does it and
   * returns the number of rows it changed, with the keys of the rows an INSERT made.
   */
  private QueryResult modify(QueryBuilder query) throws RequestException, SQLException {
    // The read-only check comes before the table lookup, so no script runs for a refused
    // statement.
    if (readOnly) {
      throw new SQLException("The connection is read-only: " + query.getType() + " is not allowed.");
    }
    TableMetadata table = PropertyParser.findTable(config, query.getTarget().getTableName(), true, false);
    // The flag read depends on the type: IsInsertable, IsUpdateable, or IsDeletable for any other
    // type; toBoolean defaults to false, so a table without the flag refuses the change.
    String allowed = table.getProperty(query.getType() == QueryType.INSERT ? "IsInsertable" : query.getType() == QueryType.UPDATE ? "IsUpdateable" : "IsDeletable");
    if (!ConfigUtils.toBoolean(allowed, false)) {
      throw new SQLException("The table " + table.getName() + " does not support " + query.getType() + ".");
    }
    // Case-insensitive maps, so a lookup of table or TABLE finds the same entry.
    Map<String, String> inputs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    inputs.put("Table", query.getTarget().getTableName());
    Map<String, Object> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    attributes.put("query", query);
    // The script method follows the type: INSERT runs POST, UPDATE runs MERGE and anything else
    // runs DELETE, all against sys_data.rsd.
    String method = query.getType() == QueryType.INSERT ? "POST" : query.getType() == QueryType.UPDATE ? "MERGE" : "DELETE";
    int count = 0;
    List<String> keys = new ArrayList<>();
    // Key columns are those whose iskey is true, in the order the configuration lists them; their
    // names later label the generated-key columns.
    for (Map<String, String> column : config.getColumns(table.getName())) {
      if (ConfigUtils.toBoolean(column.get("iskey"), false)) {
        keys.add(column.get("columnname"));
      }
    }
    List<Object[]> made = new ArrayList<>();
    for (Map<String, String> row : ScriptRunner.run(config, "sys_data.rsd", inputs, method, attributes)) {
      // The update count sums @affectedrows over the returned rows, each counting 0 when toInt
      // falls back to its default; rows reporting 1 and 2 give 3.
      count += ConfigUtils.toInt(row.get("@affectedrows"), 0);
      // An INSERT that reads the new row back has its keys on the row.
      if (query.getType() == QueryType.INSERT && !keys.isEmpty() && row.get(keys.get(0)) != null) {
        made.add(keys.stream().map(row::get).toArray());
      }
    }
    // One VARCHAR column per key column, built even when no row was made, so an UPDATE or DELETE
    // still carries the key column list, with no rows.
    ResultColumn[] keyColumns = keys.stream().map(k -> new ResultColumn(k, Types.VARCHAR)).toArray(ResultColumn[]::new);
    return QueryResult.updateCount(count, keyColumns, made);
  }

  /**
   * The rows of a SELECT, with the columns it names (all of the table's for *), at most LIMIT and
   * MaxRows (the statement's, else the connection's) of them. COUNT(*) alone counts the rows.
   */
  private QueryResult select(QueryBuilder query, int maxRows) throws RequestException, SQLException {
    String table = query.getTarget().getTableName();
    List<String> names = new ArrayList<>();
    List<Integer> types = new ArrayList<>();
    List<String> hidden = new ArrayList<>();
    // Tables whose names start with sys_ in any case and that have a .rsd script take their
    // columns from that script's items; every other table takes them from the configuration.
    if (table.toLowerCase().startsWith("sys_") && ConnectorSchema.forMsTeams().hasScript(table + ".rsd")) {
      ResourceReader reader = new ResourceReader(config, config.getProperty("location"));
      for (ResourceItem item : reader.getItems(reader.read(table + ".rsd"))) {
        // Data items always count; input items count unless they are named * or are already in the
        // list.
        if ("data".equals(item.get("info:type")) || ("input".equals(item.get("info:type")) && !"*".equals(item.get("info:name")) && !names.contains(item.get("info:name")))) {
          // Any # in the item name is dropped before it becomes a column name.
          names.add(item.get("info:name").replace("#", ""));
          types.add(TypeMapper.toTypeCode(item.get("info:xs:type")));
        }
      }
    } else {
      // The columns are read under the name findTable returns, not the name as written in the SQL.
      TableMetadata metadata = PropertyParser.findTable(config, table, true, false);
      for (Map<String, String> column : config.getColumns(metadata.getName())) {
        names.add(column.get("columnname"));
        types.add(TypeMapper.toTypeCode(column.get("SystemDataType")));
        // Columns the configuration does not list are left out of SELECT * output, but they can
        // still be named, filtered on and sorted on.
        if (!config.isListed(column)) {
          hidden.add(column.get("columnname"));
        }
      }
    }
    // A null column list is handled as all columns (SELECT *) by every step below.
    ColumnList<Column> selected = query.getTarget().getColumns();
    // COUNT mode needs exactly one select item whose expression is a FunctionCall named COUNT in
    // any case; COUNT alongside other columns is refused by the loop below.
    boolean count = selected != null && selected.size() == 1 && selected.get(0).getExpression() instanceof FunctionCall
        && ((FunctionCall) selected.get(0).getExpression()).getName().equalsIgnoreCase("COUNT");
    List<String> used = new ArrayList<>();
    // The loop is skipped for COUNT, so the counted argument is not checked against the table's
    // columns.
    for (int i = 0; selected != null && !count && i < selected.size(); i++) {
      // Calls and any other non-column expressions, such as literals or arithmetic, raise
      // SQLException here.
      if (!(selected.get(i).getExpression() instanceof ColumnRef) || selected.get(i).getExpression() instanceof FunctionCall) {
        throw new SQLException("Only columns can be selected: " + selected.get(i) + ".");
      }
      used.add(((ColumnRef) selected.get(i).getExpression()).getName());
    }
    // Columns read by the target's expression are checked together with the selected ones.
    columnNames(query.getTarget().getExpression(), used);
    ColumnList<OrderItem> orderBy = query.getOrderBy();
    for (int i = 0; i < orderBy.size(); i++) {
      // Only a literal whose value is a Long counts as a position; other literals stay as they
      // are.
      Object position = orderBy.get(i).getExpression() instanceof LiteralValue ? ((LiteralValue) orderBy.get(i).getExpression()).getValue().getObject() : null;
      // A number in ORDER BY names the column at that place in the select list.
      if (position instanceof Long) {
        int n = ((Long) position).intValue();
        // The range is the size of the select list, or for SELECT * the size of the full column
        // list with hidden columns included. For SELECT a, b, ORDER BY 3 throws and ORDER BY 2
        // sorts on b.
        if (n < 1 || n > (selected == null ? names.size() : selected.size())) {
          throw new SQLException("ORDER BY " + n + " is not a column of the select list.");
        }
        // The positional item is replaced in place and keeps its direction; the name check below
        // reads the replacement.
        orderBy.set(i, new OrderItem(selected == null ? new ColumnRef(names.get(n - 1)) : selected.get(n - 1).getExpression(), orderBy.get(i).getDirection()));
      }
    }
    // Order columns are gathered after the rewrite, so a position is checked as the column it
    // names.
    for (OrderItem item : orderBy) {
      columnNames(item.getExpression(), used);
    }
    // Any unknown column in the select list, the filter or ORDER BY fails here, before rows are
    // fetched; the match ignores case.
    for (String name : used) {
      if (names.stream().noneMatch(name::equalsIgnoreCase)) {
        throw new SQLException("The column " + name + " does not exist in table " + table + ".");
      }
    }
    List<Map<String, String>> rows = RecordFilter.select(config, query);
    if (count) {
      List<Object[]> one = new ArrayList<>();
      // COUNT(column) counts the rows where it is not null.
      ColumnList<Expression> arguments = ((FunctionCall) selected.get(0).getExpression()).getArguments();
      // COUNT with no arguments counts like COUNT(*).
      Expression counted = arguments.isEmpty() ? new ColumnRef("*") : arguments.get(0);
      // A * argument counts every row; otherwise a row counts when the IS NOT NULL test passes on
      // its columns, so COUNT(x) over 5 rows with x null in 2 gives 3. LIMIT and MaxRows do not
      // apply to this single-row result.
      one.add(new Object[] { (int) rows.stream().filter(row -> counted.toString().equals("*")
          || RowFilter.matches(new ComparisonExpression(counted, ComparisonOperator.IS_NOT_NULL, null), RowFilter.columnsOf(row))).count() });
      // The column is labelled with the select item's name and typed INTEGER.
      return new QueryResult(new ResultColumn[] { new ResultColumn(selected.get(0).getName(), Types.INTEGER) }, one);
    }
    List<String> output = new ArrayList<>();
    List<Integer> outputTypes = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    // For SELECT * the loop walks all table columns and skips hidden ones; otherwise it walks the
    // select list, hidden columns included.
    for (int i = 0; i < (selected == null ? names.size() : selected.size()); i++) {
      String name = selected == null ? names.get(i) : ((ColumnRef) selected.get(i).getExpression()).getName();
      if (selected == null && hidden.contains(name)) {
        continue;
      }
      // The match ignores case and never gives -1 here, since every selected name passed the
      // existence check. The table's spelling fetches the row value, while the label keeps the
      // select item's name.
      int index = names.stream().map(String::toLowerCase).collect(Collectors.toList()).indexOf(name.toLowerCase());
      output.add(names.get(index));
      outputTypes.add(types.get(index));
      labels.add(selected == null ? names.get(index) : selected.get(i).getName());
    }
    List<Object[]> values = new ArrayList<>();
    for (Map<String, String> row : rows) {
      Object[] value = new Object[output.size()];
      for (int i = 0; i < value.length; i++) {
        // A row without that key gives null for the column.
        value[i] = row.get(output.get(i));
      }
      values.add(value);
    }
    // A negative LIMIT means no LIMIT.
    int limit = query.getLimit() < 0 ? Integer.MAX_VALUE : query.getLimit();
    int configured = ConfigUtils.toInt(config.getProperty("maxrows"), -1);
    // The statement's maxRows wins when it is positive, else the maxrows property when positive,
    // else there is no bound; the smaller of that and LIMIT applies. With LIMIT 50, maxRows 0 and
    // maxrows 20 the bound is 20.
    int bound = Math.min(limit, maxRows > 0 ? maxRows : configured > 0 ? configured : Integer.MAX_VALUE);
    List<Object[]> bounded = RecordFilter.limit(values, bound);
    ResultColumn[] fields = new ResultColumn[output.size()];
    for (int i = 0; i < fields.length; i++) {
      fields[i] = new ResultColumn(labels.get(i), outputTypes.get(i));
      // Each output column records the table name as written in the statement.
      fields[i].table = table;
    }
    return new QueryResult(fields, bounded);
  }

  /**
   * Adds the names of the columns an expression reads.
   */
  private static void columnNames(Expression expression, List<String> names) {
    // A FunctionCall is excluded even when it passes the ColumnRef test, and its arguments are not
    // walked, so call arguments add no names.
    if (expression instanceof ColumnRef && !(expression instanceof FunctionCall)) {
      names.add(((ColumnRef) expression).getName());
    } else if (expression instanceof BinaryExpression) {
      columnNames(((BinaryExpression) expression).getLeft(), names);
      columnNames(((BinaryExpression) expression).getRight(), names);
    } else if (expression instanceof NotExpression) {
      columnNames(((NotExpression) expression).getOperand(), names);
    } else if (expression instanceof ComparisonExpression) {
      columnNames(((ComparisonExpression) expression).getLeft(), names);
      columnNames(((ComparisonExpression) expression).getRight(), names);
    }
  }

  /**
   * Runs the procedure script of that name with the statement's inputs. The result has the
   * script's declared outputs as columns, then any other column its rows hold.
   */
  private QueryResult procedure(QueryBuilder query) throws RequestException, SQLException {
    String name = query.getTarget().getTableName();
    // An unknown procedure fails before any script runs.
    if (!ConnectorSchema.forMsTeams().hasScript(name + ".rsb")) {
      throw new SQLException("The procedure " + name + " does not exist.");
    }
    Map<String, String> inputs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // Each column of the statement becomes an input, its value taken as a string; with no column
    // list the script runs with no inputs, and a repeated name keeps its last value because keys
    // ignore case.
    if (query.getTarget().getColumns() != null) {
      for (Column column : query.getTarget().getColumns()) {
        inputs.put(column.getName(), column.getValue().asString(null));
      }
    }
    List<Map<String, String>> rows = ScriptRunner.run(config, name + ".rsb", inputs);
    ResourceReader reader = new ResourceReader(config, config.getProperty("location"));
    Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    List<String> columns = new ArrayList<>();
    // Declared outputs come first, in script order, skipping * and any name already seen in any
    // case.
    for (ResourceItem item : reader.getItems(reader.read(name + ".rsb"))) {
      if ("output".equals(item.get("info:type")) && !"*".equals(item.get("info:name")) && names.add(item.get("info:name"))) {
        columns.add(item.get("info:name"));
      }
    }
    // Keys found in the returned rows and not yet seen are then appended in first-seen order:
    // declared outputs Id and Name, with rows holding Name and Extra, give Id, Name, Extra.
    for (Map<String, String> row : rows) {
      for (String key : row.keySet()) {
        if (names.add(key)) {
          columns.add(key);
        }
      }
    }
    ResultColumn[] fields = new ResultColumn[columns.size()];
    for (int i = 0; i < fields.length; i++) {
      // Every procedure column is VARCHAR, whatever the script declares.
      fields[i] = new ResultColumn(columns.get(i), Types.VARCHAR);
    }
    List<Object[]> values = new ArrayList<>();
    for (Map<String, String> row : rows) {
      Object[] value = new Object[fields.length];
      for (int i = 0; i < fields.length; i++) {
        // Values are looked up by the column name as collected; a row that lacks it gives null.
        value[i] = row.get(columns.get(i));
      }
      values.add(value);
    }
    return new QueryResult(fields, values).procedure();
  }

  /**
   * Rows of the catalogue listings, in the column order of the matching DatabaseMetaData call.
   */
  public List<Object[]> catalog(String kind, String... args) throws SQLException {
    checkOpen();
    List<Object[]> rows = new ArrayList<>();
    try {
      // These names come from the configuration, not from setCatalog or setSchema.
      String catalogName = config.getCatalogName();
      String schemaName = config.getSchemaName();
      switch (kind) {
        case "tables":
          for (TableMetadata table : config.getTables(null, null, null, false)) {
            // args[0] is a name pattern and args[1] a comma-separated type list compared in upper
            // case, where null means all types; the parts are not trimmed, so "TABLE, VIEW"
            // matches only TABLE.
            if (like(args[0], table.getName()) && (args[1] == null || Arrays.asList(args[1].toUpperCase().split(",")).contains(table.getType().toUpperCase()))) {
              // Ten values in getTables column order, the last five always null.
              rows.add(new Object[] { catalogName, schemaName, table.getName(), table.getType(), table.getProperty("description"), null, null, null, null, null });
            }
          }
          break;
        case "columns":
          for (TableMetadata table : config.getTables(null, null, null, false)) {
            // args[0] is the table pattern and args[1] the column pattern.
            if (!like(args[0], table.getName())) {
              continue;
            }
            int position = 0;
            for (Map<String, String> column : config.getColumns(table.getName())) {
              if (!config.isListed(column)) {
                continue;
              }
              // The position counts listed columns before the name filter, so it stays the
              // column's place in the table: with listed columns A, B and C and pattern C, C gets
              // 3.
              position++;
              String name = column.get("columnname");
              if (!like(args[1], name)) {
                continue;
              }
              int type = TypeMapper.toTypeCode(column.get("SystemDataType"));
              // Key columns are reported as not nullable, in both NULLABLE and IS_NULLABLE.
              boolean key = ConfigUtils.toBoolean(column.get("iskey"), false);
              // The precision fills both COLUMN_SIZE and CHAR_OCTET_LENGTH; the radix is 10 and
              // DECIMAL_DIGITS is null.
              rows.add(new Object[] { catalogName, schemaName, table.getName(), name, type, SqlTypeInfo.DEFAULT.typeName(type), SqlTypeInfo.DEFAULT.precision(type), null,
                  null, 10, key ? DatabaseMetaData.columnNoNulls : DatabaseMetaData.columnNullable, column.get("Description"), null, null, null,
                  SqlTypeInfo.DEFAULT.precision(type), position, key ? "NO" : "YES", null, null, null, null, "NO", "NO" });
            }
          }
          break;
        case "primarykeys":
          Map<String, String> inputs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
          // args[0] goes to the sys_indexes.rsd script as TableName; the table name in each row
          // comes from the script's output.
          inputs.put("TableName", args[0]);
          int sequence = 0;
          for (Map<String, String> index : ScriptRunner.run(config, "sys_indexes.rsd", inputs)) {
            // KEY_SEQ counts every returned row from 1, whatever table that row names.
            rows.add(new Object[] { catalogName, schemaName, index.get("TableName"), index.get("ColumnName"), ++sequence, index.get("IndexName") });
          }
          break;
        case "foreignkeys":
          // args[1] is the table whose columns are read; args[0], when not null, filters the
          // referenced table by exact name, ignoring case.
          for (Map<String, String> column : config.getColumns(args[1])) {
            String[] target = ConfigUtils.valueOrDefault(column.get("References"), "").split("\\.");
            // Only a References value with exactly one dot, as in table.column, forms a key; empty
            // values and other shapes are skipped.
            if (target.length == 2 && (args[0] == null || args[0].equalsIgnoreCase(target[0]))) {
              // Each referencing column is its own one-column key: KEY_SEQ 1, no update or delete
              // action, not deferrable.
              rows.add(new Object[] { catalogName, schemaName, target[0], target[1], catalogName, schemaName, column.get("TableName"), column.get("columnname"), (short) 1,
                  (short) DatabaseMetaData.importedKeyNoAction, (short) DatabaseMetaData.importedKeyNoAction, null, null, (short) DatabaseMetaData.importedKeyNotDeferrable });
            }
          }
          break;
        case "procedures":
        case "procedurecolumns":
          // The procedure scripts, but not the hidden ones; their inputs and outputs in script order.
          ObroVia.ProcedureParameters parameters = new ObroVia.ProcedureParameters();
          ResourceReader scripts = new ResourceReader(config, config.getProperty("location"));
          // A TreeSet sorts and deduplicates the script names; only names ending in .rsb, in any
          // case, are read.
          for (String script : new TreeSet<>(Arrays.asList(ConnectorSchema.forMsTeams().getScriptNames()))) {
            org.w3c.dom.Document document = script.toUpperCase().endsWith(".RSB") ? scripts.read(script) : null;
            String procedure = document == null ? null : ResourceReader.info(document).getAttribute("title");
            // Element.getAttribute returns an empty string for an absent attribute, so a script
            // without other:ishidden is listed.
            if (document == null || ResourceReader.info(document).getAttribute("other:ishidden").equalsIgnoreCase("true") || !like(args[0], procedure)) {
              continue;
            }
            // The procedures listing adds one row per script and never fills parameters, so the
            // loop after the scan adds nothing for it.
            if (kind.equals("procedures")) {
              rows.add(new Object[] { catalogName, schemaName, procedure, null, null, null, ResourceReader.info(document).getAttribute("description"),
                  DatabaseMetaData.procedureReturnsResult, procedure });
              continue;
            }
            // As with column positions, the ordinal counts every input and output item other than
            // * before the name filter.
            int ordinal = 0;
            for (ResourceItem item : scripts.getItems(document)) {
              boolean input = "input".equals(item.get("info:type"));
              // Reads as: neither input nor output, or named *.
              if (!input && !"output".equals(item.get("info:type")) || "*".equals(item.get("info:name"))) {
                continue;
              }
              ordinal++;
              if (like(args[1], item.get("info:name"))) {
                // Inputs become IN parameters and outputs become result columns; a parameter is
                // nullable unless info:required is true.
                parameters.add(new ObroVia.ParameterInfo(catalogName, schemaName, procedure, item.get("info:name"),
                    input ? DatabaseMetaData.procedureColumnIn : DatabaseMetaData.procedureColumnResult, ordinal,
                    !"true".equalsIgnoreCase(item.get("info:required")), item.get("info:description"), item.get("info:default")));
              }
            }
          }
          parameters.setCompareMode(2);
          parameters.sort();
          // One row per collected parameter, in the order the sort leaves; data type, type name
          // and precision come from ParameterInfo.
          for (int i = 0; i < parameters.size(); i++) {
            ObroVia.ParameterInfo p = parameters.getParameter(i);
            rows.add(new Object[] { p.getCatalogName(), p.getSchemaName(), p.getProcedureName(), p.getColumnName(), p.getDirection(), p.getDataType(),
                p.getTypeName(), p.getPrecision(), p.getPrecision(), null, null, p.isNullable() ? DatabaseMetaData.procedureNullable : DatabaseMetaData.procedureNoNulls,
                p.getDescription(), p.getDefaultValue(), null, null, p.getPrecision(), p.getOrdinal(), p.isNullable() ? "YES" : "NO", p.getProcedureName() });
          }
          break;
        // An unknown kind yields an empty list.
        default:
          break;
      }
    } catch (RequestException e) {
      throw new SQLException(e.getMessage(), e);
    }
    return rows;
  }

  /**
   * Whether a name matches a catalogue pattern (% and _, \\ escaping); a null pattern matches
   * every name.
   */
  public static boolean like(String pattern, String name) {
    // An empty pattern matches every name too.
    if (pattern == null || pattern.isEmpty()) {
      return true;
    }
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // A backslash makes the next character literal; a trailing backslash falls through and is
      // matched as itself.
      if (c == '\\' && i + 1 < pattern.length()) {
        re.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (c == '%') {
        // % matches any run of characters, including none, and _ matches exactly one.
        re.append(".*");
      } else if (c == '_') {
        re.append('.');
      } else {
        re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
      }
    }
    // Case-insensitive with Unicode case folding, and a dot also matches line breaks; matches
    // needs the whole name to fit, so Us_r% matches USERS but not myusers.
    return name.matches("(?isu)" + re);
  }

  /**
   * Left to the subclass: wraps a QueryResult as a plain or a procedure result set.
   */
  public abstract ResultSet newResultSet(QueryResult results) throws SQLException;

  public abstract ResultSet newProcedureResultSet(QueryResult results) throws SQLException;

  /**
   * JdbcResultSet.getMetaData calls this with its column array and SqlTypeInfo.DEFAULT.
   */
  public abstract ResultSetMetaData newResultSetMetaData(ResultColumn[] fields, SqlTypeInfo typeinfo) throws SQLException;

  public abstract ParameterMetaData newParameterMetaData(List<StatementParameter> params) throws SQLException;

  /**
   * Used by most accessors and both public entry points; close, isClosed, isValid and the client
   * info calls skip it.
   */
  protected void checkOpen() throws SQLException {
    if (closed) {
      throw new SQLException("The connection is closed.");
    }
  }

  /**
   * The driver and properties are ignored; the connection uses the configuration given to the
   * constructor.
   */
  @Override
  public void init(Driver driver, Properties info) {
  }

  @Override
  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public Statement createStatement() throws SQLException {
    // Forward-only and read-only, the only kind JdbcResultSet offers.
    return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    // Holdability defaults to CLOSE_CURSORS_AT_COMMIT, which getHoldability also always reports.
    return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return prepareStatement(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    // The index list is ignored; the call only turns on generated keys, which modify fills with
    // the table's key columns on INSERT.
    return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    // The name list is ignored in the same way.
    return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {
    // All three prepareCall forms throw; procedures run through execute when the SQL parses as
    // EXECUTE.
    throw new SQLFeatureNotSupportedException("Use EXEC in a Statement or PreparedStatement to call a procedure.");
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return prepareCall(sql);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return prepareCall(sql);
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {
    // The SQL is returned unchanged; execute does its own parsing.
    return sql;
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    checkOpen();
    // Only stored, after the open check; it does not change how statements run.
    this.autoCommit = autoCommit;
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    checkOpen();
    return autoCommit;
  }

  /**
   * Every statement takes effect when it runs: there is nothing to commit or roll back.
   */
  @Override
  public void commit() throws SQLException {
    // Fails only when the connection is closed.
    checkOpen();
  }

  @Override
  public void rollback() throws SQLException {
    checkOpen();
  }

  @Override
  public void close() throws SQLException {
    // There is no open check, so closing twice is allowed; statements and result sets made earlier
    // are not closed here.
    closed = true;
  }

  @Override
  public boolean isClosed() throws SQLException {
    return closed;
  }

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException {
    checkOpen();
    this.readOnly = readOnly;
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    checkOpen();
    return readOnly;
  }

  @Override
  public void setCatalog(String catalog) throws SQLException {
    checkOpen();
    this.catalog = catalog;
  }

  @Override
  public String getCatalog() throws SQLException {
    checkOpen();
    return catalog;
  }

  /**
   * Only TRANSACTION_NONE is accepted, and quietly; every other level throws.
   */
  @Override
  public void setTransactionIsolation(int level) throws SQLException {
    if (level != Connection.TRANSACTION_NONE) {
      throw new SQLFeatureNotSupportedException("Transactions are not supported.");
    }
  }

  @Override
  public int getTransactionIsolation() throws SQLException {
    return Connection.TRANSACTION_NONE;
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    checkOpen();
    return warnings;
  }

  @Override
  public void clearWarnings() throws SQLException {
    // Unlike getWarnings, this has no open check.
    warnings = null;
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    // A new empty map on each call, so changes made by the caller have no effect.
    return new java.util.HashMap<>();
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException("Type maps are not supported.");
  }

  @Override
  public void setHoldability(int holdability) throws SQLException {
    // The value is ignored after the open check.
    checkOpen();
  }

  @Override
  public int getHoldability() throws SQLException {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {
    throw new SQLFeatureNotSupportedException("Transactions are not supported.");
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException {
    // Every savepoint call ends in setSavepoint, which always throws.
    return setSavepoint();
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException {
    setSavepoint();
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    setSavepoint();
  }

  @Override
  public Clob createClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("Large objects are not supported.");
  }

  @Override
  public Blob createBlob() throws SQLException {
    throw new SQLFeatureNotSupportedException("Large objects are not supported.");
  }

  @Override
  public NClob createNClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("Large objects are not supported.");
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    throw new SQLFeatureNotSupportedException("Large objects are not supported.");
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw new SQLFeatureNotSupportedException("Large objects are not supported.");
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw new SQLFeatureNotSupportedException("Large objects are not supported.");
  }

  @Override
  public boolean isValid(int timeout) throws SQLException {
    // Only the sign of the timeout is checked; no request is made, and the answer just tells
    // whether close or abort has run.
    if (timeout < 0) {
      throw new SQLException("The timeout must not be negative.");
    }
    return !closed;
  }

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    // No open check; Properties rejects a null name or value with NullPointerException.
    clientInfo.setProperty(name, value);
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    // Replaces the whole set rather than merging into it.
    clientInfo.clear();
    clientInfo.putAll(properties);
  }

  @Override
  public String getClientInfo(String name) throws SQLException {
    return clientInfo.getProperty(name);
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    // A copy, so changes to it leave the connection's values alone.
    return (Properties) clientInfo.clone();
  }

  @Override
  public void setSchema(String schema) throws SQLException {
    checkOpen();
    this.schema = schema;
  }

  @Override
  public String getSchema() throws SQLException {
    checkOpen();
    return schema;
  }

  @Override
  public void abort(Executor executor) throws SQLException {
    // The executor is not used; the connection is marked closed at once, as close does.
    closed = true;
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    // The timeout is ignored, and getNetworkTimeout always reports 0, which JDBC defines as no
    // timeout.
    checkOpen();
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
    return 0;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return unwrap(this, iface);
  }

  /**
   * The object as the interface it implements, for the unwrap of every JDBC object of the driver.
   */
  public static <T> T unwrap(Object self, Class<T> iface) throws SQLException {
    // Returns the object itself when it is an instance of the interface; nothing is delegated to
    // an inner object.
    if (iface.isInstance(self)) {
      return iface.cast(self);
    }
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // Same test as unwrap, so a true answer means unwrap will succeed.
    return iface.isInstance(this);
  }
}
