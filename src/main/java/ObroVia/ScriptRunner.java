/*
 * Runs a named script read from the connection's "location" setting and returns the rows it
 * pushes. First, each input item (other than the wildcard *) is given its default, checked for
 * presence and checked against its allowed values. Then the root's child elements are walked in
 * document order. rsb:set writes into the same parameter map that later calls read. rsb:script
 * blocks run only when their method matches. rsb:call and rsb:push run an operation from the table
 * below through a fresh RequestData. Rows are kept only from calls that push.
 */
package ObroVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs a table or procedure script: checks its inputs, applies its rsb:set values, runs the
 * operations it calls by name and returns the rows it pushes.
 */
public class ScriptRunner {

    /**
     * The class behind each operation name that the scripts call.
     */
    private static final Map<String, Supplier<PrepareHook>> operations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // Names are matched without regard to case, since the map uses CASE_INSENSITIVE_ORDER, so
        // msteamsadolisttables finds this entry too.
        operations.put("msteamsadoListTables", TeamsTableRegistrar::new);
        operations.put("msteamsadoListViews", MsTeamsTableMetadata::new);
        operations.put("msteamsadoListColumns", TeamsGraphSchema::new);
        operations.put("msteamsadoTestConnection", ConnectionTestCommand::new);
        operations.put("coreListIndexes", IndexLister::new);
        operations.put("msteamsadoSendMessage", PostMessageCommand::new);
        operations.put("msteamsadoUpdateMessage", TeamsMessageUpdate::new);
        operations.put("msteamsadoArchiveTeam", TeamArchiveCommand::new);
        operations.put("msteamsadoUnArchiveTeam", TeamUnarchiveCommand::new);
        operations.put("msteamsadoSearchMessages", ChatMessageSearchCommand::new);
        operations.put("msteamsadoShareSchedule", ShareScheduleCommand::new);
        // Several names map to the same class; the called name reaches the operation through the
        // _opname input set in call.
        operations.put("msteamsadoSendChatMessage", ChatMessageCommand::new);
        operations.put("msteamsadoUpdateChatMessage", ChatMessageCommand::new);
        operations.put("msteamsadoCreateChat", ChatCommand::new);
        operations.put("msteamsadoUpdateChat", ChatCommand::new);
        operations.put("msteamsadoDeleteChat", ChatCommand::new);
        operations.put("msteamsadoDeleteChatMessage", MessageDeleteCommand::new);
        operations.put("msteamsadoDeleteMessage", MessageDeleteCommand::new);
        operations.put("msteamsadoFetchAdditionalUserFields", UserFieldsCommand::new);
        operations.put("msteamsadoGetAttachmentContentUrl", AttachmentContentUrlCommand::new);
        operations.put("msteamsadoGetChannelFile", FileDownloadCommand::new);
        operations.put("msteamsadoGetUserActivityCount", FileDownloadCommand::new);
        operations.put("coreClearMetadataCache", MetadataCacheCommand::new);
        operations.put("coreInstallLicense", LicenseCommand::new);
        operations.put("msteamsadoGetOAuthAuthorizationURL", OAuthCommand::new);
        operations.put("msteamsadoGetAdminOAuthAuthorizationURL", OAuthCommand::new);
        operations.put("msteamsadoGetOAuthAccessToken", OAuthCommand::new);
        operations.put("msteamsadoExecuteSearch", RecordFilter::new);
        operations.put("msteamsadoExecuteInsert", TableInsertCommand::new);
        operations.put("msteamsadoExecuteUpdate", UpdateCommand::new);
        operations.put("msteamsadoExecuteDelete", DeleteStatement::new);
    }

    /**
     * Runs a script with the given inputs (parameter names without regard to case) and returns the
     * rows it pushes.
     */
    public static List<Map<String, String>> run(ConnectionConfig connection, String scriptName, Map<String, String> inputs) throws RequestException {
        // With a null method, no rsb:script block ever runs, because equalsIgnoreCase(null) is
        // false. The attribute map is empty but mutable.
        return run(connection, scriptName, inputs, null, new TreeMap<>());
    }

    /**
     * As run, taking only the rsb:script part of that method (GET, POST, MERGE, DELETE) where the
     * script has one per method, and giving the operations these objects too (such as the "query"
     * of a statement).
     */
    public static List<Map<String, String>> run(ConnectionConfig connection, String scriptName, Map<String, String> inputs, String method, Map<String, Object> attributes) throws RequestException {
        ResourceReader reader = new ResourceReader(connection, connection.getProperty("location"));
        Document script = reader.read(scriptName);
        // The inputs are copied into a case-insensitive map, so the caller's map is not changed
        // here, and TeamId and teamid address one entry.
        Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        parameters.putAll(inputs);
        for (ResourceItem item : reader.getItems(script)) {
            String name = item.get("info:name");
            // Only items of type input are checked, and the wildcard input * is skipped.
            if (!"input".equals(item.get("info:type")) || "*".equals(name)) {
                continue;
            }
            String value = parameters.get(name);
            // A value that isEmpty reports as empty takes a non-empty default. The default is
            // stored in the map, so operations see it.
            if (ConfigUtils.isEmpty(value) && !ConfigUtils.isEmpty(item.get("info:default"))) {
                value = item.get("info:default");
                parameters.put(name, value);
            }
            // This check comes after the default is applied, so a required input with a non-empty
            // default never fails.
            if (ConfigUtils.isEmpty(value) && "true".equalsIgnoreCase(item.get("info:required"))) {
                throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The input {0} is required.", new Object[]{name}).build());
            }
            String values = item.get("info:values");
            // The allowed values form a comma-separated list, and the split pattern drops spaces
            // around each comma, so "a , b" yields a and b. An empty value skips this check.
            if (!ConfigUtils.isEmpty(value) && !ConfigUtils.isEmpty(values) && !ConfigUtils.contains(values.split("\\s*,\\s*"), value, true)) {
                throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The input {0} must be one of {1}.", new Object[]{name, values}).build());
            }
        }
        List<Map<String, String>> rows = new ArrayList<>();
        // Only the root's direct children are walked here; deeper elements are reached through
        // rsb:script recursion.
        runElements(connection, script.getDocumentElement(), parameters, method, attributes, rows);
        return rows;
    }

    private static void runElements(ConnectionConfig connection, Element parent, Map<String, String> parameters, String method, Map<String, Object> attributes, List<Map<String, String>> rows) throws RequestException {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Text, comments and other non-element nodes are skipped.
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) children.item(i);
            switch (element.getTagName()) {
                case "rsb:set":
                    String attr = element.getAttribute("attr");
                    // A leading _input. prefix is stripped, so _input.top and top set the same
                    // parameter. The value is stored exactly as written.
                    parameters.put(attr.startsWith("_input.") ? attr.substring("_input.".length()) : attr, element.getAttribute("value"));
                    break;
                case "rsb:script":
                    // Nested blocks share the same parameters and rows, so an rsb:set inside a
                    // block stays in effect for the elements after it.
                    if (element.getAttribute("method").equalsIgnoreCase(method)) {
                        runElements(connection, element, parameters, method, attributes, rows);
                    }
                    break;
                case "rsb:call":
                case "rsb:push":
                    // An element without an op attribute does nothing.
                    if (element.hasAttribute("op")) {
                        // The operation runs even when its rows are then dropped, so its side
                        // effects still take place.
                        List<Map<String, String>> output = call(connection, element.getAttribute("op"), parameters, attributes);
                        // A call pushes its rows only through an rsb:push inside it.
                        if (element.getTagName().equals("rsb:push") || element.getElementsByTagName("rsb:push").getLength() > 0) {
                            rows.addAll(output);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs one operation by name with these parameters and returns its output rows.
     */
    public static List<Map<String, String>> call(ConnectionConfig connection, String op, Map<String, String> parameters, Map<String, Object> attributes) throws RequestException {
        // An unknown name fails here, before any RequestData is built.
        Supplier<PrepareHook> operation = operations.get(op);
        if (operation == null) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The operation {0} is not supported.", new Object[]{op}).build());
        }
        // Each call gets its own RequestData, so rows from earlier calls never appear in this
        // call's result. Every attribute is copied onto it before execution.
        RequestData data = new RequestData(connection);
        attributes.forEach(data::setAttribute);
        RequestOptions inputs = new RequestOptions();
        inputs.asMap().putAll(parameters);
        // Operations receive the name they were called by in _opname.
        inputs.set("_opname", op);
        // The supplier makes a new operation instance for every call.
        data.execute(operation.get(), inputs);
        return data.getRows();
    }
}
