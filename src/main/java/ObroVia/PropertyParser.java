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
  public static DataField[] loadEntityColumns(DataSource repository, String entityName) throws RequestException {
    ConnectionConfig connection = (ConnectionConfig) repository;
    List<DataField> fields = new ArrayList<>();
    for (TableMetadata table : connection.getTables(null, null, null, false)) {
      if (entityName.equalsIgnoreCase(table.getProperty("entity")) || entityName.equalsIgnoreCase(table.getName())) {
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

  /**
   * The catalogue entry of a table, found without regard to case. An unknown table is an error
   * when required is true, otherwise null; refresh reads the catalogue again first.
   */
  public static TableMetadata findTable(ConnectionConfig connection, String tableName, boolean required, boolean refresh) throws RequestException {
    List<TableMetadata> tables = connection.getTables(null, null, tableName, refresh);
    if (tables.isEmpty() && required) {
      throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The table {0} does not exist.", new Object[]{tableName}).build());
    }
    return tables.isEmpty() ? null : tables.get(0);
  }

  /**
   * The columns of a table.
   */
  public static DataField[] loadColumns(ConnectionConfig connection, String tableName) throws RequestException {
    List<DataField> fields = new ArrayList<>();
    for (Map<String, String> column : connection.getColumns(tableName)) {
      fields.add(new DataField(column));
    }
    return fields.toArray(new DataField[0]);
  }

  /**
   * The value an expression gives a column by equality (column = value, either way round), looking
   * through AND; null when it gives none.
   */
  public static String getValue(Expression expression, String column) {
    if (expression instanceof BinaryExpression && ((BinaryExpression) expression).getOperator() == LogicalOperator.And) {
      String value = getValue(((BinaryExpression) expression).getLeft(), column);
      return value != null ? value : getValue(((BinaryExpression) expression).getRight(), column);
    }
    if (expression instanceof ComparisonExpression && ((ComparisonExpression) expression).getOperator() == ComparisonOperator.EQUAL) {
      Expression left = ((ComparisonExpression) expression).getLeft();
      Expression right = ((ComparisonExpression) expression).getRight();
      if (right instanceof ColumnRef && !(right instanceof FunctionCall)) {
        Expression swap = left;
        left = right;
        right = swap;
      }
      if (left instanceof ColumnRef && !(left instanceof FunctionCall) && right instanceof LiteralValue && ((ColumnRef) left).getName().equalsIgnoreCase(column)) {
        return ((LiteralValue) right).getValue().asString(null);
      }
    }
    return null;
  }

  /**
   * Whether a comparison sets a column against a value. left.column is the column's field (null
   * for a column the table does not have), right.pattern the value as text.
   */
  public static boolean matchComparison(ComparisonExpression expression, ComparisonHolder left, ComparisonHolder right, DataField[] columns, ComparisonOperator operator, String prefix) {
    if (!(expression.getLeft() instanceof ColumnRef) || expression.getLeft() instanceof FunctionCall
        || !(expression.getRight() == null || expression.getRight() instanceof LiteralValue)) {
      return false;
    }
    String name = prefix + ((ColumnRef) expression.getLeft()).getName();
    for (DataField column : columns) {
      if (column.getName().equalsIgnoreCase(name)) {
        left.column = column;
      }
    }
    right.pattern = expression.getRight() == null ? null : ((LiteralValue) expression.getRight()).getValue().asString(null);
    return true;
  }

  /**
   * Whether a column's list of operators ("=, IN, LIKE, IS, IS_NOT", ...) holds the operator.
   */
  public static boolean supportsOperator(String operators, ComparisonOperator operator) {
    for (String listed : operators.split(",")) {
      String symbol = listed.trim().toUpperCase();
      if (symbol.equals(operator.getSymbol()) || (symbol.equals("!=") && operator == ComparisonOperator.NOT_EQUAL)
          || (symbol.equals("IS") && operator == ComparisonOperator.IS_NULL) || (symbol.equals("IS_NOT") && operator == ComparisonOperator.IS_NOT_NULL)) {
        return true;
      }
    }
    return false;
  }
}
