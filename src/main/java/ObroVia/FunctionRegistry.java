/*
 * Exposes a map of function definitions keyed by name.
 */
package ObroVia;

import java.util.HashMap;

public interface FunctionRegistry {
    HashMap<String, FunctionDef> getFunctions();
}
