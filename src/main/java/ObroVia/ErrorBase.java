package ObroVia;

/**
 * Base of the errors that carry a plain message.
 */
public class ErrorBase extends Exception {
    public ErrorBase() {
        super();
    }

    public ErrorBase(String message) {
        super(message);
    }
}
