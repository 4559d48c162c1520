/*
 * Resolves SQL function names and calls to Function objects from several sources: an optional
 * FunctionLookup service from the session, a static map of built-ins, a lazily built per-instance
 * cache of server functions, and per-registry local and shared tables. findFunction takes a
 * selector n: 1 searches built-ins, 2 searches the server cache, and 0 searches both in an order
 * set by the mode, with the local and shared tables as fallback. lookupCall and resolveCall pick
 * that selector from the mode and from canPushDown, which looks at the planner result, argument
 * qualifiers and nested calls. initialize must run before lookups so that the service and mode are
 * loaded; forQuery does this for the registries it creates.
 */
package ObroVia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public final class SqlFunctionRegistry implements FunctionLookup
{
	/**
	 * Keyed by upper-case name and static, so additions made through registerFunction are seen by
	 * every registry.
	 */
	private static TreeMap<String, Function> builtins;
	/**
	 * Aggregates from registerFunction, in registration order; a registry copies them into its
	 * cache only when that cache is first built.
	 */
	private static List<Function> customFunctions;
	static  {
		registerBuiltins();
	}

	/**
	 * Built once by getCache and never rebuilt, so later config changes or registrations do not
	 * reach it.
	 */
	private Hashtable<String, Function> cache;
	private Hashtable<String, Function> localFunctions;
	/**
	 * Consulted by findFunction only while useShared is true.
	 */
	private Hashtable<String, Function> sharedFunctions;
	private boolean useShared = true;
	private QueryBlock queryBlock;
	private final SessionConfig context;
	private FunctionLookup delegate;
	private String defaultMode;
	private boolean supportsSeparateParams;

	public SqlFunctionRegistry(final SessionConfig context)
	{
		this(context, null);
	}

	public SqlFunctionRegistry(final SessionConfig context, final SqlFunctionRegistry registry)
	{
		this.context = context;
		if (registry != null)
		{
			// The maps are shared by reference, so entries later added through either registry are
			// visible to both, unless a map was still null here and one side creates its own
			// later.
			this.sharedFunctions = registry.sharedFunctions;
			this.localFunctions = registry.localFunctions;
		}
	}

	public void initialize()
	{
		// The service is tried first by findFunction, lookupCall and isAggregateFunction; a null
		// result falls through to this registry's own tables.
		this.delegate = (FunctionLookup)this.context.getService(FunctionLookup.class);
		// Defaults to WithoutPrecedence, which makes a mode-0 lookup try built-ins before the
		// server cache.
		this.defaultMode = this.context.getString(ConfigKey.SourceResolvesFunctions, "WithoutPrecedence");
		this.supportsSeparateParams = this.context.getBoolean(ConfigKey.SupportServerFuncWithSeparateParams, false);
	}

	public static void registerBuiltins()
	{
		// Calling this again replaces the map and drops any non-aggregates added since through
		// registerFunction.
		SqlFunctionRegistry.builtins = BuiltinRegistry.createMap();
		SqlFunctionRegistry.builtins.put("CASE", new CaseFunction());
		SqlFunctionRegistry.builtins.put("CAST", new CastFunction());
		SqlFunctionRegistry.builtins.put("ISNULL", new IsNullFunction2());
		SqlFunctionRegistry.builtins.put("SCOPE_IDENTITY", new ScopeIdentityFunction());
		SqlFunctionRegistry.builtins.put("SYSTEM_VARIABLE", new SystemVariableFunction());
	}

	/**
	 * The new registry reloads the service and settings from the same session but shares this
	 * one's local and shared maps and useShared flag; its own cache starts empty and is built on
	 * first use.
	 */
	public SqlFunctionRegistry forQuery(final QueryBlock queryBlock)
	{
		final SqlFunctionRegistry registry = new SqlFunctionRegistry(this.context);
		registry.initialize();
		registry.localFunctions = this.localFunctions;
		registry.sharedFunctions = this.sharedFunctions;
		registry.useShared = this.useShared;
		registry.queryBlock = queryBlock;
		return registry;
	}

	public static void registerFunction(final Function function)
	{
		// A null function or empty name is ignored. Non-aggregates go into the built-in map and
		// replace any entry with the same upper-case name; aggregates are appended to the list,
		// duplicates included.
		final String name = (function == null) ? null : function.getName();
		if (ConfigUtils.isNullOrEmpty(name))
		{
			return;
		}
		final String upper = name.toUpperCase();
		if (function.isAggregate())
		{
			if (SqlFunctionRegistry.customFunctions == null)
			{
				SqlFunctionRegistry.customFunctions = new ArrayList<Function>();
			}
			SqlFunctionRegistry.customFunctions.add(function);
		}
		else
		{
			SqlFunctionRegistry.builtins.put(upper, function);
		}
	}

	public void addLocalFunction(final Function function)
	{
		final String name = (function == null) ? null : function.getName();
		if (ConfigUtils.isNullOrEmpty(name))
		{
			return;
		}
		// Keys are upper-cased so lookups match regardless of case; a later function with the same
		// name replaces the earlier one.
		final String upper = name.toUpperCase();
		if (this.localFunctions == null)
		{
			this.localFunctions = new Hashtable<String, Function>();
		}
		this.localFunctions.put(upper, function);
	}

	public void setUseShared(final boolean useShared)
	{
		this.useShared = useShared;
	}

	@Override
	public Function findFunction(final String name, final int n, String defaultMode)
	{
		// A null mode falls back to the one loaded by initialize.
		if (defaultMode == null)
		{
			defaultMode = this.defaultMode;
		}
		Function function = null;
		if (this.delegate != null)
		{
			// Exceptions from the service are discarded, so a failing service behaves as if it
			// found nothing.
			try
			{
				function = this.delegate.findFunction(name, n, defaultMode);
				if (function != null)
				{
					return function;
				}
			}
			catch (Exception ex) {}
		}
		final Hashtable<String, Function> cache = this.getCache();
		final String upper = name.toUpperCase();
		// Worked case: with n = 2, mode FullFunction and a name myFn not in the cache, the result
		// is createFunction("myFn"). With mode UnregisteredFunction the same call creates it only
		// when MYFN is not a built-in. In any other mode, n = 2 without a cache hit goes on to the
		// local and shared tables.
		if (n == 1)
		{
			if (SqlFunctionRegistry.builtins.containsKey(upper))
			{
				return SqlFunctionRegistry.builtins.get(upper);
			}
		}
		else if (n == 2)
		{
			if (cache.containsKey(upper))
			{
				return cache.get(upper);
			}
			if (ConfigUtils.stringsEqual("FullFunction", defaultMode))
			{
				return createFunction(name);
			}
			if (ConfigUtils.stringsEqual("UnregisteredFunction", defaultMode) && !SqlFunctionRegistry.builtins.containsKey(upper))
			{
				return createFunction(name);
			}
		}
		else if (n == 0)
		{
			// Search order: WithoutPrecedence tries built-ins and then the cache, Disable tries
			// built-ins alone, and any other mode tries the cache and then built-ins.
			if (ConfigUtils.stringsEqual("WithoutPrecedence", defaultMode))
			{
				if (SqlFunctionRegistry.builtins.containsKey(upper))
				{
					return SqlFunctionRegistry.builtins.get(upper);
				}
				if (cache.containsKey(upper))
				{
					return cache.get(upper);
				}
			}
			else
			{
				if (ConfigUtils.stringsEqual("Disable", defaultMode))
				{
					if (SqlFunctionRegistry.builtins.containsKey(upper))
					{
						return SqlFunctionRegistry.builtins.get(upper);
					}
				}
				else
				{
					if (cache.containsKey(upper))
					{
						return cache.get(upper);
					}
					if (SqlFunctionRegistry.builtins.containsKey(upper))
					{
						return SqlFunctionRegistry.builtins.get(upper);
					}
				}
			}
		}
		// Local functions win over shared ones; shared ones are skipped when useShared is false.
		if (this.localFunctions != null && this.localFunctions.containsKey(upper))
		{
			function = this.localFunctions.get(upper);
		}
		if (function == null && this.useShared && this.sharedFunctions != null && this.sharedFunctions.containsKey(upper))
		{
			function = this.sharedFunctions.get(upper);
		}
		if (function != null)
		{
			// A built-in lookup (n = 1) turns down an aggregate from these tables and returns
			// null; otherwise the local or shared match, or null, is returned.
			if (n == 1 && function.isAggregate())
			{
				return null;
			}
			if (n == 2 && !function.isAggregate())
			{
				return function;
			}
		}
		return function;
	}

	@Override
	public Function lookupCall(final FunctionCall functionCall, final boolean withoutPlanner) throws Exception
	{
		if (this.delegate != null)
		{
			// Unlike in findFunction, exceptions from the service here reach the caller.
			final Function lookupCall = this.delegate.lookupCall(functionCall, withoutPlanner);
			if (lookupCall != null)
			{
				return lookupCall;
			}
		}
		Planner planner = null;
		// Without a planner, canPushDown skips its planner analysis and decides from the function,
		// its arguments and its nested calls alone.
		if (!withoutPlanner)
		{
			planner = this.context.getPlanner();
		}
		return resolveCall(this, planner, this.queryBlock, functionCall, this.defaultMode);
	}

	public void addSharedFunction(final Function function) throws Exception
	{
		final String name = (function == null) ? null : function.getName();
		if (ConfigUtils.isNullOrEmpty(name))
		{
			return;
		}
		final String upper = name.toUpperCase();
		// Uses the mode-0 lookup, so a name already known to the service, to the built-ins or
		// cache as the mode allows, or to the local or shared tables makes this throw an SQL
		// error.
		if (this.findFunction(name, 0, this.defaultMode) != null)
		{
			throw ErrorFactory2.create(ErrorCategory.SQL, "The function '{0}' already exists.", new Object[] { name });
		}
		if (this.sharedFunctions == null)
		{
			this.sharedFunctions = new Hashtable<String, Function>();
		}
		this.sharedFunctions.put(upper, function);
	}

	public Hashtable<String, Function> getCache()
	{
		if (this.cache == null)
		{
			this.cache = new Hashtable<String, Function>();
			// Names from the ServerSideFunctions setting are upper-cased, and only the first of
			// any duplicates is kept; for example, FOO and foo give one entry made by
			// createFunction("FOO").
			final String[] names = this.context.getStringArray(ConfigKey.ServerSideFunctions, (String[])null);
			for (int n = 0; names != null && n < names.length; ++n)
			{
				final String upper = names[n].toUpperCase();
				if (!this.cache.containsKey(upper))
				{
					this.cache.put(upper, createFunction(upper));
				}
			}
			// Registered aggregates are added after the configured names and overwrite an entry
			// with the same upper-case name.
			if (SqlFunctionRegistry.customFunctions != null)
			{
				for (int i = 0; i < SqlFunctionRegistry.customFunctions.size(); ++i)
				{
					final Function function = SqlFunctionRegistry.customFunctions.get(i);
					if (function != null)
					{
						final String name = function.getName();
						if (!ConfigUtils.isNullOrEmpty(name))
						{
							this.cache.put(name.toUpperCase(), function);
						}
					}
				}
			}
		}
		return this.cache;
	}

	public boolean getSupportsSeparateParams()
	{
		return this.supportsSeparateParams;
	}

	/**
	 * The query is local-only when there is no query block or source, or its source table is
	 * local. Disable always goes through createAggregate. FullFunction reaches the server table
	 * only for non-local queries, or when no-table queries are supported. In all other modes
	 * canPushDown chooses between the server table (2) and builtins (1).
	 */
	public static Function resolveCall(final SqlFunctionRegistry lookup, final Planner planner, final QueryBlock queryBlock, final FunctionCall functionCall, final String mode) throws Exception
	{
		final String name = functionCall.getName();
		final boolean noTableQuery = lookup.context.getBoolean(ConfigKey.SupportNoTableQuery, false);
		final boolean localOnly = queryBlock == null || queryBlock.getSource() == null || TableNames.isLocal(queryBlock.getSource().getName());
		Function function = null;
		// Mode names are compared ignoring case here.
		if (mode != null && mode.equalsIgnoreCase("Disable"))
		{
			function = createAggregate(lookup, name, localOnly);
		}
		else if (mode != null && mode.equalsIgnoreCase("FullFunction") && (!localOnly || noTableQuery))
		{
			// Lookup failures in this branch are discarded and replaced by createFunction, so the
			// FullFunction branch always yields a function.
			try
			{
				function = lookup.findFunction(name, 2, null);
			}
			catch (Exception ex) {}
			if (function == null)
			{
				function = createFunction(name);
			}
		}
		else
		{
			final boolean pushDown = canPushDown(lookup, planner, queryBlock, functionCall);
			if (pushDown)
			{
				function = lookup.findFunction(name, 2, null);
			}
			else
			{
				function = lookup.findFunction(name, 1, null);
			}
			// Example: with mode UnregisteredFunction, a source table that is not local,
			// canPushDown false and no built-in match, the result is a new GenericFunction under
			// the upper-case name.
			if (function == null && mode != null && mode.equalsIgnoreCase("UnregisteredFunction") && (!localOnly || noTableQuery))
			{
				function = new GenericFunction(name.toUpperCase(), -99, 0, 1000);
			}
		}
		return function;
	}

	private static boolean canPushDown(final SqlFunctionRegistry registry, final Planner planner, final QueryBlock queryBlock, final FunctionCall functionCall) throws Exception
	{
		// A known non-aggregate is never pushed down, and an aggregate that requires pushdown
		// always is; an unknown name or any other aggregate goes on to the later checks.
		final Function function = registry.findFunction(functionCall.getName(), 0, null);
		if (function != null)
		{
			if (!function.isAggregate())
			{
				return false;
			}
			if (function.isPushdownRequired())
			{
				return true;
			}
		}
		if (planner != null && queryBlock != null)
		{
			// The planner is run for every call checked, including each nested call reached by the
			// recursion below; if it lists this call among its function calls, the result is
			// false.
			final List calls = planner.analyze(new PlanRequest(registry.context, new PlanOptions(new QueryPlan(queryBlock), 1))).getFunctionCalls();
			final boolean listed = calls != null && calls.contains(functionCall);
			if (listed)
			{
				return false;
			}
		}
		if (hasMixedTableArgs(registry, functionCall, registry.getSupportsSeparateParams(), queryBlock))
		{
			return false;
		}
		// Any nested function argument that cannot be pushed down makes the whole call not
		// pushable.
		for (final Expression expression : functionCall.getArguments())
		{
			if (expression instanceof FunctionCall && !canPushDown(registry, planner, queryBlock, (FunctionCall)expression))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean hasMixedTableArgs(final FunctionLookup lookup, final FunctionCall functionCall, final boolean separateParams, final QueryBlock queryBlock)
	{
		// Holds the first qualifier seen; only column-reference arguments are examined.
		String tableName = null;
		final ColumnList arguments = functionCall.getArguments();
		for (int i = 0; i < arguments.size(); ++i)
		{
			final Expression argument = (Expression)arguments.get(i);
			if (argument instanceof ColumnRef)
			{
				final ColumnRef columnRef = (ColumnRef)argument;
				final ColumnName qualifier = columnRef.getQualifier();
				// With separate parameters supported, qualifiers are not compared at all. Example:
				// f(a.x, b.y) returns true on reaching b, while f(a.x, a.y) goes on.
				if (qualifier != null && !separateParams)
				{
					if (tableName != null)
					{
						if (!ConfigUtils.stringsEqual(tableName, qualifier.getName()))
						{
							return true;
						}
					}
					else
					{
						tableName = qualifier.getName();
					}
				}
				// A qualified reference into a derived table is followed to that table's column,
				// and a function found there that requires pushdown also counts as mixed.
				final Expression resolved = resolveAlias(columnRef, queryBlock);
				if (resolved instanceof FunctionCall)
				{
					final Function function = lookup.findFunction(((FunctionCall)resolved).getName(), 0, null);
					if (function != null && function.isPushdownRequired())
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private static Expression resolveAlias(final ColumnRef columnRef, final QueryBlock queryBlock)
	{
		// Only qualified references in a select block are resolved; anything else comes back
		// unchanged.
		if (!(queryBlock instanceof SelectQueryBlock))
		{
			return columnRef;
		}
		if (columnRef.getQualifier() == null || ConfigUtils.isNullOrEmpty(columnRef.getQualifier().getName()))
		{
			return columnRef;
		}
		final String qualifierName = columnRef.getQualifier().getName();
		final ColumnList tables = ((SelectQueryBlock)queryBlock).getTableRefs();
		// Derived table references are searched before derived select columns, and the first
		// column that matches by name wins.
		for (int i = 0; i < tables.size(); ++i)
		{
			final ColumnName columnName = (ColumnName)tables.get(i);
			if (columnName.isDerived() && ConfigUtils.stringsEqual(columnName.getName(), qualifierName))
			{
				final ColumnSource source = columnName.getSource();
				final Column column = findByName(columnRef.getName(), source.getColumns());
				if (column != null)
				{
					return column;
				}
			}
		}
		final ColumnList selectColumns = ((SelectQueryBlock)queryBlock).getSelectColumns();
		for (int j = 0; j < selectColumns.size(); ++j)
		{
			final SelectColumn selectColumn = (SelectColumn)selectColumns.get(j);
			if (selectColumn.getColumnName().isDerived() && ConfigUtils.stringsEqual(selectColumn.getColumnName().getName(), qualifierName))
			{
				final ColumnSource source = selectColumn.getColumnName().getSource();
				final Column column = findByName(columnRef.getName(), source.getColumns());
				if (column != null)
				{
					return column;
				}
			}
		}
		return columnRef;
	}

	private static Column findByName(final String name, final ColumnList<Column> list)
	{
		// Returns the first column whose name matches, or null for an empty name or an empty list.
		if (ConfigUtils.isNullOrEmpty(name) || list == null || list.size() == 0)
		{
			return null;
		}
		for (int i = 0; i < list.size(); ++i)
		{
			if (ConfigUtils.stringsEqual(name, list.get(i).getName()))
			{
				return list.get(i);
			}
		}
		return null;
	}

	@Override
	public boolean isAggregateFunction(final ColumnName columnName, final FunctionCall functionCall, final boolean withoutPlanner)
	{
		// A true from the service decides at once, while a false still lets this registry's own
		// lookup answer; any lookup failure counts as not aggregate.
		if (this.delegate != null && this.delegate.isAggregateFunction(columnName, functionCall, withoutPlanner))
		{
			return true;
		}
		try
		{
			final Function lookupCall = this.lookupCall(functionCall, withoutPlanner);
			return lookupCall != null && lookupCall.isAggregate();
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Returns new instances for a fixed set of names matched ignoring case, passing true to the
	 * aggregates when the query reads a non-local source; any other name falls back to the
	 * built-in lookup.
	 */
	private static Function createAggregate(final FunctionLookup functionLookup, final String name, final boolean localOnly) throws Exception
	{
		if (name.equalsIgnoreCase("CAST"))
		{
			return new CastFunction();
		}
		if (name.equalsIgnoreCase("CASE"))
		{
			return new CaseFunction();
		}
		if (name.equalsIgnoreCase("ISNULL"))
		{
			return new IsNullFunction2();
		}
		if (name.equalsIgnoreCase("COUNT"))
		{
			return new CountFunction(!localOnly);
		}
		if (name.equalsIgnoreCase("COUNT_BIG"))
		{
			return new BigCountFunction(!localOnly);
		}
		if (name.equalsIgnoreCase("SUM"))
		{
			return new SumFunction(!localOnly);
		}
		if (name.equalsIgnoreCase("AVG"))
		{
			return new AvgFunction(!localOnly);
		}
		if (name.equalsIgnoreCase("MIN"))
		{
			return new MinFunction(!localOnly);
		}
		if (name.equalsIgnoreCase("MAX"))
		{
			return new MaxFunction(!localOnly);
		}
		if (name.equalsIgnoreCase("STRING_AGG"))
		{
			return new StringAggFunction(!localOnly);
		}
		return functionLookup.findFunction(name, 1, null);
	}

	public static Function createFunction(final String s)
	{
		Function function = null;
		// Fixed names, matched ignoring case, get new instances with set data types; for example,
		// COUNT uses Types.INTEGER and COUNT_BIG uses Types.BIGINT.
		if (s.equalsIgnoreCase("SUM"))
		{
			function = new GenericFunction("SUM", -99, 1, 1, true);
		}
		else if (s.equalsIgnoreCase("AVG"))
		{
			function = new GenericFunction("AVG", -99, 1, 1, true);
		}
		else if (s.equalsIgnoreCase("MIN"))
		{
			function = new GenericFunction("MIN", -99, 1, 1, true);
		}
		else if (s.equalsIgnoreCase("MAX"))
		{
			function = new GenericFunction("MAX", -99, 1, 1, true);
		}
		else if (s.equalsIgnoreCase("COUNT"))
		{
			function = new GenericFunction("COUNT", Types.INTEGER, 0, 1, true);
		}
		else if (s.equalsIgnoreCase("COUNT_BIG"))
		{
			function = new GenericFunction("COUNT_BIG", Types.BIGINT, 1, 1, true);
		}
		else if (s.equalsIgnoreCase("COUNT_DISTINCT"))
		{
			function = new GenericFunction("COUNT_DISTINCT", Types.INTEGER, 1, 1, true);
		}
		else if (s.equalsIgnoreCase("STRING_AGG"))
		{
			function = new GenericFunction("STRING_AGG", Types.VARCHAR, 1, 1, true);
		}
		else if (s.equalsIgnoreCase("CASE"))
		{
			function = new CaseFunction(true);
		}
		else if (s.equalsIgnoreCase("CAST"))
		{
			function = new CastFunction(true);
		}
		else if (s.equalsIgnoreCase("EXPR"))
		{
			function = new ExprFunction(true);
		}
		else if (s.equalsIgnoreCase("ISNULL"))
		{
			function = new IsNullFunction2(true);
		}
		else
		{
			// Other names keep -99 unless a built-in stored under exactly this string reports a
			// different data type, which is then used instead.
			int dataType = -99;
			if (SqlFunctionRegistry.builtins.containsKey(s))
			{
				final Function builtin = SqlFunctionRegistry.builtins.get(s);
				if (builtin != null && builtin.getDataType(null) != -99)
				{
					dataType = builtin.getDataType(null);
				}
			}
			function = new GenericFunction(s, dataType, 0, 255);
		}
		return function;
	}
}
