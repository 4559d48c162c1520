/*
 * Runtime error carrying an int code alongside the message.
 */
package ObroVia;

/**
 * An error with a numeric code.
 */
class CompressionException extends RuntimeException {
    final int code;

    CompressionException(int code, String message) {
        super(message);
        this.code = code;
    }

    CompressionException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Takes the cause's message and code 0.
     */
    CompressionException(Throwable cause) {
        this(cause, 0, cause.getMessage());
    }
}
