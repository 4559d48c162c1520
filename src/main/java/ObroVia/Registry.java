package ObroVia;

/**
 * Where named elements are kept.
 */
public interface Registry {
}
