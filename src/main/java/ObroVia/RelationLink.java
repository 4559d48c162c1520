package ObroVia;

/**
 * Where the key columns of a child table take their values from: the parent columns of each row
 * of a parent table, with the child's values of the pass-down columns as the parent's filter; or,
 * with no parent table, the rows of the subquery in a WHERE clause of the form
 * "WHERE (A, B) IN (SELECT x, y FROM T ...)".
 */
public class RelationLink {
    final String[] columns;
    final String parentTable;
    final String[] parentColumns;
    final String[] passDown;
    final String whereClause;

    public RelationLink(String column, String parentTable, String parentColumn) {
        this(new String[] { column }, parentTable, new String[] { parentColumn }, new String[0]);
    }

    public RelationLink(String[] columns, String parentTable, String[] parentColumns, String[] passDown) {
        this.columns = columns;
        this.parentTable = parentTable;
        this.parentColumns = parentColumns;
        this.passDown = passDown;
        this.whereClause = null;
    }

    public RelationLink(String column, String parentTable, String parentColumn, String whereClause) {
        this.columns = new String[] { column };
        this.parentTable = parentTable;
        this.parentColumns = new String[] { parentColumn };
        this.passDown = new String[0];
        this.whereClause = whereClause;
    }

    public RelationLink(String column, String parentTable, String parentColumn, String[] passDown) {
        this(new String[] { column }, parentTable, new String[] { parentColumn }, passDown);
    }
}
