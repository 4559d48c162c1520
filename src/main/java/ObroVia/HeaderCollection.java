package ObroVia;

import java.util.ArrayList;

/**
 * A list of items under one heading.
 */
class HeaderCollection extends ArrayList<Object> {
}
