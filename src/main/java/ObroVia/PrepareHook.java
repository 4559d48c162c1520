package ObroVia;

/**
 * An operation that a script calls by name.
 */
public interface PrepareHook {
    void execute(RequestData data) throws RequestException;
}
