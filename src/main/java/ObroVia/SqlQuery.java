package ObroVia;

/**
 * What of a query goes to the service: the WHERE parts it takes (null for none) and whether
 * LIMIT and OFFSET go too ("none" when not).
 */
public class SqlQuery {
    public final Expression filter;
    public final String pagingMode;

    public SqlQuery(Expression filter, String pagingMode) {
        this.filter = filter;
        this.pagingMode = pagingMode;
    }
}
