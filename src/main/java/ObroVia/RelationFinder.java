package ObroVia;

import java.util.ArrayList;

/**
 * Tells, for a table whose requests need parent keys, where to read the keys the query does not
 * fix.
 */
public abstract class RelationFinder {
    protected boolean relationsEnabled;
    protected final DataSource settings;
    protected final ConnectionInfo criteria;

    protected RelationFinder(DataSource settings, ConnectionInfo criteria) {
        this.settings = settings;
        this.criteria = criteria;
    }

    public abstract ArrayList<RelationLink> relationsFor(String table) throws RequestException;

    /**
     * The links of a table, none when relations are off.
     */
    public ArrayList<RelationLink> find(String table) throws RequestException {
        return relationsEnabled ? relationsFor(table) : new ArrayList<>();
    }
}
