package ObroVia;

/**
 * A function a registry offers.
 */
public interface FunctionDef {
}
