package ObroVia;

/**
 * Classifies LIKE patterns by the service filter function that can express them.
 */
public final class PatternType {

    public enum Kind {
        /** No wildcard: the same as equality. */
        Exact,
        /** {@code abc%} */
        StartsWith,
        /** {@code %abc} */
        EndsWith,
        /** {@code %abc%} */
        Contains,
        /** Anything else ({@code _}, {@code [}, a {@code %} inside the text, no text at all). */
        Pattern
    }

    private PatternType() {
    }

    public static Kind of(String pattern) {
        if (pattern == null) {
            return Kind.Pattern;
        }
        boolean leading = pattern.startsWith("%");
        boolean trailing = pattern.length() > (leading ? 1 : 0) && pattern.endsWith("%");
        String text = pattern.substring(leading ? 1 : 0, pattern.length() - (trailing ? 1 : 0));
        if (text.isEmpty() || text.indexOf('%') >= 0 || text.indexOf('_') >= 0 || text.indexOf('[') >= 0) {
            return Kind.Pattern;
        }
        if (leading && trailing) {
            return Kind.Contains;
        } else if (leading) {
            return Kind.EndsWith;
        } else if (trailing) {
            return Kind.StartsWith;
        }
        return Kind.Exact;
    }
}
