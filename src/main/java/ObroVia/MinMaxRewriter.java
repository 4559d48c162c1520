package ObroVia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Rewrites a query made only of MIN/MAX over one column into an ordered sub-select limited to one row.
class MinMaxRewriter extends BaseRewriter {
    /**
     * Function names are compared case-insensitively.
     */
    private static String minName = "MIN";
    private static String maxName = "MAX";
    private List<FunctionCall> candidates = new ArrayList<>();

    public MinMaxRewriter(PlanContext pc, FunctionLookup functionLookup) {
        super(pc, functionLookup);
    }

    /**
     * True only for MIN or MAX with exactly one column argument; calls not yet handled are queued
     * in candidates.
     */
    private boolean isMinMaxCandidate(Expression eve) throws Exception {
        Function func = resolveFunction(eve);
        if (func == null) {
            return false;
        }
        if (Strings.equalsIgnoreCase(func.getName(), minName) || Strings.equalsIgnoreCase(func.getName(), maxName)) {
            ColumnList args = ((FunctionCall) eve).getArguments();
            if (args == null || args.size() != 1 || !(args.get(0) instanceof ColumnRef)) {
                return false;
            }
            if (!isHandled(func)) {
                this.candidates.add((FunctionCall) eve);
            }
            return true;
        }
        return false;
    }

    @Override
    protected QueryNode rewriteAggregate(PlanContext pc) throws Exception {
        // Each null return leaves the query unchanged.
        QueryNode qne = pc.getQueryState().getStatement().getQuery();
        if (!(qne instanceof SelectNode)) {
            return null;
        }
        // Grouping, ordering or a limit would clash with the ORDER BY and LIMIT 1 that the rewrite
        // adds.
        if (qne.getGroupBy() != null && qne.getGroupBy().size() > 0) {
            return null;
        }
        if (qne.getOrderBy() != null && qne.getOrderBy().size() > 0) {
            return null;
        }
        SelectNode sne = (SelectNode) qne;
        if (sne.getLimit() != null) {
            return null;
        }
        ColumnList sevcs = sne.getSelectColumns();
        if (sevcs == null || sevcs.size() != 1) {
            return null;
        }
        ColumnName fcn = qne.getTable();
        // Only a plain single table qualifies.
        if (fcn.isJoin() || fcn.isSubquery() || fcn.isFunction() || fcn.isView()) {
            return null;
        }
        // A single expression that is not a MIN/MAX candidate cancels the whole rewrite.
        Iterator<Column> it = qne.getExpressions().iterator();
        while (it.hasNext()) {
            if (!isMinMaxCandidate(it.next())) {
                return null;
            }
        }
        ColumnRef firstArg = null;
        FunctionCall firstFc = null;
        ColumnList subCols = null;
        for (FunctionCall fc : this.candidates) {
            ColumnList args = fc.getArguments();
            if (args == null || args.size() > 1) {
                return null;
            }
            Expression firstArgEve = (Expression) args.get(0);
            if (!(firstArgEve instanceof ColumnRef)) {
                return null;
            }
            ColumnRef cr = (ColumnRef) firstArgEve;
            if (firstArg == null) {
                firstArg = cr;
                firstFc = fc;
            } else if (!Strings.equalsIgnoreCase(firstArg.getName(), cr.getName()) || !Strings.equalsIgnoreCase(firstFc.getName(), fc.getName())) {
                return null;
            }
            ColumnRef newCr = new ColumnRef((ColumnName) fcn.clone(), cr.getName(), fc.getAlias());
            if (subCols == null) {
                subCols = new ColumnList();
            }
            subCols.add(newCr);
        }
        if (firstArg == null) {
            return null;
        }
        // MIN sorts ascending and MAX descending, so the first row holds the extreme. Example:
        // SELECT MAX(p) FROM t becomes SELECT MAX(alias) FROM (SELECT p FROM t ORDER BY p DESC
        // LIMIT 1).
        boolean isAsc = Strings.equalsIgnoreCase(firstFc.getName(), minName);
        SelectNode newSne = (SelectNode) qne.clone();
        newSne.setSelectColumns(subCols);
        ColumnRef cr2 = new ColumnRef((ColumnName) fcn.clone(), firstArg.getName());
        SortItem oi = new SortItem(cr2, isAsc ? SortOrder.Asc : SortOrder.Desc, true, false);
        ColumnList ois = new ColumnList();
        ois.add(oi);
        newSne.setOrderBy(ois);
        newSne.setLimit(new LiteralValue(DataType.NUMBER, "1"));
        ColumnList outCols = new ColumnList();
        Iterator it2 = subCols.iterator();
        while (it2.hasNext()) {
            Column col = (Column) it2.next();
            ColumnList funcArgs = new ColumnList();
            // The outer query reads each inner column by its alias and reapplies the same
            // function, so the outer query stays an aggregate.
            funcArgs.add(new ColumnRef(col.getAlias()));
            outCols.add(new FunctionCall(isAsc ? minName : maxName, funcArgs));
        }
        // The sub-select keeps the original table's alias.
        ColumnName newFn = ColumnName.fromQuery(newSne).alias(fcn.getAlias()).build();
        SelectNode outSne = new SelectNode(qne.getContext());
        outSne.setTable(newFn);
        outSne.setSelectColumns(outCols);
        return outSne;
    }

    @Override
    protected PlanResult plan(PlanNode node, PlanContext pc, boolean forceProvision) throws Exception {
        QueryState qs = pc.getQueryState();
        PlanStatus ps = node.getStatus(pc);
        // A partial plan continues only once the partial planner reports complete; no plan at all
        // gives null.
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
