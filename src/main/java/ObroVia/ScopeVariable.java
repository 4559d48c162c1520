package ObroVia;

/**
 * A named variable of a scope and its value.
 */
class ScopeVariable {
    private final String name;
    private final Object value;

    ScopeVariable(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }
}
