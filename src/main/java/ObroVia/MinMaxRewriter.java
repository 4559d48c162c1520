/*
 * Plans a query whose only select expression is MIN or MAX of a plain column, on one plain table
 * with no GROUP BY, ORDER BY or LIMIT. While checking the expressions it collects qualifying calls
 * into candidates. It then builds a copy of the query that selects that column, sorted ascending
 * for MIN or descending for MAX, with LIMIT 1. That copy is wrapped in an outer select that
 * applies the same aggregate to the inner alias. Any failed check returns null, and plan adds a
 * partial-planning step before the base planner.
 */
package ObroVia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Rewrites a query made only of MIN/MAX over one column into an ordered sub-select limited to one row.
class MinMaxRewriter extends BaseRewriter {
    private static String minName = "MIN";
    private static String maxName = "MAX";
    private List<FunctionCall> candidates = new ArrayList<>();

    public MinMaxRewriter(PlanContext pc, FunctionLookup functionLookup) {
        super(pc, functionLookup);
    }

    /**
     * True only for a resolvable MIN or MAX call with exactly one column-reference argument; calls
     * already handled are not added to candidates but still count as a match.
     */
    private boolean isMinMaxCandidate(Expression expr) throws Exception {
        Function func = resolveFunction(expr);
        if (func == null) {
            return false;
        }
        if (Strings.equalsIgnoreCase(func.getName(), minName) || Strings.equalsIgnoreCase(func.getName(), maxName)) {
            ColumnList args = ((FunctionCall) expr).getArguments();
            if (args == null || args.size() != 1 || !(args.get(0) instanceof ColumnRef)) {
                return false;
            }
            if (!isHandled(func)) {
                this.candidates.add((FunctionCall) expr);
            }
            return true;
        }
        return false;
    }

    @Override
    protected QueryNode rewriteAggregate(PlanContext pc) throws Exception {
        QueryNode query = pc.getQueryState().getStatement().getQuery();
        if (!(query instanceof SelectNode)) {
            return null;
        }
        if (query.getGroupBy() != null && query.getGroupBy().size() > 0) {
            return null;
        }
        if (query.getOrderBy() != null && query.getOrderBy().size() > 0) {
            return null;
        }
        SelectNode select = (SelectNode) query;
        if (select.getLimit() != null) {
            return null;
        }
        ColumnList selectColumns = select.getSelectColumns();
        if (selectColumns == null || selectColumns.size() != 1) {
            return null;
        }
        ColumnName table = query.getTable();
        if (table.isJoin() || table.isSubquery() || table.isFunction() || table.isView()) {
            return null;
        }
        // Every expression must qualify; one expression that is not MIN or MAX aborts the rewrite.
        Iterator<Column> it = query.getExpressions().iterator();
        while (it.hasNext()) {
            if (!isMinMaxCandidate(it.next())) {
                return null;
            }
        }
        ColumnRef firstArg = null;
        FunctionCall firstFc = null;
        ColumnList subCols = null;
        // All candidates must apply the same function to the same column, ignoring case, so MIN(a)
        // with MAX(a), or MIN(a) with MIN(b), returns null. Each candidate becomes a
        // table-qualified column that keeps the call's alias.
        for (FunctionCall fc : this.candidates) {
            ColumnList args = fc.getArguments();
            if (args == null || args.size() > 1) {
                return null;
            }
            Expression firstArgExpr = (Expression) args.get(0);
            if (!(firstArgExpr instanceof ColumnRef)) {
                return null;
            }
            ColumnRef cr = (ColumnRef) firstArgExpr;
            if (firstArg == null) {
                firstArg = cr;
                firstFc = fc;
            } else if (!Strings.equalsIgnoreCase(firstArg.getName(), cr.getName()) || !Strings.equalsIgnoreCase(firstFc.getName(), fc.getName())) {
                return null;
            }
            ColumnRef newCr = new ColumnRef((ColumnName) table.clone(), cr.getName(), fc.getAlias());
            if (subCols == null) {
                subCols = new ColumnList();
            }
            subCols.add(newCr);
        }
        // No candidates remain when every call was already handled, so nothing is built.
        if (firstArg == null) {
            return null;
        }
        // MIN sorts ascending and MAX descending, so the first row holds the extreme value and
        // LIMIT 1 keeps only that row.
        boolean isAsc = Strings.equalsIgnoreCase(firstFc.getName(), minName);
        // The clone keeps the original table and filter; only the columns, the ordering and the
        // limit are replaced.
        SelectNode subSelect = (SelectNode) query.clone();
        subSelect.setSelectColumns(subCols);
        ColumnRef cr2 = new ColumnRef((ColumnName) table.clone(), firstArg.getName());
        SortItem oi = new SortItem(cr2, isAsc ? SortOrder.Asc : SortOrder.Desc, true, false);
        ColumnList ois = new ColumnList();
        ois.add(oi);
        subSelect.setOrderBy(ois);
        subSelect.setLimit(new LiteralValue(DataType.NUMBER, "1"));
        ColumnList outCols = new ColumnList();
        Iterator it2 = subCols.iterator();
        while (it2.hasNext()) {
            Column col = (Column) it2.next();
            ColumnList funcArgs = new ColumnList();
            // The outer aggregate reads the inner column by its alias: SELECT MAX(x) AS m FROM t
            // becomes SELECT MAX(m) over (SELECT t.x AS m FROM t ORDER BY t.x DESC LIMIT 1).
            funcArgs.add(new ColumnRef(col.getAlias()));
            outCols.add(new FunctionCall(isAsc ? minName : maxName, funcArgs));
        }
        // The sub-select takes the original table's alias, so references to that alias can still
        // find it.
        ColumnName subTable = ColumnName.fromQuery(subSelect).alias(table.getAlias()).build();
        SelectNode outerSelect = new SelectNode(query.getContext());
        outerSelect.setTable(subTable);
        outerSelect.setSelectColumns(outCols);
        return outerSelect;
    }

    @Override
    protected PlanResult plan(PlanNode node, PlanContext pc, boolean forceProvision) throws Exception {
        QueryState qs = pc.getQueryState();
        PlanStatus ps = node.getStatus(pc);
        // A Partial status runs a partial planner and records its result, then goes on to the base
        // planner only if that planner reports completion. None returns null, and any other status
        // goes straight to the base planner.
        switch (ps.getKind()) {
            case Partial:
                DependencyTracker dt = PlanUtil.createTracker(pc);
                PartialPlanner pp = new PartialPlanner(qs.getStatement(), node.getInput(), node.getOutput(), dt);
                pp.apply(ps, false);
                dt.record(ps, pp.getResult());
                if (pp.isComplete(false)) {
                    break;
                }
                return null;
            case None:
                return null;
            default:
                break;
        }
        return super.plan(node, pc, forceProvision);
    }
}
