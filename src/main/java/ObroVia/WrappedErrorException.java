package ObroVia;

/**
 * Both constructors pass the error number, message and optional cause to CompressionException
 * unchanged.
 */
class WrappedErrorException extends CompressionException {

    /**
     * Initialization constructor.
     *
     * @param errorNumber the error number related to the exception.
     * @param message     the error description related to the exception.
     */
    WrappedErrorException(int errorNumber, String message) {

        super(errorNumber, message);

    }

    /**
     * Full initialization constructor.
     *
     * @param cause       the Exception that caused the CompressionException.
     * @param errorNumber the error number related to the exception.
     * @param message     the error description related to the exception.
     */
    WrappedErrorException(Throwable cause, int errorNumber, String message) {

        super(cause, errorNumber, message);

    }
}
