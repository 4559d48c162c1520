package ObroVia;

/**
 * A function from text and its arguments to text.
 */
public interface StringFunction {
    String evaluate(String str, String[] context) throws RequestException;
}
