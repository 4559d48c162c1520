package ObroVia;

/**
 * The message of an error.
 */
public class ErrorMessageBuilder {
    private final String message;

    public ErrorMessageBuilder(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
