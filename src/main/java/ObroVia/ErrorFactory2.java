package ObroVia;

/**
 * Makes the errors of the driver's core, from a message pattern with {0}-style places.
 */
public class ErrorFactory2 {

    public static CommandException create(ErrorCategory category, String pattern, Object... args) {
        return new CommandException(new ErrorMessageBuilder.Builder().format(pattern, args).build().getMessage());
    }
}
