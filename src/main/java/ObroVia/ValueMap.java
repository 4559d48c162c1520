/*
 * Maps each column to a set of values and merges instead of replacing. putMerged combines a new
 * set with the stored one, and extract returns a merged set for the given mode, bound to its
 * column. The static helpers accept null for either argument.
 */
package ObroVia;

import java.util.HashMap;

class ValueMap extends HashMap<ColumnName, ValueSet>
{
	/**
	 * When only the second set exists, it is merged with null, so it still goes through merge
	 * rather than being returned as it is.
	 */
	public static ValueSet mergeValues(final ValueSet set, final ValueSet set2, final MergeMode mergeMode, final MergeContext mergeContext) throws Exception
	{
		if (set != null)
		{
			return set.merge(set2, mergeMode, mergeContext);
		}
		if (set2 != null)
		{
			return set2.merge(set, mergeMode, mergeContext);
		}
		return null;
	}

	/**
	 * Same null handling as mergeValues, but using the reverse merge.
	 */
	public static ValueSet mergeValuesReverse(final ValueSet set, final ValueSet set2, final MergeMode mergeMode, final MergeContext mergeContext) throws Exception
	{
		if (set != null)
		{
			return set.mergeReverse(set2, mergeMode, mergeContext);
		}
		if (set2 != null)
		{
			return set2.mergeReverse(null, mergeMode, mergeContext);
		}
		return null;
	}

	/**
	 * A null set is ignored. An existing entry is merged with the new one in ValuePropagation
	 * mode, and a null merge result leaves the stored entry unchanged.
	 */
	public void putMerged(final ColumnName key, final ValueSet set, final MergeContext mergeContext) throws Exception
	{
		if (set == null)
		{
			return;
		}
		ValueSet value = null;
		if (this.containsKey(key))
		{
			value = this.get(key);
		}
		if (value == null)
		{
			this.put(key, set);
		}
		else
		{
			final ValueSet mergeValues = mergeValues(value, set, MergeMode.ValuePropagation, mergeContext);
			if (mergeValues != null)
			{
				this.put(key, mergeValues);
			}
		}
	}

	/**
	 * A missing key gives null. Otherwise the stored set is merged with null in the given mode,
	 * narrowed by forMode, and bound to the key with n only when n is not negative.
	 */
	public ValueSet extract(final ColumnName key, final int n, final MergeMode mergeMode, final MergeContext mergeContext) throws Exception
	{
		ValueSet value = null;
		if (this.containsKey(key))
		{
			value = this.get(key);
		}
		ValueSet result = (value == null) ? null : value.merge(null, mergeMode, mergeContext);
		if (result != null)
		{
			result = result.forMode(mergeMode);
		}
		if (result != null && n >= 0)
		{
			result.bind(key, n);
		}
		return result;
	}
}
