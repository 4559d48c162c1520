package ObroVia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Base of the INSERT, UPDATE and DELETE operations on an OData table: builds the JSON body from
 * the statement's columns and sends it to the request path, by POST, PATCH or DELETE unless the
 * httpmethod option says otherwise. Each successful request outputs a row with @affectedrows; an
 * INSERT that returns the new entity outputs it on that row.
 */
public abstract class BaseCommand implements PrepareHook {
    private static final ObjectMapper json = new ObjectMapper();
    protected String apiVersion;
    /** The request options: the connection's properties, the statement's values, httpmethod, header:name/value. */
    protected RequestOptions parameters;
    /** The connection. */
    protected ConnectionConfig connection;
    /** The operation's data, where its rows are output. */
    protected RequestData output;
    protected String requestPath;
    /** The path segment an INSERT adds to a request path that ends in "/". */
    protected String resourceName;
    protected boolean sendBody;
    protected boolean returnsEntity;
    private ObjectNode body;

    @Override
    public void execute(RequestData data) throws RequestException {
        processRequest(data);
    }

    public abstract void processRequest(RequestData data) throws RequestException;

    protected void beforeRequest(RequestData data) throws RequestException {
        output = data;
        connection = (ConnectionConfig) data.getAttribute("connection");
        parameters = RequestSetup.forRequest(data);
        body = json.createObjectNode();
    }

    protected void sendRequest(RequestData data) throws RequestException {
        QueryBuilder query = (QueryBuilder) data.getAttribute("query");
        TableMetadata table = PropertyParser.findTable(connection, query.getTarget().getTableName(), true, false);
        DataField[] columns = PropertyParser.loadColumns(connection, table.getName());
        if (sendBody) {
            buildPostData(query, new ColumnSet(columns), table, query.getType().toString().toLowerCase(), new Hashtable<>());
        }
        String url = requestPath;
        if (query.getType() == QueryType.INSERT && url.endsWith("/")) {
            url += ConfigUtils.isEmpty(resourceName) ? table.getName().toLowerCase() : resourceName;
        }
        String method = ConfigUtils.valueOrDefault(parameters.get("httpmethod"),
                query.getType() == QueryType.INSERT ? "POST" : query.getType() == QueryType.UPDATE ? "PATCH" : "DELETE");
        HttpRequestEntity entity = GraphApiRequest.initRequest(data, parameters, url, sendBody ? body.toString() : "");
        String response;
        try {
            response = new HttpClient().send(entity, method);
        } finally {
            entity.close();
        }
        if (returnsEntity && !ConfigUtils.isEmpty(response)) {
            try {
                JsonNode created = json.readTree(response);
                for (DataField column : columns) {
                    JsonNode value = RecordFilter.resolve(created, RecordFilter.path(column));
                    if (value != null && !value.isNull()) {
                        output.setOutput(column.getName(), value.isValueNode() ? value.asText() : value.toString());
                    }
                }
            } catch (Exception e) {
                throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The response of {0} is not JSON: {1}", new Object[]{url, e.getMessage()}).build());
            }
        }
        output.setOutput("@affectedrows", "1");
        output.complete();
    }

    /**
     * Puts the statement's columns into the body.
     */
    public void buildPostData(QueryBuilder queryBuilder, ColumnSet columnSet, TableMetadata tableMetadata, String targetName, Hashtable<String, DataField> queryTables) throws RequestException {
        for (Column column : queryBuilder.getTarget().getColumns()) {
            if (columnSet.containsField(column.getName()) && ConfigUtils.toBoolean(columnSet.getField(column.getName()).getProperty("other:includeinpostdata"), true)) {
                addPostField(columnSet.getField(column.getName()), column.getValue().asString(null), tableMetadata, targetName, queryTables);
            }
        }
    }

    /**
     * Puts one value into the body under the column's JSON path (parts joined by '.' or '/' nest),
     * typed by the column: a reference to another entity goes in as name@odata.bind.
     */
    protected void addPostField(DataField field, String value, TableMetadata table, String target, Hashtable<String, DataField> queryTables) throws RequestException {
        String set = field.getProperty("other:navigationentityset");
        if (!ConfigUtils.isEmpty(field.getProperty("other:navproperty")) && !ConfigUtils.isEmpty(set) && value != null) {
            // An entity set that is no URL is one of the service's own.
            String base = set.contains("://") ? set : GraphConnector.graphBaseUrl + set + "/";
            String bind = field.getProperty("other:navproperty") + "@odata.bind";
            if (!ConfigUtils.toBoolean(field.getProperty("other:naviscollection"), false)) {
                body.put(bind, bindReference(base, field, value));
                return;
            }
            // A collection goes as an array: one reference for each id of a JSON array, or for the one id.
            ArrayNode binds = body.putArray(bind);
            JsonNode ids;
            try {
                ids = value.trim().startsWith("[") ? json.readTree(value) : json.createArrayNode().add(value);
            } catch (Exception e) {
                throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The value of {0} is not of its type {1}: {2}", new Object[]{field.getName(), "array", value}).build());
            }
            for (JsonNode id : ids) {
                binds.add(bindReference(base, field, id.asText()));
            }
            return;
        }
        String[] path = RecordFilter.path(field).split("\\.");
        ObjectNode node = body;
        for (int i = 0; i < path.length - 1; i++) {
            node = node.has(path[i]) && node.get(path[i]).isObject() ? (ObjectNode) node.get(path[i]) : node.putObject(path[i]);
        }
        String name = path[path.length - 1];
        String type = ConfigUtils.valueOrDefault(field.getType(), "varchar");
        try {
            if (value == null) {
                node.putNull(name);
            } else if (ConfigUtils.toBoolean(field.getProperty("other:iscollection"), false)) {
                node.set(name, json.readTree(value));
            } else if (type.equals("bool")) {
                node.put(name, ConfigUtils.toBoolean(value, false));
            } else if (type.equals("int") || type.equals("bigint")) {
                node.put(name, Long.parseLong(value));
            } else if (type.equals("double") || type.equals("decimal")) {
                node.put(name, new java.math.BigDecimal(value));
            } else {
                node.put(name, value);
            }
        } catch (Exception e) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The value of {0} is not of its type {1}: {2}", new Object[]{field.getName(), type, value}).build());
        }
    }

    /** The reference to the one entity of the id, in the entity set at base. */
    private String bindReference(String base, DataField field, String id) throws RequestException {
        RelationshipEntry entry = new RelationshipEntry();
        entry.columnName = field.getName();
        entry.value = id;
        ArrayList<RelationshipEntry> entries = new ArrayList<>();
        entries.add(entry);
        return buildBindReferences(base, entries, 0)[0].get("odata_bind");
    }

    /**
     * The reference to another entity: the entity set's URL and the key value.
     */
    protected RequestOptions[] buildBindReferences(String value, ArrayList<RelationshipEntry> relationshipEntries, double calendarMethod) throws RequestException {
        RequestOptions record = new RequestOptions();
        record.set("odata_bind", value + relationshipEntries.get(0).value);
        return new RequestOptions[] { record };
    }

    /**
     * The key of the statement's row: name='value' pairs of the key columns it gives.
     */
    protected String buildKeyFilter(ColumnSet columnSet, QueryBuilder queryBuilder) {
        List<String> keys = new ArrayList<>();
        for (Column column : queryBuilder.getTarget().getColumns()) {
            DataField field = columnSet.getField(column.getName());
            if (field != null && ConfigUtils.toBoolean(field.getProperty("iskey"), false)) {
                keys.add(column.getName() + "=" + ValueFormatter.format(field.getType(), column.getValue().asString(null), 0, "", true));
            }
        }
        return String.join(",", keys);
    }

    protected String getEntityName(TableMetadata table) {
        return ConfigUtils.valueOrDefault(table.getProperty("entity"), table.getName());
    }

    /**
     * The link of the row: entity(key), with the separator between the link and the target.
     */
    protected String buildLink(String keyFilter, String entity, String separator, String target) {
        return entity + "(" + keyFilter + ")" + separator + target;
    }
}
