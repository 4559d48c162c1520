/*
 * Outputs the primary key of each table found for the TableName parameter, as one row per column
 * that the column catalogue marks as a key. Columns that are not keys produce no rows.
 */
package ObroVia;

import java.util.Map;

/**
 * The coreListIndexes operation: the primary key of each table, one row per key column.
 */
public class IndexLister implements PrepareHook {

    @Override
    public void execute(RequestData data) throws RequestException {
        ConnectionConfig connection = (ConnectionConfig) data.getAttribute("connection");
        for (TableMetadata table : connection.getTables(null, null, data.getParameter("TableName"), false)) {
            for (Map<String, String> column : connection.getColumns(table.getName())) {
                // A missing or unreadable iskey value counts as false, so the column is skipped.
                if (!ConfigUtils.toBoolean(column.get("iskey"), false)) {
                    continue;
                }
                // All key columns of one table share this name; table Teams gives PK_Teams.
                data.setOutput("IndexName", "PK_" + table.getName());
                data.setOutput("ColumnName", column.get("columnname"));
                data.setOutput("CatalogName", connection.getCatalogName());
                data.setOutput("SchemaName", connection.getSchemaName());
                data.setOutput("TableName", table.getName());
                data.setOutput("IsUnique", "true");
                data.setOutput("IsPrimary", "true");
                data.setOutput("Type", "PRIMARYKEY");
                data.setOutput("SortOrder", "A");
                // This is called once per key column, so each key column is its own row.
                data.complete();
            }
        }
    }
}
