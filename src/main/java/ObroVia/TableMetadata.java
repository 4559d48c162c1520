package ObroVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * One table or view of the catalogue, with the attributes its listing operation gave it.
 */
public class TableMetadata {
    private final Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public TableMetadata(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    public String getProperty(String name) {
        return attributes.get(name);
    }

    public String getName() {
        return attributes.get("TableName");
    }

    public String getType() {
        return attributes.get("TableType");
    }
}
