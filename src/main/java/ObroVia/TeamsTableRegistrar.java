/*
 * Publishes a fixed set of Teams tables as schema rows built from Graph endpoint URLs. addTables
 * reads the connection config and picks the base URL for the configured Azure environment. It then
 * emits one row per table through addTableWithOptions. That method writes the common table
 * properties, any extra named options and the permission flags, then completes the row. addTable
 * is the same call with no extra options. Paths keep placeholders such as {teamid} unchanged in
 * the row.
 */
package ObroVia;

public class TeamsTableRegistrar extends SchemaProvider implements PrepareHook
{
	@Override
	public void addTables(RequestData requestData)
			throws RequestException
	{
		// When PropertyParser says the request doesn't apply, no tables are added.
		if (!PropertyParser.isApplicable(requestData))
		{
			return;
		}

		ConnectionConfig connection = (ConnectionConfig) requestData.getAttribute("CONNECTION");

		// AzureEnvironment falls back to GLOBAL when unset. The v1.0 paths below are appended
		// directly to the resulting base URL, with no separator added.
		String azureEnvironment = ConfigUtils.valueOrDefault(connection.getProperty("AzureEnvironment"), "GLOBAL");
		boolean azUsersOnly = GraphConnector.isServicePrincipal(connection);
		String baseHref = AzureEndpoints.getGraphUrl(azureEnvironment);
		String baseSchema = connection.getSchemaName();
		String baseCatalog = connection.getCatalogName();
		boolean includeAllGroups = ConfigUtils.toBoolean(connection.getProperty("IncludeAllGroups"), false);

		// Groups uses v1.0/groups, listing every group, when DefaultGroups equals AllGroups in any
		// letter case, when IncludeAllGroups is true, or when GraphConnector.isServicePrincipal is
		// true. Otherwise it uses v1.0/me/memberOf, the caller's own memberships.
		addTableWithOptions(requestData, "Groups", baseSchema, baseCatalog, (ConfigUtils.equalsIgnoreCase(connection.getProperty("DefaultGroups"), "AllGroups") || includeAllGroups || azUsersOnly) ? (baseHref + "v1.0/groups") : (baseHref + "v1.0/me/memberOf"), "EntitySet", "group", "false", new String[] { "other:includeselect" }, new String[] { "false" });

		// Teams and Schedules are registered with kind Singleton; every other table here is
		// EntitySet.
		addTableWithOptions(requestData, "Teams", baseSchema, baseCatalog, baseHref + "v1.0/teams/{groupid}", "Singleton", "team", "false", new String[] { "other:supportsdelete" }, new String[] { "false" });

		addTableWithOptions(requestData, "Channels", baseSchema, baseCatalog, baseHref + "v1.0/teams/{teamid}/channels", "EntitySet", "channel", "false", new String[] { "other:includeselect" }, new String[] { "false" });

		// GroupMembers and GroupOwners pass an empty entity name. GroupMembers also has no extra
		// options, so it goes through addTable.
		addTable(requestData, "GroupMembers", baseSchema, baseCatalog, baseHref + "v1.0/groups/{groupid}/members", "EntitySet", "", "false");

		addTableWithOptions(requestData, "GroupOwners", baseSchema, baseCatalog, baseHref + "v1.0/groups/{groupid}/owners", "EntitySet", "", "false", new String[] { "other:supportsupdate" }, new String[] { "false" });

		addTableWithOptions(requestData, "TeamTabs", baseSchema, baseCatalog, baseHref + "v1.0/teams/{teamid}/channels/{channelid}/tabs", "EntitySet", "teamsTab", "false", new String[] { "other:expand" }, new String[] { "teamsApp" });

		addTable(requestData, "Apps", baseSchema, baseCatalog, baseHref + "v1.0/appCatalogs/teamsApps", "EntitySet", "teamsApp", "false");

		// Option names and values are parallel arrays: here other:expand gets teamsAppDefinition
		// and other:supportsupdate gets false.
		addTableWithOptions(requestData, "TeamsInstalledApps", baseSchema, baseCatalog, baseHref + "v1.0/teams/{teamid}/installedapps", "EntitySet", "teamsAppInstallation", "false", new String[] { "other:expand", "other:supportsupdate" }, new String[] { "teamsAppDefinition", "false" });

		addTableWithOptions(requestData, "Schedules", baseSchema, baseCatalog, baseHref + "v1.0/teams/{teamid}/schedule", "Singleton", "schedule", "false", new String[] { "other:includeselect", "other:supportsdelete", "other:updateneedshelp" }, new String[] { "false", "false", "true" });

		addTableWithOptions(requestData, "Shifts", baseSchema, baseCatalog, baseHref + "v1.0/teams/{teamid}/schedule/shifts", "EntitySet", "shift", "false", new String[] { "other:updateneedshelp", "other:includeselect" }, new String[] { "true", "false" });

		addTableWithOptions(requestData, "OpenShifts", baseSchema, baseCatalog, baseHref + "v1.0/teams/{teamid}/schedule/openshifts", "EntitySet", "openShift", "false", new String[] { "other:updateneedshelp", "other:includeselect" }, new String[] { "true", "false" });

		addTableWithOptions(requestData, "TimesOff", baseSchema, baseCatalog, baseHref + "v1.0/teams/{teamid}/schedule/timesoff", "EntitySet", "timeOff", "false", new String[] { "other:updateneedshelp", "other:includeselect" }, new String[] { "true", "false" });

		addTableWithOptions(requestData, "TimeOffReasons", baseSchema, baseCatalog, baseHref + "v1.0/teams/{teamid}/schedule/timeoffreasons", "EntitySet", "timeOffReason", "false", new String[] { "other:includeselect" }, new String[] { "false" });

		addTableWithOptions(requestData, "SchedulingGroups", baseSchema, baseCatalog, baseHref + "v1.0/teams/{teamid}/schedule/schedulinggroups", "EntitySet", "schedulingGroup", "false", new String[] { "other:updateneedshelp", "other:includeselect" }, new String[] { "true", "false" });

		// OnlineMeetings is the only path keyed by user, with both {userid} and {id} placeholders.
		addTableWithOptions(requestData, "OnlineMeetings", baseSchema, baseCatalog, baseHref + "v1.0/users/{userid}/onlineMeetings/{id}", "EntitySet", "onlineMeeting", "false", new String[] { "other:includeselect" }, new String[] { "false" });
	}

	/**
	 * Same as addTableWithOptions with null option arrays.
	 */
	public static void addTable(RequestData requestData, String tableName, String baseSchema, String baseCatalog, String tableHref, String tableKind, String entityName, String supportsOffset) throws RequestException
	{
		addTableWithOptions(requestData, tableName, baseSchema, baseCatalog, tableHref, tableKind, entityName, supportsOffset, null, null);
	}

	/**
	 * Each setOutput sets one named column, and complete ends the row. optionValues must have at
	 * least as many entries as optionNames, or the loop throws ArrayIndexOutOfBoundsException. A
	 * null or empty optionNames adds nothing.
	 */
	public static void addTableWithOptions(RequestData requestData, String tableName, String baseSchema, String baseCatalog, String tableHref, String tableKind, String entityName, String supportsOffset, String[] optionNames, String[] optionValues) throws RequestException
	{
		requestData.setOutput("TableName", tableName);
		requestData.setOutput("other:TableRealName", tableName);
		requestData.setOutput("other:TableHref", tableHref);
		requestData.setOutput("other:TableKind", tableKind);
		requestData.setOutput("SchemaName", baseSchema);
		requestData.setOutput("CatalogName", baseCatalog);

		// SupportsOffset is written only when non-empty; every call in addTables passes false.
		if (!ConfigUtils.isEmpty(supportsOffset))
		{
			requestData.setOutput("other:SupportsOffset", supportsOffset);
		}

		requestData.setOutput("entity", entityName);
		requestData.setOutput("other:ContentType", "JSON");

		if (optionNames != null && optionNames.length > 0)
		{
			for (int i = 0; i < optionNames.length; i++)
			{
				requestData.setOutput(optionNames[i], optionValues[i]);
			}
		}

		requestData.setOutput("TableType", "TABLE");
		requestData.setOutput("IsStandardTable", "true");
		// The update, delete and insert flags come from TablePermissions by table name and are
		// turned into text by string concatenation.
		requestData.setOutput("IsUpdateable", "" + TablePermissions.isUpdateable(tableName));
		requestData.setOutput("IsDeletable", "" + TablePermissions.isDeletable(tableName));
		requestData.setOutput("IsInsertable", "" + TablePermissions.isInsertable(tableName));
		// All columns for the row are set before complete is called.
		requestData.complete();
	}

	@Override
	public String getProviderName()
	{
		return null;
	}
}
