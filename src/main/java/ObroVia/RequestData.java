package ObroVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What an operation works with: its input parameters, the objects it is given (the connection,
 * the query, ...), its options, and the rows it outputs.
 */
public class RequestData {
    private final Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final RequestOptions options = new RequestOptions();
    private Row row = new Row();
    private final List<Map<String, String>> rows = new ArrayList<>();

    public RequestData(ConnectionConfig connection) {
        attributes.put("connection", connection);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public RequestOptions getOptions() {
        return options;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * Sets a column of the current row.
     */
    public void setOutput(String name, String value) {
        row.set(name, value);
    }

    public Row getRow() {
        return row;
    }

    /**
     * Outputs the current row, its columns looked up without regard to case, and starts a new one.
     */
    public void complete() {
        Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        values.putAll(row.getValues());
        rows.add(values);
        row = new Row();
    }

    /**
     * Runs another operation with these inputs, the same connection and objects; its rows are
     * output here too, and returned.
     */
    public RequestOptions[] execute(PrepareHook operation, RequestOptions inputs) throws RequestException {
        RequestData data = new RequestData((ConnectionConfig) getAttribute("connection"));
        data.attributes.putAll(attributes);
        data.parameters.putAll(inputs.asMap());
        operation.execute(data);
        List<RequestOptions> result = new ArrayList<>();
        for (Map<String, String> row : data.getRows()) {
            rows.add(row);
            RequestOptions record = new RequestOptions();
            row.forEach(record::set);
            result.add(record);
        }
        return result.toArray(new RequestOptions[0]);
    }

    public List<Map<String, String>> getRows() {
        return rows;
    }
}
