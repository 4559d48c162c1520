package ObroVia;

/**
 * Decides which filter parts can be passed on to the service and marks the rest as unsupported.
 */
public class TeamsFilterVisitor extends ODataQueryBuilder
{
    @Override
    protected SqlQuery createQuery(QueryRequest combinedRequest)
    {
        // Paging is turned off for every query built by this visitor.
        this.pagingMode = "none";
        return super.createQuery(combinedRequest);
    }

    @Override
    protected boolean checkColumn(ColumnRef columnRef, FunctionLookup functionInfo) {
        // A count function column is rejected before the base check runs.
        boolean result = !(columnRef instanceof FunctionCall && StringTools.equalsIgnoreCase(columnRef.getName(),"count"));
        return result ? super.checkColumn(columnRef, functionInfo) : result;
    }

    @Override
    protected boolean checkExpression(Expression expression, FunctionLookup functionInfo)
    {
        // make sure the table info exists
        try
        {
            // Failure is ignored. ensureTableInfo assigns a TeamsQueryBuilder before calling the
            // base method, so the casts below still hold.
            ensureTableInfo();
        } catch (Exception e)
        {
        }

        ((TeamsQueryBuilder) tableInfo).setTableName(entity.getName());
        ((TeamsQueryBuilder) tableInfo).setConnection((ConnectionConfig) config);

        // Both sides are checked before combining, so every unsupported part on either side gets
        // marked.
        if (expression instanceof BinaryExpression)
        {
            boolean result1 = checkExpression(((BinaryExpression) expression).getLeft(), functionInfo);
            boolean result2 = checkExpression(((BinaryExpression) expression).getRight(), functionInfo);
            return result1 && result2;
        } else if (expression instanceof NotExpression)
        {
            return checkExpression(((NotExpression) expression).getOperand(), functionInfo);
        } else if (expression instanceof ComparisonExpression)
        {
            // IN is never accepted. Only a literal or parameter right-hand side is marked
            // unsupported; other forms just return false.
            if (((ComparisonExpression) expression).getOperator() == ComparisonOperator.IN)
            {
                if (((ComparisonExpression) expression).getRight() instanceof Literal)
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
                    if (SqlUtils.extractComparison(comparisonExpression, leftComparisonHolder, rightComparisonHolder, columnAliases,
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
                            // forms are accepted only when the server name is listed in
                            // PATTERN_SEARCH_SERVERS.
                            PatternType.Kind patternType = PatternType.fromString( rightComparisonHolder.pattern);
                            if ( patternType.equals( PatternType.Kind.Pattern))
                                return false;
                            if (patternType.equals( PatternType.Kind.EndsWith) || patternType.equals( PatternType.Kind.Contains))
                            {
                                if ( !StringTools.containsIgnoreCase( ServerSupport.PATTERN_SEARCH_SERVERS, serverInfo.getServerName(), true))
                                {
                                    markUnsupported( comparisonExpression, ClauseType.Where);
                                    return false;
                                }
                            }
                        }
                        // The column must declare "other:supportedoperators", and that list must
                        // include this operator.
                        if (StringTools.isEmpty(leftComparisonHolder.column.getProperty("other:supportedoperators"))
                                || !SqlUtils.supportsOperator(leftComparisonHolder.column.getProperty("other:supportedoperators"), operator))
                        {
                            markUnsupported(comparisonExpression, ClauseType.Where);
                            return false;
                        }
                    }
                } catch (Exception e)
                {
                    // Any failure while extracting or inspecting the comparison counts as
                    // unsupported.
                    markUnsupported(comparisonExpression, ClauseType.Where);
                    return false;
                }
            }
        }
        // Comparisons that pass, including ones extractComparison does not match, still go through
        // the base check.
        return super.checkExpression(expression, functionInfo);
    }

    @Override
    protected void ensureTableInfo() throws CommandException
    {
        // Does nothing once a TeamsQueryBuilder is present. Otherwise the builder is set first so
        // the base method initialises it.
        if(tableInfo instanceof TeamsQueryBuilder)
            return;
        tableInfo = new TeamsQueryBuilder();
        super.ensureTableInfo();
    }
    
	@Override
	protected Object getAccessLevel(ComparisonExpression expr, ColumnName columnName, String columnToPropagate) throws CommandException
	{
		// The first matching table and column pair wins. Key columns give Ultimate with 1,
		// users.id gives RestrictedIn with 15, and anything else gives None with -1.
		// userpresence.id qualifies only when DefaultUser is "AllUsers".
		boolean defaultUserAllUsers = StringTools.equalsIgnoreCase(config.getProperty("DefaultUser"), "AllUsers");
		String table = columnName.getName();
		if(StringTools.containsIgnoreCase(new String[]{"groups", "chats", "onlinemeetings"}, table, true) && StringTools.equalsIgnoreCase(columnToPropagate, "UserId"))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if(StringTools.containsIgnoreCase(new String[]{"teams", "groupmembers", "groupowners", "calendarevents", "notebooks"}, table, true) && StringTools.equalsIgnoreCase(columnToPropagate, "GroupId"))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if (StringTools.containsIgnoreCase(new String[]{ "channels", "teamsinstalledapps", "schedules", "shifts", "openshifts", "timesoff", "timeoffreasons", "schedulinggroups", "teammembers"}, table, true) && StringTools.equalsIgnoreCase(columnToPropagate, "teamid"))
        	return new Restriction(Restriction.Level.Ultimate, 1);
		else if (StringTools.equalsIgnoreCase("teamstabs", table) && StringTools.contains(new String[]{ "ChannelId", "TeamId" }, columnToPropagate))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if (StringTools.equalsIgnoreCase("channelmessages", table) && StringTools.contains( new String[]{ "channelid", "teamid" }, columnToPropagate))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if (StringTools.equalsIgnoreCase("channelmessagereplies", table) && StringTools.containsIgnoreCase( new String[]{ "messageid", "channelid", "teamid" }, columnToPropagate, true))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if(StringTools.contains(new String[]{"chatmessages", "chatmessageattachments", "chatmessagementions"}, table) && StringTools.equalsIgnoreCase(columnToPropagate, "ChatId"))
            return new Restriction(Restriction.Level.Ultimate, 1);
		else if (StringTools.contains(new String[]{"callrecords", "callrecordsessions", "callrecordsessionsegments", "callrecordparticipants"}, table) && StringTools.equalsIgnoreCase( columnToPropagate, "CallRecordsId"))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if (StringTools.equalsIgnoreCase( "userpresence", table) && StringTools.equalsIgnoreCase( columnToPropagate, "id") && defaultUserAllUsers )
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if ((StringTools.equalsIgnoreCase( "channeldrives", table) || StringTools.equalsIgnoreCase( "teamtabs", table ) ) && StringTools.contains( new String[]{ "channelid", "teamid" }, columnToPropagate))
			return new Restriction(Restriction.Level.Ultimate, 1);
        else if (StringTools.equalsIgnoreCase("channelfiles", table) && StringTools.contains(new String[]{"driveid", "itemid"}, columnToPropagate))
            return new Restriction(Restriction.Level.Ultimate, 1);
		else if (StringTools.equalsIgnoreCase("channelmembers",  table) && StringTools.contains( new String[]{"channelid", "teamid" }, columnToPropagate ) )
			return new Restriction( Restriction.Level.Ultimate, 1 );
		else if(StringTools.equalsIgnoreCase("chatmembers", table) && StringTools.contains(new String[]{"chatid", "userid"}, columnToPropagate))
			return new Restriction(Restriction.Level.Ultimate, 1);
		else if (StringTools.equalsIgnoreCase("channels",  table) && StringTools.equalsIgnoreCase( columnToPropagate, "id" ) )
			return new Restriction( Restriction.Level.Ultimate, 1 );
		else if (StringTools.equalsIgnoreCase("users",  table) && StringTools.equalsIgnoreCase( columnToPropagate, "id" ) )
			return new Restriction( Restriction.Level.RestrictedIn, 15 );
		else if (StringTools.equalsIgnoreCase("teams",  table) && StringTools.equalsIgnoreCase( columnToPropagate, "id" ) )
			return new Restriction( Restriction.Level.Ultimate, 1 );
		else if (StringTools.equalsIgnoreCase("onlinemeetings",  table) && StringTools.equalsIgnoreCase( columnToPropagate, "id" ) )
			return new Restriction( Restriction.Level.Ultimate, 1 );
		else
            return new Restriction(Restriction.Level.None, -1);
	}
	
}
