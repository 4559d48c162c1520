package ObroVia;

/**
 * The part of the driver an error comes from.
 */
public enum ErrorCategory {
    CORE
}
