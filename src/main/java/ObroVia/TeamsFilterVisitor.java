/*
 * A filter checker over the base query builder. It turns paging off for every query it builds and
 * rejects count function columns. It walks filter expressions to decide which comparisons are
 * supported, marking many of the others as unsupported in the WHERE clause. ensureTableInfo keeps
 * tableInfo a TableInfo, so checkExpression can cast it before setting the table name and
 * connection. getAccessLevel maps a table and the column being propagated to a Restriction.
 */
package ObroVia;

public class TeamsFilterVisitor extends ODataQueryBuilder
{
    @Override
    protected SqlQuery createQuery(QueryRequest combinedRequest)
    {
        // Assigned before delegating, so the mode is already set while the base method runs.
        this.pagingMode = "none";
        return super.createQuery(combinedRequest);
    }

    @Override
    protected boolean checkColumn(ColumnRef columnRef, FunctionLookup functionInfo) {
        // A function call named count, in any case, is rejected without consulting the base; every
        // other column goes to the base check.
        boolean result = !(columnRef instanceof FunctionCall && ConfigUtils.equalsIgnoreCase(columnRef.getName(),"count"));
        return result ? super.checkColumn(columnRef, functionInfo) : result;
    }

    @Override
    protected boolean checkExpression(Expression expression, FunctionLookup functionInfo)
    {
        // make sure the table info exists
        try
        {
            // Failure is ignored. ensureTableInfo assigns a TableInfo before calling the
            // base method, so the casts below still hold.
            ensureTableInfo();
        } catch (Exception e)
        {
        }

        ((TableInfo) tableInfo).setTableName(entity.getName());
        ((TableInfo) tableInfo).setConnection((ConnectionConfig) config);

        // Both sides are checked before the results are combined, so unsupported parts on the
        // right are still marked when the left has already failed.
        if (expression instanceof BinaryExpression)
        {
            boolean leftSupported = checkExpression(((BinaryExpression) expression).getLeft(), functionInfo);
            boolean rightSupported = checkExpression(((BinaryExpression) expression).getRight(), functionInfo);
            return leftSupported && rightSupported;
        } else if (expression instanceof NotExpression)
        {
            // A NOT returns its operand's verdict and skips the base check for the NOT node
            // itself.
            return checkExpression(((NotExpression) expression).getOperand(), functionInfo);
        } else if (expression instanceof ComparisonExpression)
        {
            // IN is always rejected; its right side is marked only when it is a literal or a
            // parameter.
            if (((ComparisonExpression) expression).getOperator() == ComparisonOperator.IN)
            {
                if (((ComparisonExpression) expression).getRight() instanceof LiteralValue)
                    markUnsupported(((ComparisonExpression) expression).getRight(), ClauseType.Where);
                else if (((ComparisonExpression) expression).getRight() instanceof ParameterExpression)
                    markUnsupported(((ComparisonExpression) expression).getRight(), ClauseType.Where);

                return false;
            } else
            {
                ComparisonExpression comparisonExpression = (ComparisonExpression) expression;
                ComparisonHolder leftComparisonHolder = new ComparisonHolder();
                ComparisonHolder rightComparisonHolder = new ComparisonHolder();
                ComparisonOperator operator = comparisonExpression.getOperator();
                try
                {
                    // On a match, the left holder supplies the column and the right holder
                    // supplies the LIKE pattern used below.
                    if (PropertyParser.matchComparison(comparisonExpression, leftComparisonHolder, rightComparisonHolder, columnAliases,
                            operator, ""))
                    {
                        // A comparison with no resolved column is rejected without being marked.
                        if (leftComparisonHolder.column == null)
                        {
                            return false;
                        }
                        if ( operator.equals( ComparisonOperator.LIKE) )
                        {
                            // General LIKE patterns are rejected unmarked. Ends-with and contains
                            // forms are accepted only when the table is listed in
                            // GraphConnector.appChannelTables.
                            PatternType.Kind patternType = PatternType.of( rightComparisonHolder.pattern);
                            // Pattern kinds other than the three named here go straight on to the
                            // operator check.
                            if ( patternType.equals( PatternType.Kind.Pattern))
                                return false;
                            if (patternType.equals( PatternType.Kind.EndsWith) || patternType.equals( PatternType.Kind.Contains))
                            {
                                if ( !ConfigUtils.contains( GraphConnector.appChannelTables, entity.getName(), true))
                                {
                                    markUnsupported( comparisonExpression, ClauseType.Where);
                                    return false;
                                }
                            }
                        }
                        // The column must list this operator in a non-empty
                        // other:supportedoperators property. For example, an ends-with LIKE on a
                        // listed table still fails here if LIKE is not listed.
                        if (ConfigUtils.isEmpty(leftComparisonHolder.column.getProperty("other:supportedoperators"))
                                || !PropertyParser.supportsOperator(leftComparisonHolder.column.getProperty("other:supportedoperators"), operator))
                        {
                            markUnsupported(comparisonExpression, ClauseType.Where);
                            return false;
                        }
                    }
                } catch (Exception e)
                {
                    // Any failure while matching marks the comparison and rejects it.
                    markUnsupported(comparisonExpression, ClauseType.Where);
                    return false;
                }
            }
        }
        // Comparisons that pass, including ones matchComparison does not match, still go through
        // the base check.
        return super.checkExpression(expression, functionInfo);
    }

    @Override
    protected void ensureTableInfo() throws CommandException
    {
        // Does nothing once a TableInfo is present. Otherwise the builder is set first so
        // the base method initialises it.
        if(tableInfo instanceof TableInfo)
            return;
        // A null or non-TableInfo value is replaced, so the previous object is discarded.
        tableInfo = new TableInfo();
        super.ensureTableInfo();
    }
    
	/**
	 * The first branch whose table and column both match wins. Every match returns Ultimate with
	 * 1, except users with id, which returns RestrictedIn with 15. No match returns None with -1.
	 */
	@Override
	protected Object getAccessLevel(ComparisonExpression expr, ColumnName columnName, String columnToPropagate) throws CommandException
	{
		// Read on every call but used only by the userpresence branch.
		boolean defaultUserAllUsers = ConfigUtils.equalsIgnoreCase(config.getProperty("DefaultUser"), "AllUsers");
		// The table name is taken from the name of the column reference.
		String table = columnName.getName();
		// For example, table chats with column UserId matches here. Tables such as onlinemeetings,
		// teams and channels appear in two branches, but always keyed on different columns, so the
		// order of those branches does not change the outcome.
		if(ConfigUtils.contains(new String[]{"groups", "chats", "onlinemeetings"}, table, true) && ConfigUtils.equalsIgnoreCase(columnToPropagate, "UserId"))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if(ConfigUtils.contains(new String[]{"teams", "groupmembers", "groupowners", "calendarevents", "notebooks"}, table, true) && ConfigUtils.equalsIgnoreCase(columnToPropagate, "GroupId"))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if (ConfigUtils.contains(new String[]{ "channels", "teamsinstalledapps", "schedules", "shifts", "openshifts", "timesoff", "timeoffreasons", "schedulinggroups", "teammembers"}, table, true) && ConfigUtils.equalsIgnoreCase(columnToPropagate, "teamid"))
        	return new Restriction(Restriction.Level.Ultimate, 1);
		else if (ConfigUtils.equalsIgnoreCase("teamstabs", table) && ConfigUtils.contains(new String[]{ "ChannelId", "TeamId" }, columnToPropagate, false))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if (ConfigUtils.equalsIgnoreCase("channelmessages", table) && ConfigUtils.contains( new String[]{ "channelid", "teamid" }, columnToPropagate, false))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if (ConfigUtils.equalsIgnoreCase("channelmessagereplies", table) && ConfigUtils.contains( new String[]{ "messageid", "channelid", "teamid" }, columnToPropagate, true))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if(ConfigUtils.contains(new String[]{"chatmessages", "chatmessageattachments", "chatmessagementions"}, table, false) && ConfigUtils.equalsIgnoreCase(columnToPropagate, "ChatId"))
            return new Restriction(Restriction.Level.Ultimate, 1);
		else if (ConfigUtils.contains(new String[]{"callrecords", "callrecordsessions", "callrecordsessionsegments", "callrecordparticipants"}, table, false) && ConfigUtils.equalsIgnoreCase( columnToPropagate, "CallRecordsId"))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if (ConfigUtils.equalsIgnoreCase( "userpresence", table) && ConfigUtils.equalsIgnoreCase( columnToPropagate, "id") && defaultUserAllUsers )
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if ((ConfigUtils.equalsIgnoreCase( "channeldrives", table) || ConfigUtils.equalsIgnoreCase( "teamtabs", table ) ) && ConfigUtils.contains( new String[]{ "channelid", "teamid" }, columnToPropagate, false))
			return new Restriction(Restriction.Level.Ultimate, 1);
        else if (ConfigUtils.equalsIgnoreCase("channelfiles", table) && ConfigUtils.contains(new String[]{"driveid", "itemid"}, columnToPropagate, false))
            return new Restriction(Restriction.Level.Ultimate, 1);
		else if (ConfigUtils.equalsIgnoreCase("channelmembers",  table) && ConfigUtils.contains( new String[]{"channelid", "teamid" }, columnToPropagate , false) )
			return new Restriction( Restriction.Level.Ultimate, 1 );
		else if(ConfigUtils.equalsIgnoreCase("chatmembers", table) && ConfigUtils.contains(new String[]{"chatid", "userid"}, columnToPropagate, false))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if (ConfigUtils.equalsIgnoreCase("channels",  table) && ConfigUtils.equalsIgnoreCase( columnToPropagate, "id" ) )
			return new Restriction( Restriction.Level.Ultimate, 1 );
		else if (ConfigUtils.equalsIgnoreCase("users",  table) && ConfigUtils.equalsIgnoreCase( columnToPropagate, "id" ) )
			return new Restriction( Restriction.Level.RestrictedIn, 15 );
		else if (ConfigUtils.equalsIgnoreCase("teams",  table) && ConfigUtils.equalsIgnoreCase( columnToPropagate, "id" ) )
			return new Restriction( Restriction.Level.Ultimate, 1 );
		else if (ConfigUtils.equalsIgnoreCase("onlinemeetings",  table) && ConfigUtils.equalsIgnoreCase( columnToPropagate, "id" ) )
			return new Restriction( Restriction.Level.Ultimate, 1 );
		else
            return new Restriction(Restriction.Level.None, -1);
	}
	
}
