package ObroVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A service's OData metadata document: one definition per schema namespace, and the complex types
 * of all of them by full name.
 */
public class SchemaDefinition {
    public List<EntityDefinition> definitions = new ArrayList<>();
    public Map<String, EntityInfo> complexTypes = new HashMap<>();
    /** The entity sets and singletons: name and full type name. */
    public Map<String, String> entitySets = new LinkedHashMap<>();
    /** The schema aliases and the namespaces they stand for. */
    public Map<String, String> aliases = new HashMap<>();

    /**
     * The full name of a type written with a schema alias, such as graph.team.
     */
    public String fullName(String type) {
        int dot = type.lastIndexOf('.');
        if (dot < 0) {
            return type;
        }
        String namespace = aliases.get(type.substring(0, dot));
        return namespace == null ? type : namespace + type.substring(dot);
    }
}
