package ObroVia;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The pages still to read of a paged listing, in the order they were found.
 */
public class PageProvider {
    private final Deque<String> links = new ArrayDeque<>();

    public void setNextLink(String link) {
        links.add(link);
    }

    /**
     * The next page to read, or null when there is none.
     */
    public String nextLink() {
        return links.poll();
    }
}
