package ObroVia;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entity types of one schema namespace, by full name such as microsoft.graph.team.
 */
public class EntityDefinition {
    public String namespace;
    public Map<String, EntityInfo> entities = new LinkedHashMap<>();
}
