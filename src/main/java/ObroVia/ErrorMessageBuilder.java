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

    /**
     * Builds a message from a pattern with {0}-style places.
     */
    public static class Builder {
        private String message;

        public Builder format(String pattern, Object... args) {
            message = ConfigUtils.format(pattern, args);
            return this;
        }

        /**
         * Takes the text as the message as it is.
         */
        public Builder withMessage(String text) {
            message = text;
            return this;
        }

        public ErrorMessageBuilder build() {
            return new ErrorMessageBuilder(message);
        }
    }
}
