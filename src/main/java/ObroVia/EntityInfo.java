package ObroVia;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity or complex type: its short name, base type, key and properties.
 */
public class EntityInfo {
    public String name;
    public EntityInfo baseEntity;
    public String baseName;
    public List<String> keys = new ArrayList<>();
    public List<Property> properties = new ArrayList<>();

    /**
     * A property: its type name (Collection(...) for lists) and whether it is a navigation link.
     */
    public static class Property {
        public String name;
        public String type;
        public boolean navigation;
    }

    /**
     * Whether the property is part of the key of this type or of a base type.
     */
    public boolean isKey(String property) {
        return keys.contains(property) || (baseEntity != null && baseEntity.isKey(property));
    }
}
