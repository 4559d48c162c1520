package ObroVia;

/**
 * An operation that lists tables, one output row per table.
 */
public abstract class SchemaProvider implements PrepareHook {

    @Override
    public void execute(RequestData data) throws RequestException {
        addTables(data);
    }

    public abstract void addTables(RequestData requestData) throws RequestException;

    public abstract String getProviderName();
}
