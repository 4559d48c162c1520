package ObroVia;

/**
 * An operation that a script calls by name.
 */
public interface PrepareHook {
    void execute(RequestData data) throws RequestException;

    /**
     * The name of the entity the operation works on; null when it names none.
     */
    default String getEntityName() {
        return null;
    }
}
