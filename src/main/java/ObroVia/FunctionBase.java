package ObroVia;

/**
 * Base of the functions of the script layer.
 */
public abstract class FunctionBase {
}
