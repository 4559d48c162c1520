package ObroVia;

import java.util.Hashtable;

/**
 * What the column pass of one table knows: its entity name and, by navigation property, the URL
 * that references to other entities are bound under.
 */
public class TableContext {
    public String entityName;
    public Hashtable linkBaseUrls;
}
