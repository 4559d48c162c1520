package ObroVia;

/**
 * What of a query's WHERE goes to the service: the parts it takes, null for none.
 */
public class SqlQuery {
    public final Expression filter;

    public SqlQuery(Expression filter) {
        this.filter = filter;
    }
}
