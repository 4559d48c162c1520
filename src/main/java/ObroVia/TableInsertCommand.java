/*
 * Runs an insert against a table of the Graph connector. processRequest loads the target table's
 * info, refuses tables whose other:supportsinsert is false and copies the inserted values into
 * parameters. It then either adds a group owner or member through CreateRequest, or settles the
 * request path, HTTP method and resource name and sends the body through the base class.
 * buildPostData and buildBindReferences supply the posted fields, the link parameter and the bind
 * reference for related entities.
 */
package ObroVia;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class TableInsertCommand extends BaseCommand implements PrepareHook {

	private TableMetadata table;
	private String tableName;
	private TableInfo tableInfo;


	@Override
	public void processRequest(RequestData requestData) throws RequestException {

		super.beforeRequest(requestData);

		apiVersion = "4.0";
		GraphConnector.applyDefaults(parameters, connection);

		tableInfo = new TableInfo();
		tableInfo.configure(requestData);

		tableName = tableInfo.tableName;
		table = tableInfo.properties;

		// With the property absent the table is treated as insertable.
		if (!ConfigUtils.toBoolean(table.getProperty("other:supportsinsert"), true))
			throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("This table does not support '{0}'.", "INSERT").build());

		// TeamsInstalledApps needs a teamsappid value before any request is built.
		if (ConfigUtils.equalsIgnoreCase(tableName, "TeamsInstalledApps")) {
			if (!tableInfo.getValues().containsKey("teamsappid"))
				throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Column {0} is required", "teamsAppId").build());
		}

		// Every inserted value is copied into parameters under its own key, so the steps below
		// read it from there.
		for (Enumeration en = tableInfo.getValues().keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			parameters.set(key, (String) tableInfo.getValues().get(key));
		}

		// GroupOwners and GroupMembers skip the generic request. Missing ids throw before
		// CreateRequest runs.
		if (ConfigUtils.equalsIgnoreCase(tableName, "GroupOwners") || ConfigUtils.equalsIgnoreCase(tableName, "GroupMembers")) {

			// role is "owner" or "member"; the owner or member id goes into toid, and all three
			// values feed CreateRequest.
			String role = ConfigUtils.equalsIgnoreCase(tableName, "GroupOwners") ? "owner" : "member";

			parameters.set("groupid", ConfigUtils.requireValue(parameters.get("GroupId"), "GroupId is required for this operation"));
			parameters.set("toid", ConfigUtils.equalsIgnoreCase(tableName, "GroupOwners") ? ConfigUtils.requireValue(parameters.get("OwnerId"), "OwnerId is required for this operation") : ConfigUtils.requireValue(parameters.get("MemberId"), "MemberId is required for this operation"));
			parameters.set("role", role);

			output.execute(new CreateRequest(), parameters);

			return;
		}

		String updatePath = tableInfo.buildQuery();

		// Teams is sent with PUT under the resource name "team".
		if (ConfigUtils.equalsIgnoreCase(tableName, "Teams")) {
			resourceName = "team";
			parameters.set("httpmethod", "PUT");
		}

		// A team's schedule is made with PUT on its path, as Graph takes it.
		if (ConfigUtils.equalsIgnoreCase(tableName, "Schedules"))
			parameters.set("httpmethod", "PUT");

		if (ConfigUtils.equalsIgnoreCase(tableName, "OnlineMeetings"))
			resourceName = "onlineMeetings";

		// With no resource name set yet, a Team... table whose lower-cased name is absent from the
		// path loses its prefix: e.g. TeamsChannels becomes Channels with resource name channels,
		// while a name ending in tabs drops only four characters. The path is then cut just before
		// that name's first occurrence.
		if (ConfigUtils.isEmpty(resourceName)) {
			if(updatePath.indexOf(tableName.toLowerCase()) == -1 && tableName.startsWith("Team")) {
				tableName = ConfigUtils.endsWith(tableName, "tabs", true) ? tableName.substring(4) : tableName.substring(5);
				resourceName = tableName.toLowerCase();
			}
			// A path without the table's segment (Schedules: .../schedule) is sent to as it is.
			if (updatePath.indexOf(tableName.toLowerCase()) != -1)
				updatePath = updatePath.substring(0, updatePath.indexOf(tableName.toLowerCase()));
		}
		requestPath = updatePath;

		// The insert sends a body, expects the created entity back, and turns ETags off.
		sendBody = true;
		this.returnsEntity = true;
		parameters.set("useetags", "false");

		// tableName may have been shortened above, so applyActsAsHeader sees the shortened name.
		parameters = GraphConnector.applyActsAsHeader(parameters, tableName);

		super.sendRequest(requestData);
	}


	@Override
	public void buildPostData(QueryBuilder queryBuilder, ColumnSet columnSet, TableMetadata tableMetadata, String targetName, Hashtable<String, DataField> queryTables) throws RequestException {

		// Only selected columns known to the column set are posted. other:includeinpostdata
		// defaults to true; a column naming a navigation property and entity set goes as its bind.
		for (Column column : queryBuilder.getTarget().getColumns()) {

			if (columnSet.containsField(column.getName())) {
				Boolean includeInPostData = ConfigUtils.toBoolean(columnSet.getField(column.getName()).getProperty("other:includeinpostdata"), true);
				DataField dataField = columnSet.getField(column.getName());
				String value = column.getValue().asString("");
				if(includeInPostData || !ConfigUtils.isEmpty(dataField.getProperty("other:navigationentityset"))) {
					addPostField(dataField, value, tableMetadata, targetName, queryTables);
				}
			}
		}

		// Once all fields are posted, the link parameter is built from the column set's key filter
		// and the entity name.
		String link = buildLink(buildKeyFilter(columnSet, queryBuilder), getEntityName(tableMetadata), "  ", targetName);
		parameters.set("link", link);
	}


	/**
	 * Appends each relationship value, formatted as a String, after value, comma separated; names
	 * are escaped and added only with more than one entry. E.g. two entries give value followed by
	 * name1=v1,name2=v2, and one entry gives value followed by v1. Returns a single RequestOptions
	 * carrying odata_bind; an empty value throws.
	 */
	@Override
	protected RequestOptions[] buildBindReferences(String value, ArrayList<RelationshipEntry> relationshipEntries, double calendarMethod) throws RequestException {

		if (!ConfigUtils.isEmpty(value)) {

			StringBuilder link = new StringBuilder();
			link.append(value);

			RequestOptions[] result = new RequestOptions[]{new RequestOptions()};

			boolean first = true;
			for (RelationshipEntry entry : relationshipEntries) {
				link.append(first ? "" : ",")
						.append((relationshipEntries.size() > 1 ? ConfigUtils.escapeName(entry.columnName) + "=" : "") + ValueFormatter.format("String", entry.value, calendarMethod, "", false));
				first = false;
			}

			result[0].set("odata_bind", link.toString());

			return result;
		}
		else
			throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage("Unable to build a bind reference to the related entity. ").build());

	}
}
