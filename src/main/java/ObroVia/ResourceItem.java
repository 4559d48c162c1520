package ObroVia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One column, input or output of a script, by attribute name: the info: keys for the element kind
 * and its plain attributes, and the other: attributes under their own names.
 */
public class ResourceItem {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    void set(String key, String value) {
        values.put(key, value);
    }

    /**
     * The keys that match a pattern such as "other:*".
     */
    public String[] getMatchingKeys(String pattern) {
        String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
        List<String> keys = new ArrayList<>();
        for (String key : values.keySet()) {
            if (pattern.endsWith("*") ? key.startsWith(prefix) : key.equals(prefix)) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }
}
