package ObroVia;

/**
 * Looks up the SQL functions a query may send to the service.
 */
public interface FunctionLookup {
}
