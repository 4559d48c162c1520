package ObroVia;

/**
 * Widens a literal LIMIT by its OFFSET unless a Limit query option is set.
 */
public class LimitOffsetAdjuster extends SelectTransformer {

    /**
     * Creates a new instance of the LimitOffsetAdjuster class.
     */
    public LimitOffsetAdjuster(QueryRequest queryRequest) {
        super(queryRequest);
    }

    /**
     * Translates the elements to a SQL statement.
     */
    @Override
    protected SqlStatement translate(
        QueryRequest queryRequest,
        QueryComponent component) throws Exception {
        // call base method.
        SelectStatement statement = (SelectStatement)super.translate(queryRequest, component);

        // the base translation may return no statement.
        if (statement == null) {
            return null;
        }

        // check if need to adjust limit-offset
        if (statement.getLimitExpression() instanceof LiteralExpression &&
            queryRequest.getOption(QueryOption.Limit) == null) {
            // extend the limit by the offset
            int limit = statement.getLimit();
            int offset = statement.getOffset();

            // Example: LIMIT 10 OFFSET 20 becomes LIMIT 30, so the rows fetched cover the 20
            // skipped and the 10 returned. An offset of -1 or a limit of 0 or less leaves the
            // statement unchanged.
            if (offset > -1 && limit > 0) {
                limit += offset;
                // The new limit is set on the root statement of the context, which need not be the
                // statement returned.
                LiteralExpression child = new LiteralExpression(
                    new Token(4, limit, null));
                ((SelectStatement) statement.getContext().getRoot()).setLimitExpression(child);
            }
        }
        return statement;
    }

}
