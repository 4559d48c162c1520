/*
 * Supplies two fixed strings, set once in the constructor and never changed: a() returns the first
 * one and b() returns the second.
 */
package ObroVia;

public class KeyProvider implements SecretProvider {

    private final String firstKey;
    private final String secondKey;

    public KeyProvider() {
        this.firstKey = "nJwOsjCSVfVeTBZq2IA6T+zIEQ32Gt0nU5ek7n9JFnb1aRnpdjTaDZrKg8zoYmIu";
        this.secondKey = "j15ceBwNSsOGk48Kxf4Prly1gfMIA3bL4pi3jjiUPiKqMRfVsG9X5tunq0uPofjU";

    }

    @Override
    public String a() {
        return firstKey;
    }

    @Override
    public String b() {
        return secondKey;
    }

}
