package ObroVia;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The current row of an operation: the values read for it and the outputs set on it, by column
 * name without regard to case, in the order they were set.
 */
public class Row {
    private final Map<String, String> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> values = new LinkedHashMap<>();

    public String getValue(String name) {
        String key = names.get(name);
        return key == null ? null : values.get(key);
    }

    public void set(String name, String value) {
        String key = names.computeIfAbsent(name, n -> n);
        values.put(key, value);
    }

    /**
     * Removes the columns whose names match the pattern: "*" for all, "prefix*" for those that
     * start with the prefix, or one name.
     */
    public void removeColumns(String pattern) {
        String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1).toLowerCase() : null;
        names.values().removeIf(n -> prefix == null ? n.equalsIgnoreCase(pattern) : n.toLowerCase().startsWith(prefix));
        values.keySet().retainAll(names.values());
    }

    public Map<String, String> getValues() {
        return values;
    }
}
