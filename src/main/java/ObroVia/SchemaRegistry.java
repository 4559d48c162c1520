package ObroVia;

/**
 * Rules that apply to every column: a column of a table that takes neither INSERT nor UPDATE is
 * read-only.
 */
public class SchemaRegistry {

    public static void applyColumnRules(String table, String column, RequestData row) {
        row.setOutput("IsReadOnly", String.valueOf(!TablePermissions.isInsertable(table) && !TablePermissions.isUpdateable(table)));
    }
}
