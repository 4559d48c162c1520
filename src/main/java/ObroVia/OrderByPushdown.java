/*
 * Optional rewrite for a query whose projection has exactly one non-composite column. It splits
 * the query into an upper and a lower SubqueryPlan. The lower plan reads the source, and the upper
 * plan selects that item from it. The lower plan's order items are then transformed and moved up.
 * When only a leading prefix of those items can be pushed, that prefix stays below and its
 * positions are recorded in the pushdown context.
 */
package ObroVia;

import java.util.Hashtable;
import java.util.List;

/**
 * Moves the order by of a query with a single select item into a nested subquery plan.
 */
public class OrderByPushdown extends PushdownRule
{
	public OrderByPushdown(QueryBlock qb)
	{
		super(qb);
	}

	@Override
	public boolean isMandatory()
	{
		return false;
	}

	/**
	 * Matching uses reference identity: either the same object, or an OrderItem whose expression
	 * is the very same instance.
	 */
	private static boolean matchesItem(OrderItem item, Object expr)
	{
		if (expr == item)
			return true;
		else if (expr instanceof OrderItem)
			return ((OrderItem)expr).getExpression() == item.getExpression();
		else
			return false;
	}

	public static ColumnList<OrderItem> pushOrderBy(boolean isFlat, QueryBlock qb, PushdownContext filter,
			ColumnList<OrderItem> orderList, ColumnName item,
			ColumnList<Column> parentCList,
			ColumnList<Column> viewCList,
			Hashtable<String, String> alias,
			ColumnList<Column> parentCArgs)
					throws Exception
	{
		ColumnList<OrderItem> orderList2 = new ColumnList<OrderItem>();    // The set of order by items pushed out from this query

		if (orderList == null || orderList.size() == 0)
			return orderList2;    // do nothing

		List ol = qb.getClauseItems(Clause.OrderBy);
		ColumnList<Column> pushedExprs = new ColumnList<Column>();
		int cnt = 0;

		// Count the leading order items that are not in the order by clause themselves and whose expressions can be pushed.
		for (OrderItem oItem : orderList)
		{
			// Once isFlat turns false it stays false, so cnt counts only the leading run of
			// pushable items.
			for (int i = 0; isFlat && i < ol.size(); ++i)
				if (matchesItem(oItem, ol.get(i)))
					isFlat = false;
			// collectPushable runs before the && check, so pushed expressions are still gathered
			// for the items after that prefix.
			isFlat = collectPushable(oItem.getExpression(), ol, pushedExprs, qb, true) && isFlat;

			if (isFlat) ++cnt;
		}

		Hashtable<Expression, Expression> transforms
		= buildTransforms(filter, qb, pushedExprs, item, parentCList, viewCList, alias, parentCArgs, Clause.OrderBy);

		// When no leading item qualifies, every item moves to the returned list and none remain in
		// the lower order list.
		if (cnt == 0)
		{
			for (OrderItem oItem : orderList)
			{
				Expression e = transform(oItem.getExpression(), transforms);
				orderList2.add(new OrderItem(e, oItem.getDirection(), oItem.getNullOrdering(), oItem.getCollation()));
			}
			orderList.clear();
		}
		else
		{
			String s = "";
			int j = 0;

			for (OrderItem oItem : orderList)
			{
				Expression e = transform(oItem.getExpression(), transforms);
				orderList2.add(new OrderItem(e, oItem.getDirection(), oItem.getNullOrdering(), oItem.getCollation()));

				// With three items of which the first two qualify, s becomes "0,1," and the lower
				// list is trimmed to two items, while all three are returned.
				if (j < cnt)
					s += j + ",";

				++j;
			}

			filter.getProperties().put("__partially_pushed_order_by_items__", s);

			// trimming order list
			while (orderList.size() > cnt)
				orderList.removeAt(orderList.size() - 1);
		}

		return orderList2;
	}

	@Override
	protected QueryBlockPlan apply(QueryBlock qb, PushdownContext subs) throws Exception
	{
		QueryNode op = qb.getRootNode();
		if (!(op instanceof ProjectNode))
			return null;

		ColumnList itemList = ((ProjectNode)op).getColumns();
		ColumnName item = (itemList.size() > 0) ? (ColumnName)itemList.get(0) : null;

		if ( itemList.size() > 1 || item == null || item.isComposite() )     // can only handle a single select item
			return null;

		// Collection sources get a lower plan in Immediate generation mode.
		Object from = qb.resolve((SourceNode)op.getSource());
		SubqueryPlan upper = new SubqueryPlan((ProjectNode)op);
		SubqueryPlan lower = null;

		if ((from instanceof TableSource && ((TableSource)from).isCollection()) ||
				from instanceof CollectionSource)
			lower = new SubqueryPlan((ProjectNode)op, true, SubqueryPlan.GenerationMode.Immediate);
		else
			lower = new SubqueryPlan((ProjectNode)op);

		// The lower plan drops its order and distinct expressions, and the upper plan drops its
		// join and join filter.
		lower.setOrderByExpression((Expression)null);
		lower.setDistinctExpression((Expression)null);
		upper.setJoin((JoinSpec)null);
		upper.setJoinFilter((JoinSpec)null);

		upper.copySelectList(new ColumnList<Expression>(), lower.getSelectList());

		ColumnName exprItem = ColumnName.builder(op.getAlias()).source(lower).alias(op.getSource().getName()).build();

		upper.setSelectItem(exprItem);
		ColumnList<Column> viewColumns = lower.getViewColumns(), upperColumns = new ColumnList<Column>();
		upper.collectColumns(upperColumns);
		ColumnList<Column> lowerColumns = new ColumnList<Column>();
		lower.collectColumns(lowerColumns);

		// As in the earlier checks, returning null produces no plan.
		if( ! canPushDown(subs, qb, viewColumns, exprItem, upperColumns, lowerColumns, null, upper.getParentColumns())) return null;
		// The initial flatten flag comes from the query block and is then narrowed item by item in
		// pushOrderBy.
		upper.setOrderItems(pushOrderBy(qb.canFlatten(true), qb, subs, lower.getOrderItems(), exprItem, upperColumns, lowerColumns, null, upper.getParentColumns()));
		deregisterParameters(lowerColumns, subs);

		return upper;
	}
}
