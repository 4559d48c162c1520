package ObroVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which parts of a query's WHERE the service takes. Each AND part is checked on its own;
 * a part that fails, or any piece of which is marked unsupported, stays with the driver.
 */
public abstract class ODataQueryBuilder {
    /** Whether LIMIT and OFFSET could go to the service ("none": not); the driver applies them either way. */
    protected String pagingMode = "default";
    protected BaseQueryBuilder tableInfo;
    protected TableMetadata entity;
    protected DataSource config;
    /** The columns of the table. */
    protected DataField[] columnAliases = new DataField[0];
    private final List<Expression> unsupported = new ArrayList<>();

    protected SqlQuery createQuery(QueryRequest request) {
        entity = request.table;
        config = request.connection;
        columnAliases = request.columns;
        Expression filter = null;
        for (Expression part : RecordFilter.conjuncts(request.query.getTarget().getExpression(), new ArrayList<>())) {
            unsupported.clear();
            if (checkExpression(part, null) && unsupported.isEmpty()) {
                filter = filter == null ? part : new BinaryExpression(filter, LogicalOperator.And, part);
            }
        }
        return new SqlQuery(filter);
    }

    /**
     * Whether the table has the column.
     */
    protected boolean checkColumn(ColumnRef columnRef, FunctionLookup functionInfo) {
        for (DataField column : columnAliases) {
            if (column.getName().equalsIgnoreCase(columnRef.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a comparison sets a column of the table against a value.
     */
    protected boolean checkExpression(Expression expression, FunctionLookup functionInfo) {
        return expression instanceof ComparisonExpression && ((ComparisonExpression) expression).getLeft() instanceof ColumnRef
                && checkColumn((ColumnRef) ((ComparisonExpression) expression).getLeft(), functionInfo)
                && (((ComparisonExpression) expression).getRight() == null || ((ComparisonExpression) expression).getRight() instanceof LiteralValue
                    || ((ComparisonExpression) expression).getRight() instanceof ExpressionList);
    }

    /**
     * Gives the query builder the table's columns.
     */
    protected void ensureTableInfo() throws CommandException {
        if (tableInfo == null) {
            throw new CommandException("No query builder is set.");
        }
        tableInfo.columnInfo = columnAliases;
    }

    protected void markUnsupported(Expression expression, ClauseType clause) {
        unsupported.add(expression);
    }

    /**
     * How the values of a key column may be passed into requests.
     */
    protected Object getAccessLevel(ComparisonExpression expr, ColumnName columnName, String columnToPropagate) throws CommandException {
        return new Restriction(Restriction.Level.None, -1);
    }
}
