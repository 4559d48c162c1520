package ObroVia;

import java.util.Enumeration;

/**
 * Handles UPDATE statements.
 */
public class UpdateCommand extends BaseCommand implements PrepareHook
{
    private String tableName;
    private TableMetadata tableMetadata;
    private TableInfo requestInfo;
    /**
     * Performs the update-specific setup: checks the required columns, copies the
     * new values into the request and sets the HTTP method where needed.
     * @param request The query to generate the RequestData
     * @throws RequestException Thrown if the table cannot be updated or a required column is missing.
     */
    public void processRequest(RequestData request) throws RequestException {

        super.beforeRequest(request);
        apiVersion = "4.0";
        GraphConnector.applyDefaults(parameters, connection);
        requestInfo = new TableInfo();
        requestInfo.configure(request);
        tableName = requestInfo.tableName;
        tableMetadata = requestInfo.properties;
        if (!ConfigUtils.toBoolean(tableMetadata.getProperty("other:supportsupdate"), true)) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder()
                    .format("This table does not support '{0}'.", new Object[] {"UPDATE"}).build());
        } else if (ConfigUtils.contains(GraphConnector.teamsResourceTables, tableName, true) && !requestInfo.getValues().containsKey("id")) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Column {0} is required", new Object[]{"Id"}).build());
        } else if (ConfigUtils.equalsIgnoreCase(tableName, "Schedules") && !requestInfo.getValues().containsKey("timezone")) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Column {0} is required", new Object[]{"timeZone"}).build());
        } else if (ConfigUtils.equalsIgnoreCase(tableName, "Channels") && (!requestInfo.getValues().containsKey("id") || !requestInfo.getValues().containsKey("teamid"))) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Columns {0} are required", new Object[]{"Id and TeamId"}).build());
        } else {
            Enumeration keys = requestInfo.getValues().keys();
            String key;
            while (keys.hasMoreElements()) {
                key = (String)keys.nextElement();
                parameters.set(key, (String)requestInfo.getValues().get(key));
            }

            // These five tables send PUT instead of the default method.
            if (ConfigUtils.equalsIgnoreCase(tableName, "SchedulingGroups") || ConfigUtils.equalsIgnoreCase(tableName, "Shifts") || ConfigUtils.equalsIgnoreCase(tableName, "OpenShifts") || ConfigUtils.equalsIgnoreCase(tableName, "Schedules") || ConfigUtils.equalsIgnoreCase(tableName, "TimesOff")) {
                parameters.set("httpmethod", "PUT");
            }

            // applyActsAsHeader runs with the table name, and its result replaces parameters.
            parameters = GraphConnector.applyActsAsHeader(parameters, tableName);
            requestPath = requestInfo.buildQuery();
            sendBody = true;
            parameters.set("useetags", "false");
            if (ConfigUtils.toBoolean(tableMetadata.getProperty("other:updateneedshelp"), false)) {
            	addRecordsToPost();
            }
            try {
                super.sendRequest(request);
            } catch (RequestException ex) {
                // Only errors whose message contains this text are turned into a new error that
                // carries the message. All other errors are rethrown unchanged.
                key = ConfigUtils.getMessage(ex);
                if (key.contains("Resource could not be discovered.")) {
                    throw ErrorFactory.remoteError((new ErrorMessageBuilder.Builder()).withMessage(key).build());
                }

                throw ex;
            }

        }
    }


    // Adds the columns that must be sent but are missing from the update, taking their values from the existing record.
    private void addRecordsToPost() throws RequestException {
        RequestOptions existingRecord =  loadExistingRecord();
        QueryBuilder origQB = (QueryBuilder)output.getAttribute("query");
        DataField[] mustsends = PropertyParser.loadColumns(connection, origQB.getTarget().getTableName());
        ColumnList flds = origQB.getTarget().getColumns();
        boolean foundShared = false;
        boolean foundDraft = false;
        // Columns already present in the update are left as they are. Missing must-send columns
        // are filled from the existing record, unless that value is empty.
        for (DataField mustsend : mustsends){
            boolean found = false;
            for (Column fld : (ColumnList<Column>)flds){
                if (ConfigUtils.equalsIgnoreCase(mustsend.getName(), fld.getName())) {
                    found = true;
                    if (fld.getName().toLowerCase().contains("shared")){ foundShared = true;}
                    if (fld.getName().toLowerCase().contains("draft")){ foundDraft = true;}
                    break;
                }
            }
            if (!found){
                if (ConfigUtils.isEmpty(existingRecord.get(mustsend.getName()))) continue;
                if (ConfigUtils.toBoolean(mustsend.getProperty("other:includeinpostdata"), true)){
                    // At most one of the shared and draft groups is added from the record. If the
                    // update already names one group, missing columns of the other are skipped. If
                    // it names neither, the first column added decides which group is used.
                    if (mustsend.getName().toLowerCase().contains("shared")){
                        if (!foundShared && foundDraft) continue;
                        if (!foundShared && !foundDraft){ foundShared = true;}
                    }
                    if (mustsend.getName().toLowerCase().contains("draft")){
                        if (!foundDraft && foundShared) continue;
                        foundDraft = true;
                    }
                    addPostField(mustsend,existingRecord.get(mustsend.getName()), tableMetadata,"update",null );
                }
            }
        }


    }

    /**
     * Looks the record up by Id and TeamId taken from parameters, swapping the "query" entry for the
     * lookup. When several rows match, the first one is used, and an empty result raises "Record
     * not found".
     */
    private RequestOptions loadExistingRecord() throws RequestException {
        RequestOptions req = new RequestOptions();
        ConfigUtils.copyOptions(parameters.asMap(), req, false);

        QueryBuilder originalQuery = (QueryBuilder)output.getAttribute("query");
        req.set("httpmethod", "GET");
        String queryString = "Select * from " + tableName + " Where " + "Id" + "=" + "\'" + escapeLiteral(parameters.get("id")) + "\'" + " And "  + "TeamId" + "=" + "\'" + escapeLiteral(parameters.get("teamid")) + "\'";
        output.setAttribute("query", QueryBuilder.parse(queryString));
        RequestOptions[] data = output.execute(new RecordFilter(), req);
        if (data.length == 0) throw ErrorFactory.remoteError((new ErrorMessageBuilder.Builder()).withMessage("Record not found").build());
        output.setAttribute("query", originalQuery);
        return data[0];
    }

    // Doubles single quotes so the value stays inside its string literal.
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
