package ObroVia;

/**
 * An element known by name in a registry.
 */
public class NamedElement {
    protected final Registry registry;
    protected final String name;

    public NamedElement(Registry registry, String name) {
        this.registry = registry;
        this.name = name;
    }
}
