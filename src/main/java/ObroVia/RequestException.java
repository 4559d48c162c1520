package ObroVia;

/**
 * An error in handling a request, with an optional error code.
 */
public class RequestException extends Exception {
    private final String code;

    public RequestException(String message) {
        this(null, message);
    }

    public RequestException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
