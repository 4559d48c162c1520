/*
 * Combines SQL predicates under three-valued logic, where result is true, false or null for
 * unknown. addAnd and or first settle the result from any known operands. If it stays unknown and
 * both sides are active with value sets, the sets are merged through ValueMap and the SQL is
 * rebuilt from the merged values; otherwise the two texts are joined in parentheses. not negates a
 * condition in place. The diagnostic logging compares rebuilt text with the plain joined form and
 * changes no result.
 */
package ObroVia;

import java.util.ArrayList;
import java.util.List;

class SqlCondition
{
	private String sql;
	private Boolean result;
	private final boolean active;
	private final boolean propagated;
	private ValueSet valueSet;
	
	public SqlCondition(boolean active, String sql, Boolean result, boolean propagated, ValueSet valueSet)
	{
		this.active = active;
		this.sql = sql;
		// Empty text becomes the always-true 1=1, so later joins always have an operand.
		if(SqlText.isEmpty(sql))
			this.sql = "1=1";
		this.result = result;
		this.propagated = propagated;
		this.valueSet = valueSet;
	}
	
	private static String joinSql(SqlCondition c1, SqlCondition c2, String op)
	{
		// An inactive side becomes 1=1 and does not restrict; for example, active a=1 ANDed with
		// an inactive side gives (a=1 AND 1=1).
		String sql1 = c1.isActive() ? c1.getSql() : "1=1";
		String sql2 = c2.isActive() ? c2.getSql() : "1=1";
		return "(" + sql1 + op + sql2 + ")";
	}
	
	public Boolean getResult()
	{
		return result;
	}
	
	public String getSql()
	{
		return sql;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public boolean isUnknown()
	{
		return result == null;
	}
	
	public boolean isFalse()
	{
		return result != null && result.equals(false);
	}
	
	public boolean isTrue()
	{
		return result != null && result.equals(true);
	}
	
	/**
	 * Writes its outcome into condList instead of returning it: this, c, one new condition, or
	 * several distributed ones. Known results settle the AND first. True with unknown keeps only
	 * the unknown side, true with known takes the other result, and any false makes the whole AND
	 * false.
	 */
	public void addAnd(SqlCondition c, List<SqlCondition> condList, ReportQuery query) throws Exception
	{
		Boolean otherResult = null;
		if(isTrue())
		{
			if (c.isUnknown())
			{
				condList.add(c);
				return;
			}
			otherResult = c.result;
		}
		else if(c.isTrue())
		{
			if (isUnknown())
			{
				condList.add(this);
				return;
			}
			otherResult = result;
		}
		else if(isFalse() || c.isFalse())
			otherResult = false;
		boolean active = isActive() && c.isActive();
		boolean propagated = this.propagated || c.propagated;
		
		ValueSet mergedValues = null;
		// Values are merged only while the result is still unknown and both sides are active.
		if(otherResult == null && active && valueSet != null && c.valueSet != null)
			mergedValues = ValueMap.mergeValues(valueSet, c.valueSet, MergeMode.ValuePropagation, query.getContext());
		
		StringBuilder merged = null;
		if(mergedValues != null)
		{
			DiagnosticLog log = DiagnosticLogs.getLogger(query.getSettings());
			// A null operator comes from a value set whose operator is neither AND nor OR, and
			// then no text is built from the values.
			String op = joinOperator(mergedValues, " AND ");
			
			List<List<ConditionValue>> multiValues = null;
			List<ConditionValue> singleValues = null;
			if(op != null)
			{
				for(ConditionValue v : mergedValues.values())
				{
					if(v.isUnresolvable())
					{
						// One unresolvable value abandons the value-based text and makes the whole
						// AND false, so the plain joined text is built below instead.
						merged = null;
						multiValues = null;
						mergedValues = null;
						otherResult = false;
						log.log(LogMessage.UNRESOLVED_VALUE, LogLevel.WARNING);
						break;
					}
					// A ConditionValue with more than one resolved value is the
					// marker of an OR inside an AND. Collect these into multiValues
					// so they can be added to condList separately.
					List<ConditionValue> resolved = v.resolveValues(query);
					if(resolved != null && resolved.size() > 1)
					{
						if(multiValues == null)
							multiValues = new ArrayList<List<ConditionValue>>();
						multiValues.add(resolved);
					}
					else
					{
						if(singleValues == null)
							singleValues = new ArrayList<ConditionValue>();
						String sql = v.getSqlText();
						// For example, single values a=1 and b=2 under AND build (a=1) AND (b=2).
						merged = merged == null ? new StringBuilder("(").append(sql).append(")") : merged.append(op).append("(").append(sql).append(")");
						singleValues.add(v);
					}
				}
			}
			
			// Each alternative list becomes conditions that are ANDed with every combination so
			// far, and then the single values are ANDed into each. For example, alternatives a=1
			// and a=2 with single b=3 give one condition for each pairing of a=1 or a=2 with b=3.
			if(multiValues != null && condList != null)
			{
				List<SqlCondition> multiCond = new ArrayList<SqlCondition>();
				for(List<ConditionValue> vl : multiValues)
				{
					List<SqlCondition> cl = toConditions(vl, query);
					multiCond = distribute(cl, multiCond, query);
				}
				
				if(singleValues != null)
				{
					List<SqlCondition> cl = toConditions(singleValues, query);
					multiCond = distribute(cl, multiCond, query);
				}
				
				condList.addAll(multiCond);
				return;
			}
			
			// only mismatch information is generated, no functionality depends on it!
			if(!(log instanceof SilentLogger))
			{ // no need to do anything if we do not log stuff
				if(merged != null)
				{// check valueset representation which possibly can be used ...
					String top = this.getSql();
					String bottom = c.getSql();
					String stdRepresentation = "(" + top + ") AND (" + bottom + ")";
					String directMerged = merged.toString();
					if(!SqlText.isEquivalent(directMerged, stdRepresentation))
						log.log(LogMessage.MISMATCH_FORMAT.format(directMerged + LogMessage.SEPARATOR.getText() + stdRepresentation + LogMessage.SUFFIX.getText()), LogLevel.WARNING);
				}
			}
		}
		if(merged == null)
		{
			// Equivalent texts keep this alone rather than joining a predicate with itself.
			if(SqlText.isEquivalent(this.getSql(), c.getSql()))
			{
				condList.add(this);
				return;
			}
			merged = new StringBuilder(joinSql(this, c, " AND "));
		}
		
		SqlCondition newCond = new SqlCondition(active, merged.toString(), otherResult, propagated, mergedValues);
		condList.add(newCond);
	}
	
	/**
	 * Each value becomes an active, propagated condition with an unknown result and a value set
	 * holding only that value.
	 */
	private List<SqlCondition> toConditions(List<ConditionValue> l, ReportQuery query) throws Exception
	{
		List<SqlCondition> cl = new ArrayList<SqlCondition>();
		for(ConditionValue v : l)
		{
			String sql = v.getSqlText();
			ValueSet vs = new ValueSet(v.getKey(), v, query);
			SqlCondition cond = new SqlCondition(true, sql, null, true, vs);
			cl.add(cond);
		}
		return cl;
	}
	
	private List<SqlCondition> distribute(List<SqlCondition> cl1, List<SqlCondition> cl2, ReportQuery query) throws Exception
	{
		// An empty accumulator is filled with cl1 and returned. Otherwise every pair is ANDed into
		// a new list, so two conditions against two give four pairings.
		if(cl2.isEmpty())
		{
			cl2.addAll(cl1);
			return cl2;
		}
		List<SqlCondition> result = new ArrayList<SqlCondition>();
		for(SqlCondition c1 : cl1)
		{
			for(SqlCondition c2 : cl2)
			{
				c2.addAnd(c1, result, query);
			}
		}
		return result;
	}
	
	private String joinOperator(ValueSet vs, String defaultOp)
	{
		String op;
		if(vs == null)
			op = defaultOp;
		else
		{
			ValueSet.Operator vOp = vs.getOperator();
			// Only OR and AND map to text; any other operator yields null.
			op = vOp == ValueSet.Operator.OR ? " OR " : vOp == ValueSet.Operator.AND ? " AND " : null;
		}
		return op;
	}
	
	public SqlCondition or(SqlCondition c, boolean isTweak, ReportQuery query) throws Exception
	{
		// If this is not a tweak, both sides are unknown and either side is propagated, the method
		// returns null, so callers must allow for no condition.
		if(!isTweak && (this.propagated || c.propagated) && c.isUnknown() && this.isUnknown())
			return null;
		Boolean br = null;
		// False OR x is x, so a false side hands back the other side when that side is unknown.
		// Any true side makes the result true.
		if(isFalse())
		{
			if(c.isUnknown())
				return c;
			br = c.getResult();
		}
		else if(c.isFalse())
		{
			if(isUnknown())
				return this;
			br = this.getResult();
		}
		else if(isTrue() || c.isTrue())
		{
			br = true;
		}
		boolean active = isActive() && c.isActive();
		
		StringBuilder merged = null;
		ValueSet mergedValues = null;
		if(br == null && active && valueSet != null && c.valueSet != null)
			mergedValues = ValueMap.mergeValuesReverse(valueSet, c.valueSet, MergeMode.ValuePropagation, query.getContext());
		if(mergedValues != null)
		{
			String op = this.joinOperator(mergedValues, " OR ");
			if(op != null)
			{
				for(ConditionValue v : mergedValues.values())
				{
					// Unlike in addAnd, an unresolvable value is only skipped here.
					if(v.isUnresolvable())
						continue;
					String sql = v.getSqlText();
					merged = merged == null ? new StringBuilder("(").append(sql).append(")") : merged.append(op).append("(").append(sql).append(")");
				}
			}
			// If the operator is known but every value was skipped, nothing is left to join, so
			// the OR becomes TRUE.
			if(op != null && merged == null)
			{
				merged = new StringBuilder("TRUE");
				br = true;
			}
			
			// only mismatch information is generated, no functionality depends on it!
			DiagnosticLog log = DiagnosticLogs.getLogger(query.getSettings());
			if(!(log instanceof SilentLogger))
			{ // no need to do anything if we do not log stuff
				if(merged != null)
				{ // check valueset representation which possibly can be used ...
					String top = this.getSql();
					String bottom = c.getSql();
					String stdRepresentation = "(" + top + ") OR (" + bottom + ")";
					String directMerged = merged.toString();
					if(!SqlText.isEquivalent(directMerged, stdRepresentation))
						log.log(LogMessage.MISMATCH_FORMAT.format(directMerged + LogMessage.SEPARATOR.getText() + stdRepresentation + LogMessage.SUFFIX.getText()), LogLevel.WARNING);
				}
			}
		}

		if(merged == null)
			merged = new StringBuilder(joinSql(this, c, " OR "));
		// The combined condition is never marked propagated.
		return new SqlCondition(active, merged.toString(), br, false, mergedValues);
	}
	
	public SqlCondition not(ReportQuery query) throws Exception
	{
		String origSql = this.sql;
		String notSql = origSql != null ? "NOT (" + origSql + ")" : null;
		// The text is negated before the active check, so an inactive condition also carries the
		// NOT form.
		this.sql = notSql;
		
		if(!isActive())
		{
			// An inactive condition is set to true whatever result it held.
			result = true;
			return this;
		}
		
		// A known result flips; an unknown result stays unknown.
		if(isTrue())
			result = false;
		else if(isFalse())
			result = true;
		
		StringBuilder negated = null;
		ValueSet negatedValues = valueSet == null ? null : valueSet.propagate(MergeMode.ValuePropagation, query.getContext());
		if(negatedValues != null)
		{
			String op = joinOperator(negatedValues, " AND ");
			if(op != null)
			{
				for(ConditionValue v : negatedValues.values())
				{
					if(v.isUnresolvable())
					{
						negated = null;
						negatedValues = null;
						break;
					}
					String sql = v.getSqlText();
					// An empty value text, like an unresolvable value, drops both the value-based
					// text and the value set.
					if(SqlText.isEmpty(sql))
					{
						negated = null;
						negatedValues = null;
						break;
					}
					negated = negated == null ? new StringBuilder("(").append(sql).append(")") : negated.append(op).append("(").append(sql).append(")");
				}
			}
			
			// only mismatch information is generated, no functionality depends on it!
			DiagnosticLog log = DiagnosticLogs.getLogger(query.getSettings());
			if(!(log instanceof SilentLogger))
			{ // no need to do anything if we do not log stuff
				if(negated != null)
				{ // check valueset representation which possibly can be used ...
					String directNegated = negated.toString();
					if(!SqlText.isEquivalent(directNegated, notSql))
					{
						log.log(LogMessage.MISMATCH_FORMAT.format(directNegated + LogMessage.SEPARATOR.getText() + notSql + LogMessage.SUFFIX.getText()), LogLevel.WARNING);
					}
				}
			}
		}
		
		if(negated != null)
			this.sql = negated.toString();
		// The value set is replaced even with null, so a dropped or absent negation leaves no
		// value set.
		this.valueSet = negatedValues;
		
		return this;
	}
}
