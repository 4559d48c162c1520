package ObroVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * The options of one request, by name without regard to case.
 */
public class RequestOptions {
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public String get(String key) {
        return values.get(key);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> asMap() {
        return values;
    }
}
