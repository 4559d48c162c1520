package ObroVia;

/**
 * Options preset with fixed values.
 */
class DefaultHashSettings extends BaseOptions {
    /**
     * Construct a default setup
     */
    public DefaultHashSettings() {
        // Fixed values with no input, so every instance is set up the same way.
        init(9, 6, false);
        mode = 3;
    }
}
