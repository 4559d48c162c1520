/*
 * Builds one JSON object across calls to add, so values from successive calls accumulate in the
 * same root. Each call first makes the value a node, then walks the path from the root, creating
 * missing objects and arrays on the way, and places the value at the last part. Gaps in arrays are
 * padded.
 */
package ObroVia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Writes a JSON document from values added by path, such as "json/body/content" or
 * "mentions[0]/mentioned/user/id": each part names a field, "name[i]" an array element.
 */
public class JsonBuilder {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final ObjectNode root = MAPPER.createObjectNode();

    public void add(String path, String value, JsonValueType type) throws RequestException {
        JsonNode node;
        try {
            // Non-STRING values are parsed, so "5" becomes a number and "true" a boolean;
            // unparsable text is an error naming the path.
            node = type == JsonValueType.STRING ? MAPPER.getNodeFactory().textNode(value) : MAPPER.readTree(value);
        } catch (Exception e) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The value of {0} is not valid JSON: {1}", new Object[]{path, value}).build());
        }
        JsonNode parent = root;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            String name = parts[i];
            int index = -1;
            if (name.endsWith("]")) {
                // "mentions[0]" gives index 0 and the name "mentions"; parts without brackets keep
                // index -1.
                index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
                name = name.substring(0, name.indexOf('['));
            }
            boolean last = i == parts.length - 1;
            if (index < 0) {
                if (last) {
                    ((ObjectNode) parent).set(name, node);
                } else {
                    // An existing field is reused, so json/body/content and json/body/contentType
                    // land in the same body object.
                    parent = ((ObjectNode) parent).has(name) ? parent.get(name) : ((ObjectNode) parent).putObject(name);
                }
                continue;
            }
            ArrayNode array = ((ObjectNode) parent).has(name) ? (ArrayNode) parent.get(name) : ((ObjectNode) parent).putArray(name);
            // Adding mentions[2]/id to a new array appends three objects, at 0, 1 and 2; on a last
            // part the padding is null, and the slot at the index is then replaced.
            while (array.size() <= index) {
                array.add(last ? null : MAPPER.createObjectNode());
            }
            if (last) {
                array.set(index, node);
            }
            parent = array.get(index);
        }
    }

    /**
     * The document: the value of its one top-level name ("json" or "mentions"), or "{}" when
     * nothing was added.
     */
    @Override
    public String toString() {
        // Adding "hi" at json/body/content yields {"body":{"content":"hi"}}, without the outer
        // "json" name.
        return root.size() == 1 ? root.elements().next().toString() : root.toString();
    }
}
