package ObroVia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the rows of a JSON response at a path such as "/json/value" or
 * "/json/value/hitsContainers/hits" (arrays on the way are walked through). For each row it sets
 * the row's values in the request's current row, nested fields under dotted names such as
 * "parentReference.driveId", calls the provider back, and then removes them again. It also keeps
 * each row as a record whose nested names are joined by "_" ("resource_channelIdentity_teamId").
 * Names keep the case of the JSON; both are looked up without regard to case.
 */
public class JsonPageReader {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final RequestData data;
    private ResultColumnsAware provider;
    private boolean raw;
    private boolean paged;
    private Hashtable pathMap = new Hashtable();
    private final ArrayList<DataRecord> rows = new ArrayList<>();

    public JsonPageReader(RequestData data) {
        this.data = data;
    }

    public void setProvider(ResultColumnsAware provider) {
        this.provider = provider;
    }

    /**
     * When true, nested objects are kept as JSON text under their own name instead of being
     * split into dotted names.
     */
    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    /**
     * When true, the values of the path map belong to the page (such as its next link) and are
     * set on its last row only; otherwise on every row.
     */
    public void setPaged(boolean paged) {
        this.paged = paged;
    }

    /**
     * Extra columns: a path from the top of the document (such as "/json/['@odata.nextLink']")
     * to the column name that takes its value.
     */
    public void setPathMap(Hashtable pathMap) {
        this.pathMap = pathMap;
    }

    public void read(String json, String path) throws RequestException {
        if (ConfigUtils.isEmpty(json) || json.isBlank()) {
            return;
        }
        JsonNode root;
        try {
            root = MAPPER.readTree(json);
        } catch (Exception e) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The response is not valid JSON: {0}", new Object[]{e.getMessage()}).build());
        }
        List<JsonNode> items = find(root, path);
        Map<String, String> extra = new TreeMap<>();
        for (Object key : pathMap.keySet()) {
            for (JsonNode node : find(root, (String) key)) {
                extra.put((String) pathMap.get(key), node.isValueNode() ? node.asText() : node.toString());
            }
        }
        for (int i = 0; i < items.size(); i++) {
            Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            flatten(items.get(i), "", values);
            if (!paged || i == items.size() - 1) {
                values.putAll(extra);
            }
            Map<String, String> record = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            values.forEach((name, value) -> record.put(name.replace('.', '_'), value));
            rows.add(record::get);
            Row row = data.getRow();
            values.forEach(row::set);
            if (provider != null) {
                provider.captureStatus(data);
            }
            // The row's values are no longer needed once the provider has seen them; a row it
            // completed is already a new one.
            values.keySet().forEach(data.getRow()::removeColumns);
        }
    }

    /**
     * The rows read, as records with "_"-joined names.
     */
    public ArrayList<DataRecord> getRows() {
        return rows;
    }

    private static List<JsonNode> find(JsonNode root, String path) {
        List<JsonNode> nodes = new ArrayList<>();
        nodes.add(root);
        boolean first = true;
        for (String part : path.split("/")) {
            // The path starts at the document, named "json".
            if (part.isEmpty() || (first && part.equals("json"))) {
                first = first && part.isEmpty();
                continue;
            }
            first = false;
            if (part.startsWith("['") && part.endsWith("']")) {
                part = part.substring(2, part.length() - 2);
            }
            List<JsonNode> next = new ArrayList<>();
            for (JsonNode node : nodes) {
                for (JsonNode item : node.isArray() ? node : List.of(node)) {
                    if (item.has(part) && !item.get(part).isNull()) {
                        next.add(item.get(part));
                    }
                }
            }
            nodes = next;
        }
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode node : nodes) {
            if (node.isArray()) {
                node.forEach(items::add);
            } else {
                items.add(node);
            }
        }
        return items;
    }

    private void flatten(JsonNode node, String name, Map<String, String> values) {
        if (node.isObject() && (!raw || name.isEmpty())) {
            node.fields().forEachRemaining(f -> flatten(f.getValue(), name.isEmpty() ? f.getKey() : name + "." + f.getKey(), values));
        } else if (!node.isNull() && !name.isEmpty()) {
            values.put(name, node.isValueNode() ? node.asText() : node.toString());
        } else if (!name.isEmpty()) {
            values.put(name, null);
        }
    }
}
