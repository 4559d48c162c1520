package ObroVia;

/**
 * Data that cannot be read.
 */
public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }
}
