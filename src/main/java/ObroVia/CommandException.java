package ObroVia;

/**
 * An error in building the service request of a query.
 */
public class CommandException extends RequestException {
    public CommandException(String message) {
        super(message);
    }
}
