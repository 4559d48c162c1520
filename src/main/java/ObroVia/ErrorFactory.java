package ObroVia;

/**
 * Makes the driver's errors.
 */
public class ErrorFactory {

    public static RequestException create(ErrorMessageBuilder message) {
        return new RequestException(message.getMessage());
    }

    /**
     * An error the service reported.
     */
    public static RequestException remoteError(ErrorMessageBuilder message) {
        return new RequestException("remote", message.getMessage());
    }

    /**
     * The error as a RequestException, keeping its message.
     */
    public static RequestException wrap(Exception e) {
        return e instanceof RequestException ? (RequestException) e : new RequestException(ConfigUtils.getMessage(e));
    }
}
