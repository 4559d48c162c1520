package ObroVia;

/**
 * Two values held together.
 */
public interface Pair {
}
