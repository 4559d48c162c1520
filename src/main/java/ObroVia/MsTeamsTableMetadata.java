package ObroVia;

/**
 * This class generates the table metadata.
 */
public class MsTeamsTableMetadata extends BaseTableMetadata implements PrepareHook {

    /**
     * Generates the table metadata.
     * 
     * @param connector
     *            The connector to configure.
     * @throws RequestException .
     */
    @Override
    public void prepare(RequestData connector) throws RequestException {
        // skip request data that is not valid.
        if (!PropertyParser.isApplicable(connector)) {
            // Invalid request data adds no tables.
            return;
        }

        // generate base metadata.
        super.prepareBase(connector);

        // get schema & catalog.
        String schema = config.getSchemaName();
        String catalog = config.getCatalogName();
        // The endpoint depends on the AzureEnvironment property, "GLOBAL" when empty; every href
        // below is this endpoint plus a path, with braced segments such as {teamid} kept
        // literally. ChatMessages, ChatMessageAttachments and ChatMessageMentions share one href
        // and entity and differ only in table name. CallRecordSessionSegments reuses the sessions
        // href and adds other:expand=segments.
        String platFormEndPoint = AzureEndpoints.getGraphUrl(ConfigUtils.valueOrDefault(config.getProperty("AzureEnvironment"), "GLOBAL"));

        // configure table - Users
        addTableWithOptions(connector, "Users", schema, catalog, platFormEndPoint + "v1.0/users", "EntitySet", "user", "false",
                new String[] { "other:includeselect" }, new String[] { "true" });

        // configure table - User Presence
        addTable(connector, "UserPresence", schema, catalog, platFormEndPoint + "v1.0/users/{id}/presence", "EntitySet", "presence", "false");

        // configure table - CallRecords
        addTableWithOptions(connector, "CallRecords", schema, catalog, platFormEndPoint + "v1.0/communications/callRecords", "EntityType", "callRecord", "false",
                new String[] {"other:includefilter", "other:includeselect" }, new String[] {"false", "false" });

        // configure table - Call Session
        addTable(connector, "CallRecordSessions", schema, catalog, platFormEndPoint + "v1.0/communications/callRecords/{callrecordsid}/sessions", "EntitySet", "session", "false");

        // configure table - Call Session Segments
        addTableWithOptions(connector, "CallRecordSessionSegments", schema, catalog, platFormEndPoint + "v1.0/communications/callRecords/{callrecordsid}/sessions", "EntitySet", "segment", "false",
                new String[] { "other:expand" }, new String[] { "segments" });

        // configure table - Call Record Participants
        addTableWithOptions(connector, "CallRecordParticipants", schema, catalog, platFormEndPoint + "v1.0/communications/callRecords/{callrecordsid}/participants_v2", "EntitySet", "participant", "false",
                new String[] { "other:includeselect" }, new String[] { "false" });

        // configure table - PstnCalls
        addTableWithOptions(connector, "PstnCalls", schema, catalog, platFormEndPoint + "v1.0/communications/callRecords/getPstnCalls(fromDateTime={fromdate},toDateTime={todate})", "Function", "getPstnCalls", "false",
        		new String[] { "other:includefilter" }, new String[] { "false" });

        // configure table - DirectRoutingCalls
        addTableWithOptions(connector, "DirectRoutingCalls", schema, catalog, platFormEndPoint + "v1.0/communications/callRecords/getDirectRoutingCalls(fromDateTime={fromdate},toDateTime={todate})", "Function", "getDirectRoutingCalls", "false",
        		new String[] { "other:includefilter" }, new String[] { "false" });
        
        // configure table - Channel Messages
        addTable(connector, "ChannelMessages", schema, catalog, platFormEndPoint + "v1.0/teams/{teamid}/channels/{channelid}/messages", "EntitySet", "messages", "false");

        // configure table - ChannelMessageReplies
        addTable(connector, "ChannelMessageReplies", schema, catalog, platFormEndPoint + "v1.0/teams/{teamid}/channels/{channelid}/messages/{messageid}/replies", "EntitySet", "messages", "false");

        // configure table - Chats
        addTable(connector, "Chats", schema, catalog, platFormEndPoint + "v1.0/users/{userid}/chats", "EntitySet", "chats", "false");

        // configure table - ChatMessages
        addTable(connector, "ChatMessages", schema, catalog, platFormEndPoint + "v1.0/chats/{chatid}/messages", "EntitySet", "messages", "false");

        // configure table - ChannelDrives
        addTable(connector, "ChannelDrives", schema, catalog, platFormEndPoint + "v1.0/teams/{teamid}/channels/{channelid}/filesFolder", "EntitySet", "drive", "false");

        // configure table - ChannelFiles
        addTable(connector, "ChannelFiles", schema, catalog, platFormEndPoint + "v1.0/drives/{driveId}/items/{itemId}/children", "EntitySet", "drive", "false");

        // configure table - ChannelMembers
        addTable(connector, "ChannelMembers", schema, catalog, platFormEndPoint + "v1.0/teams/{teamid}/channels/{channelid}/members", "EntitySet", "members", "false");

        // configure table - ChatMembers
        addTable(connector, "ChatMembers", schema, catalog, platFormEndPoint + "v1.0/users/{userid}/chats/{chatid}/members", "EntitySet", "members", "false");

        // configure table - TeamMembers
        addTable(connector, "TeamMembers", schema, catalog, platFormEndPoint + "v1.0/teams/{teamid}/members", "EntitySet", "members", "false");

        // configure table - ChatMessageAttachments
        addTable(connector, "ChatMessageAttachments", schema, catalog, platFormEndPoint + "v1.0/chats/{chatid}/messages", "EntitySet", "messages", "false");

        // configure table - ChatMessageMentions
        addTable(connector, "ChatMessageMentions", schema, catalog, platFormEndPoint + "v1.0/chats/{chatid}/messages", "EntitySet", "messages", "false");
    }

    /**
     * Adds an entry in the table metadata.
     * 
     * @param connector
     *            The connector to configure.
     * @param tableName
     *            The name of the table in the schema.
     * @param schema
     *            The schema in which the table resides.
     * @param catalog
     *            The catalog in which the table resides.
     * @param tableHref
     *            The url of the table.
     * @param tableKind
     *            The kind of entity.
     * @param tableEntity
     *            The name of the table entity.
     * @param supportsOffset
     *            indicates if the table supports offsets when loading data
     * @throws RequestException .
     */
    public static void addTable(
        RequestData connector,
        String tableName,
        String schema,
        String catalog,
        String tableHref,
        String tableKind,
        String tableEntity,
        String supportsOffset)
        throws RequestException {
        // Plain tables pass no extra options.
        addTableWithOptions(connector, tableName, schema, catalog, tableHref, tableKind, tableEntity, supportsOffset,null,null);
    }

    /**
     * Adds an entry in the table metadata.
     * 
     * @param connector
     *            The connector to configure.
     * @param tableName
     *            The name of the table in the schema.
     * @param schema
     *            The schema in which the table resides.
     * @param catalog
     *            The catalog in which the table resides.
     * @param tableHref
     *            The url of the table.
     * @param tableKind
     *            The kind of entity.
     * @param tableEntity
     *            The name of the table entity.
     * @param supportsOffset
     *            indicates if the table supports offsets when loading data
     * @param optionKey
     *            the names of additional table options
     * @param optionValue
     *            the values of additional table options
     * @throws RequestException .
     */
    public static void addTableWithOptions(
        RequestData connector,
        String tableName,
        String schema,
        String catalog,
        String tableHref,
        String tableKind,
        String tableEntity,
        String supportsOffset,
        String[] optionKey,
        String[] optionValue)
        throws RequestException {

        // initialize metadata.
        connector.setOutput("TableName", tableName);
        // The real name is always stored equal to the table name.
        connector.setOutput("other:TableRealName", tableName);
        connector.setOutput("other:TableHref", tableHref);
        connector.setOutput("other:TableKind", tableKind);
        connector.setOutput("SchemaName", schema);
        connector.setOutput("CatalogName", catalog);

        // check supports paging feature.
        if (!ConfigUtils.isEmpty(supportsOffset)) {
            // An empty supportsOffset leaves other:SupportsOffset unset by this call.
            connector.setOutput("other:SupportsOffset", supportsOffset);
        }

        connector.setOutput("entity", tableEntity);

        if(optionKey != null && optionKey.length > 0) {
	        // optionValue must have at least as many entries as optionKey; keys and values are
	        // paired by index.
	        for(int ii = 0; ii<optionKey.length; ii++) {
	        	connector.setOutput(optionKey[ii], optionValue[ii]);
	        }
        }

        // set default metadata.
        connector.setOutput("TableType", "VIEW");
        // Every table is reported as a standard VIEW.
        connector.setOutput("IsStandardTable", "true");

        // Each call commits exactly one row, so the order of calls in prepare is the order of
        // rows; all properties for the row must be set before this commit.
        connector.complete();
    }

}
