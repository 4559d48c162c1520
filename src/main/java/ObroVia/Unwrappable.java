package ObroVia;

/**
 * An object that stands for another one.
 */
public interface Unwrappable {
    <T> T getImpl();

    boolean isProxyFor(Class<?> iface);
}
