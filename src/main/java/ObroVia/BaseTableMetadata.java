package ObroVia;

/**
 * An operation that lists views, one output row per view.
 */
public abstract class BaseTableMetadata implements PrepareHook {
    protected ConnectionConfig config;

    @Override
    public void execute(RequestData data) throws RequestException {
        prepare(data);
    }

    public abstract void prepare(RequestData connector) throws RequestException;

    protected void prepareBase(RequestData connector) {
        config = (ConnectionConfig) connector.getAttribute("connection");
    }
}
