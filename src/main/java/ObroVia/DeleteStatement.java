/*
 * Handles a DELETE request for one table. It loads table info from the request, stops if the
 * table's metadata disallows deletes or required id columns are missing, and copies the column
 * values into the command parameters. Group owner and group member rows are removed by running
 * RemoveTeamMemberCommand with a group id and a target id. Every other table gets a request path
 * built from the table info and is sent through the base command, where a "Resource could not be
 * discovered." failure is rethrown as a remote error.
 */
package ObroVia;

import java.util.Enumeration;

public class DeleteStatement extends BaseCommand implements PrepareHook {

    private String tableName;
    private TableInfo tableInfo;
    private TableMetadata tableMetadata;

    @Override
    public void processRequest(RequestData request) throws RequestException {
        super.beforeRequest(request);
        apiVersion = "4.0";
        GraphConnector.applyDefaults(parameters, connection);

        tableInfo = new TableInfo();
        tableInfo.configure(request);

        // Lowercased once here, so every later table-name check sees the same form; the value
        // checks below likewise look up lowercase keys such as "id" and "teamid".
        tableName = tableInfo.tableName.toLowerCase();
        tableMetadata = tableInfo.properties;

        // ensure that Delete is allowed
        if (!ConfigUtils.toBoolean(tableMetadata.getProperty("other:supportsdelete"), true)) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format(
                    "This table does not support '{0}'.", new Object[] { "DELETE" }).build());
        }

        // ensure we have the Id
        if (ConfigUtils.contains(GraphConnector.teamsResourceTables, tableName, true) && !tableInfo.getValues().containsKey("id")) {
            // This check runs before any parameter copying or network call, so a delete on a table
            // in teamsResourceTables stops here without an id.
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Column {0} is required", new Object[] { "Id" }).build());
        }

        if (ConfigUtils.equalsIgnoreCase(tableName, "Channels") && (!tableInfo.getValues().containsKey("id") ||
                !tableInfo.getValues().containsKey("teamid"))) {
            // Channels need both keys: a row with id but no teamid, or teamid but no id, is
            // rejected with the same message.
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Columns {0} are required", new Object[] { "Id and TeamId" }).build());
        }

        // Column values are copied into parameters before applyActsAsHeader is called, so it receives them.
        Enumeration valuesKeys = tableInfo.getValues().keys();
        while (valuesKeys.hasMoreElements()) {
            String key = (String) valuesKeys.nextElement();
            // Each value is cast to String and set under its column name, replacing any parameter
            // of the same name set earlier by applyDefaults.
            parameters.set(key, (String) tableInfo.getValues().get(key));
        }

        // The returned parameters replace the current ones, so every later step and command uses
        // the adjusted set.
        parameters = GraphConnector.applyActsAsHeader(parameters, tableName);

        // handle groupowners and groupmembers
        if (ConfigUtils.equalsIgnoreCase(tableName, "GroupOwners") || ConfigUtils.equalsIgnoreCase(tableName, "GroupMembers")) {
            // groupid must already be present, from the column values or the defaults;
            // requireValue is given the message for the case where it is absent.
            parameters.set("groupid", ConfigUtils.requireValue(parameters.get("groupid"), "GroupId is required for this operation"));
            // The target id comes from MemberId for GroupMembers and from OwnerId for GroupOwners,
            // and is stored under the single key toid.
            parameters.set("toid", ConfigUtils.equalsIgnoreCase(tableName, "groupmembers") ?
                    ConfigUtils.requireValue(parameters.get("MemberId"), "MemberId is required for this operation") :
                    ConfigUtils.requireValue(parameters.get("OwnerId"), "OwnerId is required for this operation"));
            // This branch never builds requestPath or calls sendRequest; the removal is done
            // entirely by the nested command.
            output.execute(new RemoveTeamMemberCommand(), parameters);
        } else {
            requestPath = tableInfo.buildQuery();
            // Set after the path is built and before sending, so the delete goes out with ETags
            // turned off.
            parameters.set("useetags", "false");
            try {
                super.sendRequest(request);
            } catch (RequestException ex) {
                String message = ConfigUtils.getMessage(ex);

                // Only this message is converted into a remote error; every other RequestException
                // is rethrown unchanged.
                if(message.contains("Resource could not be discovered.")){
                    throw ErrorFactory.remoteError(new ErrorMessageBuilder.Builder().withMessage(message).build());
                } else {
                    throw ex;
                }
            }
        }
    }
}
