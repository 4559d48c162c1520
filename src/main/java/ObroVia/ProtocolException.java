/*
 * A CompressionException subtype that carries an error code and a format string, optionally with a
 * cause.
 */
package ObroVia;

class ProtocolException extends CompressionException {
    ProtocolException(int errorCode, String formatString) {
        super(errorCode, formatString);
    }

    ProtocolException(Throwable t, int errorCode, String formatString) {
        super(t, errorCode, formatString);
    }
}
