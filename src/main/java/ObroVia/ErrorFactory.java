package ObroVia;

/**
 * Makes the driver's errors.
 */
public class ErrorFactory {

    public static RequestException create(ErrorMessageBuilder message) {
        return new RequestException(message.getMessage());
    }
}
