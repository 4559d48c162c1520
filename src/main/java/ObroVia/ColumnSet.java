package ObroVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * The columns of a table by name, without regard to case.
 */
public class ColumnSet {
    private final Map<String, DataField> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ColumnSet(DataField[] columns) {
        for (DataField column : columns) {
            fields.put(column.getName(), column);
        }
    }

    public boolean containsField(String name) {
        return fields.containsKey(name);
    }

    public DataField getField(String name) {
        return fields.get(name);
    }
}
