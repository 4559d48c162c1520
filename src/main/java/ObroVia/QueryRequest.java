package ObroVia;

/**
 * A query on one table of a connection, with the table's columns.
 */
public class QueryRequest {
    final QueryBuilder query;
    final TableMetadata table;
    final ConnectionConfig connection;
    final DataField[] columns;

    public QueryRequest(QueryBuilder query, TableMetadata table, ConnectionConfig connection, DataField[] columns) {
        this.query = query;
        this.table = table;
        this.connection = connection;
        this.columns = columns;
    }
}
