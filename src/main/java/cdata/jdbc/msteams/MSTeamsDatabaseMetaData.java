/*
 * Serves JDBC metadata from the connection's catalogue for a single catalog and schema that share
 * one name. Tables, columns, keys, procedures and schemas are listed only after ours decides
 * whether the caller's catalog and schema can mean that pair; if not, the result is empty but
 * keeps the standard JDBC column layout, otherwise the name patterns go to conn.catalog and the
 * rows are wrapped by result. Column layouts are built once from name/type pairs by columns. Index
 * info and best row identifiers are derived from primary key rows, and pseudo columns from walking
 * the configured tables. The remaining methods give fixed answers: no transactions, forward-only
 * read-only result sets, one table per select.
 */
package cdata.jdbc.msteams;

import MisaNo.SqlTypeInfo;
import MisaNo.JdbcConnection;
import MisaNo.QueryResult;
import MisaNo.ResultColumn;

import ObroVia.ConfigUtils;
import ObroVia.RequestException;
import ObroVia.TableMetadata;
import ObroVia.TypeMapper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PseudoColumnUsage;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * MSTeamsDatabaseMetaData is a java.sql.DatabaseMetaData implementation. The tables, columns,
 * keys and procedures come from the connection's catalogue, in the one catalog and schema
 * "MSTeams".
 */
public class MSTeamsDatabaseMetaData implements DatabaseMetaData {

  /**
   * The catalog and the schema share one name, so ours, getSchemas, getCatalogs and the
   * pseudo-column rows use the same value for both.
   */
  static final String CATALOG = ObroVia.ConnectionConfig.NAME;
  static final String SCHEMA = ObroVia.ConnectionConfig.NAME;

  /**
   * Short aliases of java.sql.Types codes keep the long column layouts below readable; each is
   * passed to columns as a type code.
   */
  private static final int S = Types.VARCHAR;
  private static final int I = Types.INTEGER;
  private static final int SH = Types.SMALLINT;
  private static final int B = Types.BOOLEAN;
  private static final int L = Types.BIGINT;

  /**
   * Supplies catalogue rows, configuration, the URL and result sets; getConnection hands back this
   * same object.
   */
  private final JdbcConnection conn;

  public MSTeamsDatabaseMetaData(JdbcConnection conn) {
    this.conn = conn;
  }

  /** Column descriptors from name/type pairs. */
  private static ResultColumn[] columns(Object... spec) {
    // Arguments are read in pairs, name then Integer type code, so five arguments give two columns
    // and the fifth is dropped; a pair in the wrong order fails with ClassCastException.
    ResultColumn[] cols = new ResultColumn[spec.length / 2];
    for (int i = 0; i < cols.length; i++) {
      cols[i] = new ResultColumn((String) spec[2 * i], (Integer) spec[2 * i + 1]);
      // The static layouts keep these descriptors, so the same read-only column objects are shared
      // by every result set built from one layout.
      cols[i].readOnly = true;
    }
    return cols;
  }

  private ResultSet result(ResultColumn[] columns, List<Object[]> rows) throws SQLException {
    // Each row is expected to hold one value per column in layout order, which is how every caller
    // here builds its Object arrays.
    return conn.newResultSet(new QueryResult(columns, rows));
  }

  private ResultSet empty(ResultColumn[] columns) throws SQLException {
    // A fresh list per call keeps the JDBC column names readable from the result even when nothing
    // matches.
    return result(columns, new ArrayList<>());
  }

  /**
   * Whether a catalog name and schema pattern can name the one catalog and schema, and the
   * BrowsableSchemas property, when set, lists it.
   */
  private boolean ours(String catalog, String schemaPattern) {
    // Three tests must all pass: the catalog is null, empty or equal to CATALOG ignoring case; the
    // schema pattern matches SCHEMA by the connection's LIKE helper; and BrowsableSchemas is unset
    // or, upper-cased and split on commas, contains SCHEMA upper-cased. A BrowsableSchemas value
    // naming only other schemas therefore empties every listing that calls this.
    String browsable = conn.getConfig().getProperty("browsableschemas");
    return (catalog == null || catalog.isEmpty() || catalog.equalsIgnoreCase(CATALOG)) && JdbcConnection.like(schemaPattern, SCHEMA)
        && (ConfigUtils.isEmpty(browsable) || Arrays.asList(ConfigUtils.split(browsable.toUpperCase(), ",")).contains(SCHEMA.toUpperCase()));
  }

  // Catalogue listings

  private static final ResultColumn[] TABLES = columns("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "TABLE_TYPE", S,
      "REMARKS", S, "TYPE_CAT", S, "TYPE_SCHEM", S, "TYPE_NAME", S, "SELF_REFERENCING_COL_NAME", S, "REF_GENERATION", S);

  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    // A catalog or schema that cannot mean ours yields the TABLES layout with no rows rather than
    // an error.
    if (!ours(catalog, schemaPattern)) {
      return empty(TABLES);
    }
    // The types array is joined with commas, so {"TABLE","VIEW"} reaches the catalogue as
    // "TABLE,VIEW", and a null array as null.
    return result(TABLES, conn.catalog("tables", tableNamePattern, types == null ? null : String.join(",", types)));
  }

  private static final ResultColumn[] COLUMNS = columns("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "COLUMN_NAME", S,
      "DATA_TYPE", I, "TYPE_NAME", S, "COLUMN_SIZE", I, "BUFFER_LENGTH", I, "DECIMAL_DIGITS", I, "NUM_PREC_RADIX", I,
      "NULLABLE", I, "REMARKS", S, "COLUMN_DEF", S, "SQL_DATA_TYPE", I, "SQL_DATETIME_SUB", I, "CHAR_OCTET_LENGTH", I,
      "ORDINAL_POSITION", I, "IS_NULLABLE", S, "SCOPE_CATALOG", S, "SCOPE_SCHEMA", S, "SCOPE_TABLE", S,
      "SOURCE_DATA_TYPE", SH, "IS_AUTOINCREMENT", S, "IS_GENERATEDCOLUMN", S);

  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    if (!ours(catalog, schemaPattern)) {
      return empty(COLUMNS);
    }
    // Both patterns reach the catalogue's columns listing unchanged; its rows must follow the
    // COLUMNS layout, because getBestRowIdentifier reads them by index.
    return result(COLUMNS, conn.catalog("columns", tableNamePattern, columnNamePattern));
  }

  private static final ResultColumn[] PRIMARY_KEYS = columns("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "COLUMN_NAME", S,
      "KEY_SEQ", SH, "PK_NAME", S);

  /**
   * Shared by getPrimaryKeys, getIndexInfo and getBestRowIdentifier. A null table or a failed ours
   * check gives an empty list without a catalogue call; the schema argument is a plain name here
   * but ours treats it as a pattern. Callers read rows by PRIMARY_KEYS position: column name at 3,
   * key sequence at 4, key name at 5.
   */
  private List<Object[]> primaryKeys(String catalog, String schema, String table) throws SQLException {
    if (!ours(catalog, schema) || table == null) {
      return new ArrayList<>();
    }
    return conn.catalog("primarykeys", table);
  }

  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return result(PRIMARY_KEYS, primaryKeys(catalog, schema, table));
  }

  private static final ResultColumn[] PROCEDURES = columns("PROCEDURE_CAT", S, "PROCEDURE_SCHEM", S, "PROCEDURE_NAME", S,
      "RESERVED1", S, "RESERVED2", S, "RESERVED3", S, "REMARKS", S, "PROCEDURE_TYPE", SH, "SPECIFIC_NAME", S);

  @Override
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    if (!ours(catalog, schemaPattern)) {
      return empty(PROCEDURES);
    }
    // The procedure name goes to the catalogue as a pattern, behind the same ours check as
    // getTables.
    return result(PROCEDURES, conn.catalog("procedures", procedureNamePattern));
  }

  private static final ResultColumn[] PROCEDURE_COLUMNS = columns("PROCEDURE_CAT", S, "PROCEDURE_SCHEM", S, "PROCEDURE_NAME", S,
      "COLUMN_NAME", S, "COLUMN_TYPE", SH, "DATA_TYPE", I, "TYPE_NAME", S, "PRECISION", I, "LENGTH", I, "SCALE", SH,
      "RADIX", SH, "NULLABLE", SH, "REMARKS", S, "COLUMN_DEF", S, "SQL_DATA_TYPE", I, "SQL_DATETIME_SUB", I,
      "CHAR_OCTET_LENGTH", I, "ORDINAL_POSITION", I, "IS_NULLABLE", S, "SPECIFIC_NAME", S);

  @Override
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    if (!ours(catalog, schemaPattern)) {
      return empty(PROCEDURE_COLUMNS);
    }
    // Procedure and column patterns go to the catalogue together; its rows must follow the
    // PROCEDURE_COLUMNS layout.
    return result(PROCEDURE_COLUMNS, conn.catalog("procedurecolumns", procedureNamePattern, columnNamePattern));
  }

  @Override
  public ResultSet getTableTypes() throws SQLException {
    // Two fixed rows, TABLE then VIEW, already in the sorted order JDBC asks of this listing.
    return result(columns("TABLE_TYPE", S), new ArrayList<>(Arrays.asList(new Object[] {"TABLE"}, new Object[] {"VIEW"})));
  }

  private static final ResultColumn[] SCHEMAS = columns("TABLE_SCHEM", S, "TABLE_CATALOG", S);

  @Override
  public ResultSet getSchemas() throws SQLException {
    // Delegates with a null catalog and null pattern, so the answer still depends on
    // BrowsableSchemas and on how the LIKE helper treats a null pattern.
    return getSchemas(null, null);
  }

  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    List<Object[]> rows = new ArrayList<>();
    // At most one row, the single schema with its catalog, and only when ours accepts the
    // arguments.
    if (ours(catalog, schemaPattern)) {
      rows.add(new Object[] {SCHEMA, CATALOG});
    }
    return result(SCHEMAS, rows);
  }

  @Override
  public ResultSet getCatalogs() throws SQLException {
    // The one catalog is listed on every call; unlike getSchemas, BrowsableSchemas is not
    // consulted.
    return result(columns("TABLE_CAT", S), new ArrayList<>(Collections.singletonList(new Object[] {CATALOG})));
  }

  @Override
  public ResultSet getTypeInfo() throws SQLException {
    ResultColumn[] cols = columns("TYPE_NAME", S, "DATA_TYPE", I, "PRECISION", I, "LITERAL_PREFIX", S, "LITERAL_SUFFIX", S,
        "CREATE_PARAMS", S, "NULLABLE", SH, "CASE_SENSITIVE", B, "SEARCHABLE", SH, "UNSIGNED_ATTRIBUTE", B,
        "FIXED_PREC_SCALE", B, "AUTO_INCREMENT", B, "LOCAL_TYPE_NAME", S, "MINIMUM_SCALE", SH, "MAXIMUM_SCALE", SH,
        "SQL_DATA_TYPE", I, "SQL_DATETIME_SUB", I, "NUM_PREC_RADIX", I);
    // One row per type that SqlTypeInfo.DEFAULT lists; typeNullable, typeSearchable and
    // typePredNone are DatabaseMetaData constants reached through the interface.
    SqlTypeInfo t = SqlTypeInfo.DEFAULT;
    List<Object[]> rows = new ArrayList<>();
    for (int type : t.types()) {
      // Text, date, time and timestamp literals are written in single quotes, so those types get '
      // as both prefix and suffix; other types get null.
      boolean quoted = t.isText(type) || type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP;
      boolean decimal = type == Types.DECIMAL || type == Types.NUMERIC;
      // A DECIMAL or NUMERIC type gets CREATE_PARAMS "precision,scale" and a MAXIMUM_SCALE equal
      // to its precision narrowed to short; text and binary types get "length"; binary types are
      // not searchable; CASE_SENSITIVE follows isText and NUM_PREC_RADIX is 10 only for signed
      // types.
      rows.add(new Object[] {
        t.typeName(type), type, t.precision(type), quoted ? "'" : null, quoted ? "'" : null,
        t.isText(type) || t.isBinary(type) ? "length" : decimal ? "precision,scale" : null,
        (short) typeNullable, t.isText(type), (short) (t.isBinary(type) ? typePredNone : typeSearchable),
        false, false, false, t.typeName(type), (short) 0, (short) (decimal ? t.precision(type) : 0),
        null, null, t.isSigned(type) ? 10 : null
      });
    }
    return result(cols, rows);
  }

  private static final ResultColumn[] INDEX_INFO = columns("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "NON_UNIQUE", B,
      "INDEX_QUALIFIER", S, "INDEX_NAME", S, "TYPE", SH, "ORDINAL_POSITION", SH, "COLUMN_NAME", S, "ASC_OR_DESC", S,
      "CARDINALITY", L, "PAGES", L, "FILTER_CONDITION", S);

  /** The primary key is the only index: one row per key column. */
  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    // Built from the primary-key lookup, so the same ours and null-table rules apply.
    List<Object[]> rows = new ArrayList<>();
    for (Object[] pk : primaryKeys(catalog, schema, table)) {
      // Each key column becomes an index row: NON_UNIQUE false, INDEX_NAME from PK_NAME (pk[5]),
      // TYPE tableIndexOther, ORDINAL_POSITION from KEY_SEQ (pk[4]) and COLUMN_NAME from pk[3];
      // sort order, cardinality, pages and filter stay null.
      rows.add(new Object[] {pk[0], pk[1], pk[2], false, null, pk[5], tableIndexOther, pk[4], pk[3], null, null, null, null});
    }
    return result(INDEX_INFO, rows);
  }

  private static final ResultColumn[] ROW_IDENTIFIER = columns("SCOPE", SH, "COLUMN_NAME", S, "DATA_TYPE", I, "TYPE_NAME", S,
      "COLUMN_SIZE", I, "BUFFER_LENGTH", I, "DECIMAL_DIGITS", SH, "PSEUDO_COLUMN", SH);

  /** The primary key columns identify a row for the whole session. */
  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    // Each key column leads to a second catalogue call, the columns listing for this table and
    // that column's name, so a two-column key costs two extra calls.
    List<Object[]> rows = new ArrayList<>();
    for (Object[] pk : primaryKeys(catalog, schema, table)) {
      for (Object[] col : conn.catalog("columns", table, (String) pk[3])) {
        // DECIMAL_DIGITS sits at index 8 of the COLUMNS layout as an integer, while ROW_IDENTIFIER
        // declares it SMALLINT, so a value of 2 becomes (short) 2; null stays null.
        Object digits = col[8] == null ? null : (short) ((Number) col[8]).intValue();
        // COLUMN_NAME, DATA_TYPE, TYPE_NAME and COLUMN_SIZE are copied from indexes 3 to 6; the
        // scope is bestRowSession on every row and the columns are marked as real, not pseudo.
        rows.add(new Object[] {(short) bestRowSession, col[3], col[4], col[5], col[6], null, digits, (short) bestRowNotPseudo});
      }
    }
    return result(ROW_IDENTIFIER, rows);
  }

  @Override
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    // No version columns are reported; the result carries only the layout.
    return empty(columns("SCOPE", SH, "COLUMN_NAME", S, "DATA_TYPE", I, "TYPE_NAME", S, "COLUMN_SIZE", I,
        "BUFFER_LENGTH", I, "DECIMAL_DIGITS", SH, "PSEUDO_COLUMN", SH));
  }

  private static final ResultColumn[] KEYS = columns("PKTABLE_CAT", S, "PKTABLE_SCHEM", S, "PKTABLE_NAME", S, "PKCOLUMN_NAME", S,
      "FKTABLE_CAT", S, "FKTABLE_SCHEM", S, "FKTABLE_NAME", S, "FKCOLUMN_NAME", S, "KEY_SEQ", SH, "UPDATE_RULE", SH,
      "DELETE_RULE", SH, "FK_NAME", S, "PK_NAME", S, "DEFERRABILITY", SH);

  /**
   * Imported keys fix the table as the foreign side and leave the parent null; exported keys on
   * the next line do the reverse. Both pass the one catalog and schema for either side.
   */
  @Override public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { return getCrossReference(catalog, schema, null, catalog, schema, table); }
  @Override public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { return getCrossReference(catalog, schema, table, catalog, schema, null); }

  /** The columns whose References (Table.Column) name a column of the parent table. */
  @Override
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
      String foreignSchema, String foreignTable) throws SQLException {
    // Both sides must pass ours; a null parent or foreign table is handed to the catalogue as
    // null.
    if (!ours(parentCatalog, parentSchema) || !ours(foreignCatalog, foreignSchema)) {
      return empty(KEYS);
    }
    // Catalogue rows must follow the KEYS layout.
    return result(KEYS, conn.catalog("foreignkeys", parentTable, foreignTable));
  }

  @Override
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    // Privileges, user-defined types, supertypes, supertables, attributes, client info properties
    // and functions are all answered with empty results in their JDBC layouts, without an ours
    // check.
    return empty(columns("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "COLUMN_NAME", S, "GRANTOR", S, "GRANTEE", S,
        "PRIVILEGE", S, "IS_GRANTABLE", S));
  }

  @Override
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return empty(columns("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "GRANTOR", S, "GRANTEE", S, "PRIVILEGE", S,
        "IS_GRANTABLE", S));
  }

  @Override
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    return empty(columns("TYPE_CAT", S, "TYPE_SCHEM", S, "TYPE_NAME", S, "CLASS_NAME", S, "DATA_TYPE", I, "REMARKS", S,
        "BASE_TYPE", SH));
  }

  @Override
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    return empty(columns("TYPE_CAT", S, "TYPE_SCHEM", S, "TYPE_NAME", S, "SUPERTYPE_CAT", S, "SUPERTYPE_SCHEM", S,
        "SUPERTYPE_NAME", S));
  }

  @Override
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return empty(columns("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "SUPERTABLE_NAME", S));
  }

  @Override
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    return empty(columns("TYPE_CAT", S, "TYPE_SCHEM", S, "TYPE_NAME", S, "ATTR_NAME", S, "DATA_TYPE", I,
        "ATTR_TYPE_NAME", S, "ATTR_SIZE", I, "DECIMAL_DIGITS", I, "NUM_PREC_RADIX", I, "NULLABLE", I, "REMARKS", S,
        "ATTR_DEF", S, "SQL_DATA_TYPE", I, "SQL_DATETIME_SUB", I, "CHAR_OCTET_LENGTH", I, "ORDINAL_POSITION", I,
        "IS_NULLABLE", S, "SCOPE_CATALOG", S, "SCOPE_SCHEMA", S, "SCOPE_TABLE", S, "SOURCE_DATA_TYPE", SH));
  }

  @Override
  public ResultSet getClientInfoProperties() throws SQLException {
    return empty(columns("NAME", S, "MAX_LEN", I, "DEFAULT_VALUE", S, "DESCRIPTION", S));
  }

  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    return empty(columns("FUNCTION_CAT", S, "FUNCTION_SCHEM", S, "FUNCTION_NAME", S, "REMARKS", S, "FUNCTION_TYPE", SH,
        "SPECIFIC_NAME", S));
  }

  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    return empty(columns("FUNCTION_CAT", S, "FUNCTION_SCHEM", S, "FUNCTION_NAME", S, "COLUMN_NAME", S, "COLUMN_TYPE", SH,
        "DATA_TYPE", I, "TYPE_NAME", S, "PRECISION", I, "LENGTH", I, "SCALE", SH, "RADIX", SH, "NULLABLE", SH,
        "REMARKS", S, "CHAR_OCTET_LENGTH", I, "ORDINAL_POSITION", I, "IS_NULLABLE", S, "SPECIFIC_NAME", S));
  }

  /** The script inputs that the catalogue marks IsPseudoColumn: usable in WHERE. */
  @Override
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    // Pseudo columns are collected from the configuration's table and column lists directly, not
    // through conn.catalog.
    List<Object[]> rows = new ArrayList<>();
    try {
      // When ours fails, the loop runs over an empty list and the result keeps its layout;
      // otherwise every configured table is walked and its columns fetched, and the table pattern
      // is tested per column inside the loop.
      for (TableMetadata table : ours(catalog, schemaPattern) ? conn.getConfig().getTables(null, null, null, false) : new ArrayList<TableMetadata>()) {
        for (Map<String, String> column : conn.getConfig().getColumns(table.getName())) {
          // A column counts only when IsPseudoColumn reads as true, with false as the fallback for
          // a missing value; both name patterns use the same LIKE helper as ours.
          if (ConfigUtils.toBoolean(column.get("IsPseudoColumn"), false) && JdbcConnection.like(tableNamePattern, table.getName()) && JdbcConnection.like(columnNamePattern, column.get("columnname"))) {
            // SystemDataType is mapped by TypeMapper, so "Edm.Int64" gives BIGINT and an absent
            // type gives VARCHAR.
            int type = TypeMapper.toTypeCode(column.get("SystemDataType"));
            // COLUMN_SIZE and CHAR_OCTET_LENGTH both take the type's default precision,
            // DECIMAL_DIGITS stays null, the radix is 10 and IS_NULLABLE is "YES"; COLUMN_USAGE is
            // the enum name WHERE_CLAUSE_ONLY.
            rows.add(new Object[] {CATALOG, SCHEMA, table.getName(), column.get("columnname"), type, SqlTypeInfo.DEFAULT.precision(type), null, 10,
                PseudoColumnUsage.WHERE_CLAUSE_ONLY.name(), column.get("Description"), SqlTypeInfo.DEFAULT.precision(type), "YES"});
          }
        }
      }
    } catch (RequestException e) {
      // Configuration lookups throw RequestException, which the JDBC signature cannot declare, so
      // it is rethrown as SQLException keeping message and cause.
      throw new SQLException(e.getMessage(), e);
    }
    return result(columns("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "COLUMN_NAME", S, "DATA_TYPE", I,
        "COLUMN_SIZE", I, "DECIMAL_DIGITS", I, "NUM_PREC_RADIX", I, "COLUMN_USAGE", S, "REMARKS", S,
        "CHAR_OCTET_LENGTH", I, "IS_NULLABLE", S), rows);
  }

  // Product and driver

  @Override public String getDatabaseProductName() throws SQLException { return "Microsoft Teams"; }
  /**
   * Fixed values; the driver's version, by contrast, is asked of the driver class.
   */
  @Override public String getDatabaseProductVersion() throws SQLException { return "1.0"; }
  @Override public int getDatabaseMajorVersion() throws SQLException { return 1; }
  @Override public int getDatabaseMinorVersion() throws SQLException { return 0; }
  @Override public String getDriverName() throws SQLException { return "MSTeams JDBC Driver"; }
  /**
   * Joined from the driver's two numbers, so major 2 and minor 3 give "2.3".
   */
  @Override public String getDriverVersion() throws SQLException { return getDriverMajorVersion() + "." + getDriverMinorVersion(); }
  // The driver's getMajorVersion / getMinorVersion.
  @Override public int getDriverMajorVersion() { return driver().getMajorVersion(); }
  @Override public int getDriverMinorVersion() { return driver().getMinorVersion(); }
  /**
   * A new driver object is made on each call; its constructor declares SQLException, which
   * getDriverMajorVersion and getDriverMinorVersion cannot throw, so it is wrapped in
   * IllegalStateException.
   */
  private static java.sql.Driver driver() {
    try {
      return new ObroVia.MSTeamsDriver();
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
  @Override public int getJDBCMajorVersion() throws SQLException { return 4; }
  @Override public int getJDBCMinorVersion() throws SQLException { return 2; }
  @Override public String getURL() throws SQLException { return conn.getUrl(); }
  /**
   * Taken from the user property of the configuration; an unset user is reported as an empty
   * string.
   */
  @Override public String getUserName() throws SQLException { String user = conn.getConfig().getProperty("user"); return user == null ? "" : user; }
  @Override public Connection getConnection() throws SQLException { return conn; }
  /**
   * Asked of the connection on each call rather than fixed here.
   */
  @Override public boolean isReadOnly() throws SQLException { return conn.isReadOnly(); }

  // Identifiers and SQL

  @Override public boolean allProceduresAreCallable() throws SQLException { return true; }
  @Override public boolean allTablesAreSelectable() throws SQLException { return true; }
  @Override public boolean nullsAreSortedHigh() throws SQLException { return false; }
  /**
   * Nulls sort low, so the other three null-ordering answers are false.
   */
  @Override public boolean nullsAreSortedLow() throws SQLException { return true; }
  @Override public boolean nullsAreSortedAtStart() throws SQLException { return false; }
  @Override public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
  @Override public boolean usesLocalFiles() throws SQLException { return false; }
  @Override public boolean usesLocalFilePerTable() throws SQLException { return false; }
  @Override public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
  @Override public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
  @Override public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
  /**
   * Mixed-case storage without mixed-case support tells JDBC tools that names are compared without
   * regard to case but kept as written; quoted names get the same answers below.
   */
  @Override public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
  @Override public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
  @Override public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
  @Override public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
  @Override public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
  /**
   * Identifiers are quoted with double quotes.
   */
  @Override public String getIdentifierQuoteString() throws SQLException { return "\""; }
  /**
   * The words beyond the SQL:2003 keywords that statements here may use.
   */
  @Override public String getSQLKeywords() throws SQLException { return "EXEC,LIMIT"; }
  /**
   * No scalar functions are advertised in any of the four function lists.
   */
  @Override public String getNumericFunctions() throws SQLException { return ""; }
  @Override public String getStringFunctions() throws SQLException { return ""; }
  @Override public String getSystemFunctions() throws SQLException { return ""; }
  @Override public String getTimeDateFunctions() throws SQLException { return ""; }
  /**
   * A backslash escapes _ and % in the name patterns the listing methods take.
   */
  @Override public String getSearchStringEscape() throws SQLException { return "\\"; }
  @Override public String getExtraNameCharacters() throws SQLException { return ""; }
  @Override public String getSchemaTerm() throws SQLException { return "schema"; }
  @Override public String getProcedureTerm() throws SQLException { return "procedure"; }
  @Override public String getCatalogTerm() throws SQLException { return "catalog"; }
  @Override public boolean isCatalogAtStart() throws SQLException { return true; }
  /**
   * Qualified names put the catalog first, joined to the rest by a period.
   */
  @Override public String getCatalogSeparator() throws SQLException { return "."; }

  @Override public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
  @Override public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
  @Override public boolean supportsColumnAliasing() throws SQLException { return false; }
  @Override public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
  @Override public boolean supportsConvert() throws SQLException { return false; }
  @Override public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
  @Override public boolean supportsTableCorrelationNames() throws SQLException { return false; }
  @Override public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
  @Override public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
  @Override public boolean supportsOrderByUnrelated() throws SQLException { return false; }
  /**
   * GROUP BY is not claimed in any form; nor, below, are unions, subqueries or correlation names.
   */
  @Override public boolean supportsGroupBy() throws SQLException { return false; }
  @Override public boolean supportsGroupByUnrelated() throws SQLException { return false; }
  @Override public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
  @Override public boolean supportsLikeEscapeClause() throws SQLException { return false; }
  @Override public boolean supportsMultipleResultSets() throws SQLException { return false; }
  @Override public boolean supportsMultipleTransactions() throws SQLException { return false; }
  @Override public boolean supportsNonNullableColumns() throws SQLException { return true; }
  /**
   * Only the minimum ODBC grammar is claimed; core, extended and every ANSI-92 level are not.
   */
  @Override public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
  @Override public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
  @Override public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
  @Override public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
  @Override public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
  @Override public boolean supportsANSI92FullSQL() throws SQLException { return false; }
  @Override public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
  /**
   * No form of outer join is claimed, in line with getMaxTablesInSelect returning 1.
   */
  @Override public boolean supportsOuterJoins() throws SQLException { return false; }
  @Override public boolean supportsFullOuterJoins() throws SQLException { return false; }
  @Override public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
  @Override public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
  @Override public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
  @Override public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
  @Override public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
  @Override public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
  @Override public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
  @Override public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
  @Override public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
  @Override public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
  @Override public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
  @Override public boolean supportsPositionedDelete() throws SQLException { return false; }
  @Override public boolean supportsPositionedUpdate() throws SQLException { return false; }
  @Override public boolean supportsSelectForUpdate() throws SQLException { return false; }
  /**
   * Stored procedures are claimed, matching the procedure listings above and
   * allProceduresAreCallable.
   */
  @Override public boolean supportsStoredProcedures() throws SQLException { return true; }
  @Override public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
  @Override public boolean supportsSubqueriesInExists() throws SQLException { return false; }
  @Override public boolean supportsSubqueriesInIns() throws SQLException { return false; }
  @Override public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
  @Override public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
  @Override public boolean supportsUnion() throws SQLException { return false; }
  @Override public boolean supportsUnionAll() throws SQLException { return false; }
  /**
   * Batch updates and generated keys are claimed, savepoints and named parameters are not.
   */
  @Override public boolean supportsBatchUpdates() throws SQLException { return true; }
  @Override public boolean supportsSavepoints() throws SQLException { return false; }
  @Override public boolean supportsNamedParameters() throws SQLException { return false; }
  @Override public boolean supportsMultipleOpenResults() throws SQLException { return false; }
  @Override public boolean supportsGetGeneratedKeys() throws SQLException { return true; }
  @Override public boolean supportsStatementPooling() throws SQLException { return false; }
  @Override public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
  @Override public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
  @Override public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
  @Override public boolean locatorsUpdateCopy() throws SQLException { return false; }
  /**
   * SQLSTATE values follow the SQL standard form, given by the inherited sqlStateSQL constant.
   */
  @Override public int getSQLStateType() throws SQLException { return sqlStateSQL; }
  @Override public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

  // Limits: 0 means none known

  @Override public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
  @Override public int getMaxCharLiteralLength() throws SQLException { return 0; }
  @Override public int getMaxColumnNameLength() throws SQLException { return 0; }
  @Override public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
  @Override public int getMaxColumnsInIndex() throws SQLException { return 0; }
  @Override public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
  @Override public int getMaxColumnsInSelect() throws SQLException { return 0; }
  @Override public int getMaxColumnsInTable() throws SQLException { return 0; }
  @Override public int getMaxConnections() throws SQLException { return 0; }
  @Override public int getMaxCursorNameLength() throws SQLException { return 0; }
  @Override public int getMaxIndexLength() throws SQLException { return 0; }
  @Override public int getMaxSchemaNameLength() throws SQLException { return 0; }
  @Override public int getMaxProcedureNameLength() throws SQLException { return 0; }
  @Override public int getMaxCatalogNameLength() throws SQLException { return 0; }
  @Override public int getMaxRowSize() throws SQLException { return 0; }
  @Override public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
  @Override public int getMaxStatementLength() throws SQLException { return 0; }
  @Override public int getMaxStatements() throws SQLException { return 0; }
  @Override public int getMaxTableNameLength() throws SQLException { return 0; }
  /**
   * A select reads one table at most; every other limit in this group is 0.
   */
  @Override public int getMaxTablesInSelect() throws SQLException { return 1; }
  @Override public int getMaxUserNameLength() throws SQLException { return 0; }

  // Transactions: none; result sets: forward-only, read-only

  @Override public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
  @Override public boolean supportsTransactions() throws SQLException { return false; }
  @Override public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_NONE; }
  @Override public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
  @Override public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
  @Override public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
  @Override public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
  @Override public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return true; }
  @Override public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return true; }
  @Override public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
  @Override public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
  /**
   * Only forward-only, read-only result sets are claimed, and holdability is fixed at closing
   * cursors on commit.
   */
  @Override public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
  @Override public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
  @Override public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  @Override public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  /**
   * Changes to rows are neither visible in open result sets nor detected, whatever the result set
   * type.
   */
  @Override public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
  @Override public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
  @Override public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
  @Override public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
  @Override public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
  @Override public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
  @Override public boolean updatesAreDetected(int type) throws SQLException { return false; }
  @Override public boolean deletesAreDetected(int type) throws SQLException { return false; }
  @Override public boolean insertsAreDetected(int type) throws SQLException { return false; }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Unwrapping is left to the connection class's static helper.
    return JdbcConnection.unwrap(this, iface);
  }

  /**
   * True only when this object itself is an instance of iface; the check looks at nothing else.
   */
  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
