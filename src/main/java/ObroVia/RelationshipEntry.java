package ObroVia;

import java.util.Hashtable;

/**
 * One column of a table as the metadata gives it, before it is written: names, JSON path, type
 * and flags.
 */
public class RelationshipEntry {
    public String tableName;
    public String columnName;
    public String apiName;
    public String path;
    public String parentPath;
    public String dataType;
    /** The value a statement gives the column. */
    public String value;
    public boolean isKey;
    public boolean readOnly;
    public boolean notFilterable;
    public boolean prefixParent;
    public boolean navigation;
    public boolean collection;
    public Hashtable<String, String> extraProperties;
}
