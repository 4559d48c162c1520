package ObroVia;

import java.security.SecureRandom;

/**
 * Helpers of the text tables.
 */
class UriUtil {
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random seed for hashing.
     */
    static long nextSeed() {
        return random.nextLong();
    }
}
