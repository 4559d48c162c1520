package ObroVia;

/**
 * How a key column's values may be passed into the service's requests: one request per value
 * (Ultimate), in lists of at most count values (RestrictedIn), or not at all (None).
 */
public class Restriction {
    public enum Level {
        Ultimate,
        RestrictedIn,
        None
    }

    public final Level level;
    public final int count;

    public Restriction(Level level, int count) {
        this.level = level;
        this.count = count;
    }
}
