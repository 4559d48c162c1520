package ObroVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * A column of a table or a result, with the attributes of its catalogue row.
 */
public class DataField {
    private final Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DataField(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    public String getName() {
        return attributes.get("columnname");
    }

    /**
     * The name of the column's data type, such as varchar or datetime.
     */
    public String getType() {
        return attributes.get("SystemDataType");
    }

    public String getProperty(String name) {
        return attributes.get(name);
    }

    /**
     * The navigation property the column is read through, if any.
     */
    public String getRelationship() {
        return attributes.get("other:navproperty");
    }
}
