/*
 * Builds the column catalog for the Teams tables from two sources: bundled .rsd column scripts and
 * the entity definitions of the service metadata. initialize lists the connection's tables, noting
 * their entity names and views. It then loads script columns for a fixed list of tables and marks
 * them processed. Next it loads the schema twice, the second time against the beta URL with the
 * cached metadata cleared, calling processTables after each load. Columns from either source take
 * other:supportedoperators from the static operatorsByColumn table, keyed by Table.Column.
 */
package ObroVia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TeamsGraphSchema extends BaseSchema implements PrepareHook 
{
	/**
	 * All tables of the connection, read once in initialize; processTables and processEntity walk
	 * it by index.
	 */
	TableMetadata[] tables;
	private SchemaDefinition metadata = null;
	/**
	 * Used as a set of entity names: the keys are the tables' entity property, and the values are
	 * always empty strings.
	 */
	private Hashtable<String, String> entityNames = new Hashtable<String, String>();
	/**
	 * Tables whose columns are already written; the metadata walk and processEntity both skip
	 * them.
	 */
	private List<String> processedTables = new ArrayList<String>();
	/**
	 * Schema and catalog names of the connection, stamped on every script column.
	 */
	private String baseSchemaName;
	private String baseCatalogName;
	/**
	 * Shared by all instances and filled once by the static block. The key is the table name, a
	 * dot and the column name, matched exactly and case-sensitive.
	 */
	private static Hashtable<String, OperatorSet> operatorsByColumn = new Hashtable<String, OperatorSet>();
	/**
	 * Names of tables whose type is View, case ignored; their columns are written read-only.
	 */
	private ArrayList<String> viewNames = new ArrayList<String>();
	
	@Override
	public void initialize(RequestData data) throws RequestException 
	{
		super.setupConnection(data);
		baseSchemaName = connection.getSchemaName();
		baseCatalogName = connection.getCatalogName();
		GraphConnector.applyDefaults(settings, connection);
		try
		{
			tables = connection.getTables(null, null, null, false).toArray(new TableMetadata[0]);
			for(TableMetadata table : tables)
			{
				// Empty entity properties are left out, so a table without an entity is never
				// matched by processTables.
				if(!ConfigUtils.isEmpty(table.getProperty("entity")))
					entityNames.put(table.getProperty("entity"), ""); 
				if(ConfigUtils.equalsIgnoreCase(table.getType(), "View"))
					viewNames.add(table.getName());
			}
		}
		catch(Exception err)
		{
			throw ErrorFactory.wrap(err);
		}
		// These tables take their columns only from their scripts. Each is added to
		// processedTables so the metadata passes leave it alone; the order of add and load does
		// not matter, because loadTableDefinition does not read the list.
		loadTableDefinition("GroupMembers");
		processedTables.add("GroupMembers");
		loadTableDefinition("GroupOwners");
		processedTables.add("GroupOwners");
		loadTableDefinition("PstnCalls");
		processedTables.add("PstnCalls");
		loadTableDefinition("DirectRoutingCalls");
		processedTables.add("DirectRoutingCalls");
		processedTables.add("UserPresence");
		loadTableDefinition("UserPresence");
		processedTables.add("ChannelDrives");
		loadTableDefinition("ChannelDrives");
		processedTables.add("ChannelFiles");
		loadTableDefinition("ChannelFiles");
		processedTables.add("ChannelMessages");
		loadTableDefinition("ChannelMessages");
		processedTables.add("ChannelMessageReplies");
		loadTableDefinition("ChannelMessageReplies");
		processedTables.add("Chats");
		loadTableDefinition("Chats");
		processedTables.add("ChatMessageAttachments");
		loadTableDefinition("ChatMessageAttachments");
		processedTables.add("ChatMessageMentions");
		loadTableDefinition("ChatMessageMentions");
		processedTables.add("ChatMessages");
		loadTableDefinition("ChatMessages");
		processedTables.add("ChannelMembers");
		loadTableDefinition("ChannelMembers");
		processedTables.add("ChatMembers");
		loadTableDefinition("ChatMembers");
		processedTables.add("TeamMembers");
		loadTableDefinition("TeamMembers");
		// First pass: the base schema load with the current settings, then processTables for the
		// tables still unprocessed.
		super.loadSchema(data);
		processTables(data);
		// Settings for the second pass: no expansion, no prefix, default columns on, views
		// excluded and case ignored. The URL moves to the beta path of the chosen environment,
		// which is GLOBAL when unset.
		expandEnabled = false;
		tablePrefix = "";
		defaultColumns = true;
		includeViews = false;
		caseSensitive = false;
		String azureEnvironment = ConfigUtils.valueOrDefault(connection.getProperty("AzureEnvironment"), "GLOBAL");
		settings.set("url", AzureEndpoints.getGraphUrl(azureEnvironment) + "beta/");
		versionPath = "";
		// Cleared so that the next processEntity call stores the document it receives instead of
		// keeping the first one.
		metadata = null;
		super.loadSchema(data);
		processTables(data);
	}
	
	/**
	 * Each value is a comma-separated operator list. A pair not listed here leaves that column
	 * without other:supportedoperators unless its script sets one, and TableInfo.buildFilter then
	 * returns NONE for every comparison on it.
	 */
	private static void registerOperators()
	{
		operatorsByColumn.put("GroupMembers.GroupId", new OperatorSet("="));
		operatorsByColumn.put("GroupMembers.MemberId", new OperatorSet("="));
		operatorsByColumn.put("GroupOwners.GroupId", new OperatorSet("="));
		operatorsByColumn.put("GroupOwners.OwnerId", new OperatorSet("="));
		operatorsByColumn.put("Channels.id", new OperatorSet("=, IN, !="));
		operatorsByColumn.put("Channels.TeamId", new OperatorSet("="));
		operatorsByColumn.put("Channels.displayName", new OperatorSet("=, !=, IN, LIKE"));
		operatorsByColumn.put("Channels.webUrl", new OperatorSet("=, !=, LIKE"));
		operatorsByColumn.put("ChannelDrives.ChannelId", new OperatorSet("="));
		operatorsByColumn.put("ChannelDrives.TeamId", new OperatorSet("="));
		operatorsByColumn.put("ChannelFiles.DriveId", new OperatorSet("="));
		operatorsByColumn.put("ChannelFiles.ItemId", new OperatorSet("="));
		operatorsByColumn.put("ChannelMessages.Id", new OperatorSet("="));
		operatorsByColumn.put("ChannelMessages.TeamId", new OperatorSet("="));
		operatorsByColumn.put("ChannelMessages.ChannelId", new OperatorSet("="));
		operatorsByColumn.put("ChannelMessageReplies.Id", new OperatorSet("="));
		operatorsByColumn.put("ChannelMessageReplies.MessageId", new OperatorSet("="));
		operatorsByColumn.put("ChannelMessageReplies.TeamId", new OperatorSet("="));
		operatorsByColumn.put("ChannelMessageReplies.ChannelId", new OperatorSet("="));
		operatorsByColumn.put("ChatMembers.UserId", new OperatorSet("="));
		operatorsByColumn.put("ChatMembers.ChatId", new OperatorSet("="));
		operatorsByColumn.put("OnlineMeetings.UserId", new OperatorSet("="));
		operatorsByColumn.put("OnlineMeetings.Id", new OperatorSet("="));
		operatorsByColumn.put("ChatMessages.Id", new OperatorSet("="));
		operatorsByColumn.put("ChatMessages.ChatId", new OperatorSet("="));
		operatorsByColumn.put("ChatMessages.LastModifiedDateTime", new OperatorSet("<, >"));
		operatorsByColumn.put("ChatMessages.CreatedDateTime", new OperatorSet("<"));
		operatorsByColumn.put("ChatMessageAttachments.ChatId", new OperatorSet("="));
		operatorsByColumn.put("ChatMessageMentions.ChatId", new OperatorSet("="));
		operatorsByColumn.put("Chats.Id", new OperatorSet("="));
		operatorsByColumn.put("Chats.UserId", new OperatorSet("="));
		operatorsByColumn.put("TeamMembers.Id", new OperatorSet("=, IN"));
		operatorsByColumn.put("TeamMembers.UserId", new OperatorSet("="));
		operatorsByColumn.put("TeamMembers.TeamId", new OperatorSet("="));
		operatorsByColumn.put("TeamMembers.DisplayName", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("SchedulingGroups.id", new OperatorSet("="));
		operatorsByColumn.put("SchedulingGroups.TeamId", new OperatorSet("="));
		operatorsByColumn.put("UserPresence.Id", new OperatorSet("=, IN"));
		operatorsByColumn.put("OpenShifts.id", new OperatorSet("="));
		operatorsByColumn.put("OpenShifts.TeamId", new OperatorSet("="));
		operatorsByColumn.put("OpenShifts.DraftOpenShift_StartDateTime", new OperatorSet(">="));
		operatorsByColumn.put("OpenShifts.SharedOpenShift_StartDateTime", new OperatorSet(">="));
		operatorsByColumn.put("OpenShifts.DraftOpenShift_EndDateTime", new OperatorSet("<="));
		operatorsByColumn.put("OpenShifts.SharedOpenShift_EndDateTime", new OperatorSet("<="));
		operatorsByColumn.put("TimesOff.id", new OperatorSet("="));
		operatorsByColumn.put("TimesOff.TeamId", new OperatorSet("="));
		operatorsByColumn.put("TimesOff.sharedTimeOff_StartDateTime", new OperatorSet(">="));
		operatorsByColumn.put("TimesOff.DraftTimeOff_StartDateTime", new OperatorSet(">="));
		operatorsByColumn.put("TimesOff.sharedTimeOff_EndDateTime", new OperatorSet("<="));
		operatorsByColumn.put("TimesOff.DraftTimeOff_EndDateTime", new OperatorSet("<="));
		operatorsByColumn.put("TimeOffReasons.id", new OperatorSet("="));
		operatorsByColumn.put("TimeOffReasons.TeamId", new OperatorSet("="));
		operatorsByColumn.put("CallRecordParticipants.CallRecordsId", new OperatorSet("="));
		operatorsByColumn.put("CallRecordSessions.CallRecordsId", new OperatorSet("="));
		operatorsByColumn.put("CallRecordSessionSegments.CallRecordsId", new OperatorSet("="));
		operatorsByColumn.put("ChannelMembers.Id", new OperatorSet("=, IN"));
		operatorsByColumn.put("ChannelMembers.TeamId", new OperatorSet("="));
		operatorsByColumn.put("ChannelMembers.ChannelId", new OperatorSet("="));
		operatorsByColumn.put("Shifts.id", new OperatorSet("="));
		operatorsByColumn.put("Shifts.TeamId", new OperatorSet("="));
		operatorsByColumn.put("Shifts.SharedShift_StartDateTime", new OperatorSet(">="));
		operatorsByColumn.put("Shifts.DraftShift_StartDateTime", new OperatorSet(">="));
		operatorsByColumn.put("Shifts.SharedShift_EndDateTime", new OperatorSet("<="));
		operatorsByColumn.put("Shifts.DraftShift_EndDateTime", new OperatorSet("<="));
		operatorsByColumn.put("Apps.id", new OperatorSet("=, IN, LIKE, IS, IS_NOT"));
		operatorsByColumn.put("Apps.displayName", new OperatorSet("=, IN, LIKE, IS, IS_NOT"));
		operatorsByColumn.put("Apps.externalId", new OperatorSet("=, LIKE, IS, IS_NOT, IN"));
		operatorsByColumn.put("Apps.distributionMethod", new OperatorSet("="));
		operatorsByColumn.put("TeamsInstalledApps.id", new OperatorSet("=, IN"));
		operatorsByColumn.put("TeamsInstalledApps.TeamsAppDefinitionDescription", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("TeamsInstalledApps.TeamId", new OperatorSet("="));
		operatorsByColumn.put("TeamsInstalledApps.teamsAppDefinition_id", new OperatorSet("="));
		operatorsByColumn.put("TeamTabs.TeamId", new OperatorSet("="));
		operatorsByColumn.put("TeamTabs.ChannelId", new OperatorSet("="));
		operatorsByColumn.put("Schedules.id", new OperatorSet("="));
		operatorsByColumn.put("Schedules.TeamId", new OperatorSet("="));
		operatorsByColumn.put("Teams.GroupId", new OperatorSet("="));
		operatorsByColumn.put("Teams.id", new OperatorSet("="));
		operatorsByColumn.put("PstnCalls.FromDate", new OperatorSet("="));
		operatorsByColumn.put("PstnCalls.ToDate", new OperatorSet("="));
		operatorsByColumn.put("Groups.classification", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Groups.id", new OperatorSet("=, IN"));
		operatorsByColumn.put("Groups.displayName", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Groups.isAssignableToRole", new OperatorSet("=, IN"));
		operatorsByColumn.put("Groups.mail", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Groups.mailEnabled", new OperatorSet("=, IN"));
		operatorsByColumn.put("Groups.membershipRuleProcessingState", new OperatorSet("=, IN"));
		operatorsByColumn.put("Groups.mailNickname", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Groups.onPremisesLastSyncDateTime", new OperatorSet("=, >=, <=, IN"));
		operatorsByColumn.put("Groups.membershipRule", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Groups.onPremisesSecurityIdentifier", new OperatorSet("=, IN"));
		operatorsByColumn.put("Groups.onPremisesSyncEnabled", new OperatorSet("=, IN"));
		operatorsByColumn.put("Groups.proxyAddresses", new OperatorSet("LIKE"));
		operatorsByColumn.put("Groups.renewedDateTime", new OperatorSet("=, >=, <=, IN"));
		operatorsByColumn.put("Groups.securityEnabled", new OperatorSet("=, IN"));
		operatorsByColumn.put("Groups.uniqueName", new OperatorSet("=, IN"));
		operatorsByColumn.put("Groups.UserId", new OperatorSet("="));
		operatorsByColumn.put("Groups.hasMembersWithLicenseErrors", new OperatorSet("="));
		operatorsByColumn.put("Users.accountEnabled", new OperatorSet("=, IN"));
		operatorsByColumn.put("Users.city", new OperatorSet("=, IN"));
		operatorsByColumn.put("Users.country", new OperatorSet("=, IN"));
		operatorsByColumn.put("Users.createdDateTime", new OperatorSet("=, >=, <=, IN"));
		operatorsByColumn.put("Users.department", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Users.displayName", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Users.employeeId", new OperatorSet("=, IN"));
		operatorsByColumn.put("Users.givenName", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Users.imAddresses", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Users.isResourceAccount", new OperatorSet("=, IN"));
		operatorsByColumn.put("Users.jobTitle", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Users.mail", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Users.mailNickname", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Users.onPremisesImmutableId", new OperatorSet("=, IN"));
		operatorsByColumn.put("Users.onPremisesLastSyncDateTime", new OperatorSet("=, >=, <=, IN"));
		operatorsByColumn.put("Users.onPremisesSecurityIdentifier", new OperatorSet("=, IN"));
		operatorsByColumn.put("Users.onPremisesSyncEnabled", new OperatorSet("=, IN"));
		operatorsByColumn.put("Users.otherMails", new OperatorSet("LIKE"));
		operatorsByColumn.put("Users.state", new OperatorSet("=, IN"));
		operatorsByColumn.put("Users.surname", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Users.userPrincipalName", new OperatorSet("=, IN, LIKE"));
		operatorsByColumn.put("Users.userType", new OperatorSet("=, IN"));
		operatorsByColumn.put("Users.id", new OperatorSet("=, IN"));
	}
	
	/**
	 * Runs at class load, so the map is full before any instance reads it.
	 */
	static
	{
		registerOperators();
	}
	
	/**
	 * Does nothing until metadata is stored. For each table it tries every definition, and it
	 * hands a table with a known entity to processEntity when the definition holds that entity
	 * under the graph namespace prefix.
	 */
	private void processTables(RequestData data) throws RequestException
	{		
		if(metadata != null)
		{
			for(int x = 0; x < tables.length; x++)
			{				
				for(EntityDefinition def : metadata.definitions)
				{
					String tableEntity = tables[x].getProperty("entity");
					String tableName = tables[x].getName();
					// Checked inside the inner loop, so once processEntity marks the table, the
					// remaining definitions for it are skipped.
					if(processedTables != null && processedTables.contains(tableName))
						break;
					if(entityNames.containsKey(tableEntity))
					{
						if(def.entities.containsKey("microsoft.graph." + tableEntity))
						{							
							EntityInfo mainEntity = def.entities.get("microsoft.graph." + tableEntity);
							// A new context for each match; setTabAppCatalog adds link URLs for
							// tab and app-installation entities.
							TableContext ctx = new TableContext();
							ctx.entityName = tableEntity;
							setTabAppCatalog(ctx);
							this.processEntity(metadata, data, tableName, mainEntity, def, ctx, tableEntity);
							// Cleared after each entity so nothing gathered for it is left for the
							// next table.
							pendingColumns.clear();
						}
					}
				}	
			}			
		}
	}

	/**
	 * Stores the first metadata it sees. When the entity is known, every unprocessed table using
	 * that entity gets the columns of its entity chain, then any script columns, and is marked
	 * processed.
	 */
	@Override
	protected void processEntity(SchemaDefinition metadata, RequestData data, String tableName, EntityInfo mainEntity, EntityDefinition entityDef, TableContext ctx, String entityName) throws RequestException
	{		
		if(this.metadata == null)
			this.metadata = metadata;
		if(entityNames.containsKey(mainEntity.name))
		{
			for(int y = 0; y < tables.length; y++)
			{
				String otherTableName = tables[y].getName();
				if((processedTables == null || !processedTables.contains(otherTableName)) && mainEntity.name.equals(tables[y].getProperty("entity")))
				{				
					// Turned off once any table is built from an entity; it stays off until
					// initialize sets it to true before the second load.
					defaultColumns = false;
					processEntityChain(metadata, data, otherTableName, mainEntity, entityDef, ctx, entityName);
					// Script columns are written after the entity's. Because writeColumnMetadata
					// first removes rows with the same name, a script column replaces a metadata
					// column.
					loadTableDefinition(otherTableName);
					pendingColumns.clear();
					processedTables.add(otherTableName);
				}
			}
		}
	}
	
	private void processEntityChain(SchemaDefinition metadata, RequestData data, String tableName, EntityInfo mainEntity, EntityDefinition entityDef, TableContext ctx, String entityName) throws RequestException
	{
	      // Base entities are walked first, so inherited columns come before the entity's own; for
	      // C extends B extends A, the order is A, B, C.
	      if (mainEntity.baseEntity != null)
	        processEntityChain(metadata, data, tableName, mainEntity.baseEntity, entityDef, ctx, entityName);
	      processEntityColumns(metadata, tableName, mainEntity, entityDef, ctx, entityName);
	}
	
	@Override
	protected void processSchema(SchemaDefinition metadata, RequestData data) throws RequestException 
	{
		// Looks up the three call-record entities by full name in every definition, and processes
		// each with a null table name and context before the base class's schema processing.
		if(metadata == null) return;
		String[] additionalEntityClasses = new String[] { "microsoft.graph.callRecords.callRecord", "microsoft.graph.callRecords.session", "microsoft.graph.callRecords.segment" };
		      for (EntityDefinition def : metadata.definitions)
		      {  for(int x = 0; x < additionalEntityClasses.length; x++)
		         {
		            EntityInfo info = def.entities.get(additionalEntityClasses[x]);
		            if (info != null)
		            {
		               processEntity(metadata, data, null, info, def, null, info.name);
		               pendingColumns.clear();
		            }
                }
		      }
		super.processSchema(metadata, data);
	}
	
	private void loadTableDefinition(String tableName) throws RequestException
	{
		// A table without a resource name does nothing. Only items whose info:type is data or
		// input become columns.
		String resourceName = (String)getResourceNames().get(tableName.toLowerCase());
	    if(!ConfigUtils.isEmpty(resourceName))
	    {
	    	try
	    	{
	    		ResourceReader reader = new ResourceReader(connection, null);
	    		for(ResourceItem item : reader.getItems(reader.read(resourceName)))
	    		{
	    			String info = item.get("info:type");
	    			if(info != null && (info.equalsIgnoreCase("data") || info.equalsIgnoreCase("input")))
	    			{
 	    				writeColumnMetadata(columnData, tableName, item);
	    			}
	    		}	    		
	    	}
	    	catch(Exception err)
	    	{
	    		//ignore errors reading the resource
	    	}
	    }
	}
    
	@Override
	protected void adjustColumnMetadata(RelationshipEntry relEntry) throws RequestException 
	{				
		// Runs before every early return below, so it also applies to columns that are then
		// skipped.
		if(relEntry.notFilterable)
			columnData.setOutput("other:supportsfilter", "false");
		//skip these
		if(ConfigUtils.equalsIgnoreCase(relEntry.tableName, "users") && !isSupportedColumn(relEntry))
			return;
		if(ConfigUtils.equalsIgnoreCase(relEntry.tableName, "groups") && ConfigUtils.contains(GraphConnector.groupProperties, relEntry.columnName, true))
			return;
		if(ConfigUtils.equalsIgnoreCase(relEntry.tableName, "teams") && ConfigUtils.contains(GraphConnector.groupLinkFields, relEntry.columnName, true))
			return;
		if(ConfigUtils.equalsIgnoreCase(relEntry.tableName, "channels") && ConfigUtils.equalsIgnoreCase(relEntry.columnName, "FilesFolder_id"))
			return;
		// Call record participants keep only their id column.
		if(ConfigUtils.equalsIgnoreCase(relEntry.tableName, "callrecordparticipants") && !ConfigUtils.equalsIgnoreCase(relEntry.columnName, "id"))
			return;
		if(ConfigUtils.equalsIgnoreCase(relEntry.tableName, "callrecords") && (ConfigUtils.equalsIgnoreCase(relEntry.columnName, "participants") || ConfigUtils.equalsIgnoreCase(relEntry.columnName, "organizer")))
			return;		
		// OnlineMeetings columns get an upper-case first letter, so subject becomes Subject; Id
		// then keeps the API name id.
		if(ConfigUtils.equalsIgnoreCase(relEntry.tableName, "onlinemeetings") && !ConfigUtils.isEmpty(relEntry.columnName))
		{
			String oldName = relEntry.columnName;
			oldName = ConfigUtils.toUpperCase(oldName.substring(0, 1)) + oldName.substring(1);			
			relEntry.columnName = oldName;
		}
		if(ConfigUtils.equalsIgnoreCase(relEntry.tableName, "onlinemeetings") && ConfigUtils.equalsIgnoreCase(relEntry.columnName, "Id"))
			relEntry.apiName = "id";
		if(ConfigUtils.equalsIgnoreCase(relEntry.tableName, "teamsinstalledapps"))
		{
			if(ConfigUtils.equalsIgnoreCase(relEntry.columnName, "teamsApp_id"))
				return;
			// teamsAppDefinition_id gets the parent path prepended and prefixParent turned off:
			// parent P and path Q give P/Q.
			if(ConfigUtils.equalsIgnoreCase(relEntry.columnName, "teamsAppDefinition_id"))
			{
				relEntry.path = relEntry.parentPath + "/" + relEntry.path;
				relEntry.prefixParent = false;
			}
		}
		//skip etag
		if(ConfigUtils.equalsIgnoreCase(relEntry.columnName, "Etag"))
			return;
		
		// The key is matched exactly, using the table name and the column name after the renames
		// above.
		if(operatorsByColumn.containsKey(relEntry.tableName + "." + relEntry.columnName))
		{
			OperatorSet set = operatorsByColumn.get(relEntry.tableName + "." + relEntry.columnName);
			columnData.setOutput("other:supportedoperators", set.operators);
		}
		// Channels columns listed in userProperties, and every column of a view, are read-only.
		if((ConfigUtils.equalsIgnoreCase(relEntry.tableName, "channels") && ConfigUtils.contains(GraphConnector.userProperties, relEntry.columnName, true))
				|| ConfigUtils.listContains(viewNames, relEntry.tableName))
			relEntry.readOnly = true;		
		// Each kept column gets a fresh property map marking it standard, which replaces any
		// earlier extraProperties.
		relEntry.extraProperties = new Hashtable<String, String>();
		relEntry.extraProperties.put("IsStandardColumn", "true");
		
		// Column rules are applied before the base class handles the entry.
		SchemaRegistry.applyColumnRules(relEntry.tableName, relEntry.columnName, columnData);
		
		super.adjustColumnMetadata(relEntry);
	}
	
	/**
	 * Builds a new map on every call. The keys are lowercase table names, so callers lowercase
	 * before lookup, as loadTableDefinition does.
	 */
	public Hashtable getResourceNames() 
	{
	    Hashtable<String, String> out = new Hashtable<String, String>();
	      out.put("channels", "channelsinternal.rsd");
	      out.put("callrecords", "callrecordsinternal.rsd");
	      out.put("callrecordparticipants", "callrecordparticipantsinternal.rsd");
	      out.put("callrecordsessions", "callrecordsessionsinternal.rsd");
	      out.put("callrecordsessionsegments", "callrecordsessionsegmentsinternal.rsd");
	      out.put("groupmembers", "groupmembersinternal.rsd");
	      out.put("groupowners", "groupownersinternal.rsd");
	      out.put("groups", "groupsinternal.rsd");
	      out.put("teams", "teamsinternal.rsd");
	      out.put("teamtabs", "teamtabsinternal.rsd");
	      out.put("teamsinstalledapps", "teamsinstalledappsinternal.rsd");
	      out.put("timesoff", "timesoffinternal.rsd");
	      out.put("timeoffreasons", "timeoffreasonsinternal.rsd");
	      out.put("schedules", "schedulesinternal.rsd");
	      out.put("schedulinggroups", "schedulinggroupsinternal.rsd");
	      out.put("shifts", "shiftsinternal.rsd");
	      out.put("openshifts", "openshiftsinternal.rsd");
	      out.put("pstncalls", "pstncallsinternal.rsd");
	      out.put("directroutingcalls", "directroutingcallsinternal.rsd");
	      out.put("userpresence", "userpresenceinternal.rsd");
	      out.put("channelmessages", "channelmessagesinternal.rsd");
	      out.put("channelmessagereplies", "channelmessagerepliesinternal.rsd");
	      out.put("chats", "chatsinternal.rsd");
	      out.put("chatmessages", "chatmessagesinternal.rsd");
	      out.put("chatmessageattachments", "chatmessageattachmentsinternal.rsd");
	      out.put("chatmessagementions", "chatmessagementionsinternal.rsd");
	      out.put("channeldrives", "channeldrivesinternal.rsd");
	      out.put("channelfiles", "channelfilesinternal.rsd");
	      out.put("channelmembers", "channelmembersinternal.rsd");
	      out.put("chatmembers", "chatmembersinternal.rsd");
	      out.put("teammembers", "teammembersinternal.rsd");
	      out.put("onlinemeetings", "onlinemeetingsinternal.rsd");
	    
	    return out;
	}  
	
	private void writeColumnMetadata(RequestData data, String tableName, ResourceItem item) throws RequestException
	  {
	    // A script column replaces an earlier column of the same name in any case, such as one
	    // of the metadata document.
	    data.getRows().removeIf(row -> tableName.equals(row.get("TableName")) && item.get("info:name").equalsIgnoreCase(row.get("columnname")));
	    data.setOutput("columnname", item.get("info:name"));
	    data.setOutput("TableName", tableName);
	    // iskey defaults to false; supportsfilter is taken from other:isvalidinwhere as the script
	    // writes it.
	    data.setOutput("iskey", ConfigUtils.valueOrDefault(item.get("info:iskey"), "false"));
		data.setOutput("other:internalcolumnname", item.get("other:internalcolumnname"));
		data.setOutput("References", item.get("info:references"));
		data.setOutput("Description", item.get("info:description"));
		data.setOutput("other:supportsfilter", item.get("other:isvalidinwhere"));
		data.setOutput("SchemaName", baseSchemaName);
		data.setOutput("CatalogName", baseCatalogName);
		// Every other:* entry of the script is copied as it is. A matching operatorsByColumn entry
		// is written after them, so its other:supportedoperators comes last.
		String[] customMeta = item.getMatchingKeys("other:*");
		if((customMeta != null) && (customMeta.length > 0))
		{
			for(int i = 0; i < customMeta.length; i++)
			{
				data.setOutput(customMeta[i], item.get(customMeta[i]));
			}
		}
		if(operatorsByColumn.containsKey(tableName + "." + item.get("info:name")))
   			data.setOutput("other:supportedoperators", (operatorsByColumn.get(tableName + "." + item.get("info:name"))).operators);
	    // Input items become pseudo columns; data items become real ones.
	    data.setOutput("IsPseudoColumn", ConfigUtils.equalsIgnoreCase(item.get("info:type"), "input") + "");
	     // The script's internal type is mapped to a type code, then to that code's name.
	     int dataType = TypeMapper.toTypeCode(item.get("other:internaldatatype"));
	     String dataTypeName = getDataTypeName(dataType);
	     data.setOutput("SystemDataType", dataTypeName);
	     // View columns are marked read-only and skip the SchemaRegistry rules; the columns of
	     // other tables get those rules.
	     if(ConfigUtils.listContains(viewNames, tableName))
	    	 data.setOutput("IsReadOnly", "true");
	     else
	    	 SchemaRegistry.applyColumnRules(tableName, item.get("info:name"), data);	   
	     data.complete();
	}
	
	/**
	 * Only teamsTab and teamsAppInstallation entities get a link map, which points teamsApp links
	 * at the app catalog under graphBaseUrl. Other contexts keep whatever linkBaseUrls they
	 * already had.
	 */
	private void setTabAppCatalog(TableContext ctx)
	{
		if(ConfigUtils.equalsIgnoreCase(ctx.entityName, "teamsTab") || ConfigUtils.equalsIgnoreCase(ctx.entityName, "teamsAppInstallation"))
		{
			Hashtable catalog = new Hashtable();
			catalog.put("teamsApp", GraphConnector.graphBaseUrl + "appCatalogs/teamsApps/");
			ctx.linkBaseUrls = catalog;
		}
	}
}
