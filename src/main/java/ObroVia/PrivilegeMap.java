/*
 * Stores privilege results per privilege type, and a type with no entry reads as NO. A static
 * table maps SQL privilege keywords to types. allPrivileges lists each individual type but leaves
 * out All_priv. clone copies the map, so later set calls on the copy leave the original unchanged.
 */
package ObroVia;

import java.util.HashMap;

final class PrivilegeMap extends AbstractPrivileges {
    /**
     * Keys are upper-case keywords. Some pairs share a type: GRANT and GRANT OPTION both give
     * Grant_priv, and SHOW and SHOW DATABASES both give Show_db_priv.
     */
    private static final HashMap<String, PrivilegeType> privilegeByName = new HashMap<>();
    /**
     * Holds 29 types, one for each distinct privilege, in alphabetical order of type name, with
     * All_priv left out.
     */
    public static final PrivilegeType[] allPrivileges = new PrivilegeType[]{PrivilegeType.Alter_priv, PrivilegeType.Alter_routine_priv, PrivilegeType.Create_priv, PrivilegeType.Create_routine_priv, PrivilegeType.Create_tablespace_priv, PrivilegeType.Create_tmp_table_priv, PrivilegeType.Create_user_priv, PrivilegeType.Create_view_priv, PrivilegeType.Delete_priv, PrivilegeType.Drop_priv, PrivilegeType.Event_priv, PrivilegeType.Execute_priv, PrivilegeType.File_priv, PrivilegeType.Grant_priv, PrivilegeType.Index_priv, PrivilegeType.Insert_priv, PrivilegeType.Lock_tables_priv, PrivilegeType.Proxies_priv, PrivilegeType.References_priv, PrivilegeType.Reload_priv, PrivilegeType.Repl_client_priv, PrivilegeType.Repl_slave_priv, PrivilegeType.Select_priv, PrivilegeType.Show_db_priv, PrivilegeType.Show_view_priv, PrivilegeType.Shutdown_priv, PrivilegeType.Super_priv, PrivilegeType.Trigger_priv, PrivilegeType.Update_priv};
    private final HashMap<PrivilegeType, PrivilegeResult> privileges;

    static {
        privilegeByName.put("ALL", PrivilegeType.All_priv);
        privilegeByName.put("ALTER", PrivilegeType.Alter_priv);
        privilegeByName.put("ALTER ROUTINE", PrivilegeType.Alter_routine_priv);
        privilegeByName.put("CREATE", PrivilegeType.Create_priv);
        privilegeByName.put("CREATE ROUTINE", PrivilegeType.Create_routine_priv);
        privilegeByName.put("CREATE TABLESPACE", PrivilegeType.Create_tablespace_priv);
        privilegeByName.put("CREATE TEMPORARY TABLES", PrivilegeType.Create_tmp_table_priv);
        privilegeByName.put("CREATE USER", PrivilegeType.Create_user_priv);
        privilegeByName.put("CREATE VIEW", PrivilegeType.Create_view_priv);
        privilegeByName.put("DELETE", PrivilegeType.Delete_priv);
        privilegeByName.put("DROP", PrivilegeType.Drop_priv);
        privilegeByName.put("EVENT", PrivilegeType.Event_priv);
        privilegeByName.put("EXECUTE", PrivilegeType.Execute_priv);
        privilegeByName.put("FILE", PrivilegeType.File_priv);
        privilegeByName.put("GRANT OPTION", PrivilegeType.Grant_priv);
        privilegeByName.put("GRANT", PrivilegeType.Grant_priv);
        privilegeByName.put("INDEX", PrivilegeType.Index_priv);
        privilegeByName.put("INSERT", PrivilegeType.Insert_priv);
        privilegeByName.put("LOCK TABLES", PrivilegeType.Lock_tables_priv);
        privilegeByName.put("PROXY", PrivilegeType.Proxies_priv);
        privilegeByName.put("REFERENCES", PrivilegeType.References_priv);
        privilegeByName.put("RELOAD", PrivilegeType.Reload_priv);
        privilegeByName.put("REPLICATION CLIENT", PrivilegeType.Repl_client_priv);
        privilegeByName.put("REPLICATION SLAVE", PrivilegeType.Repl_slave_priv);
        privilegeByName.put("SELECT", PrivilegeType.Select_priv);
        privilegeByName.put("SHOW", PrivilegeType.Show_db_priv);
        privilegeByName.put("SHOW DATABASES", PrivilegeType.Show_db_priv);
        privilegeByName.put("SHOW VIEW", PrivilegeType.Show_view_priv);
        privilegeByName.put("SHUTDOWN", PrivilegeType.Shutdown_priv);
        privilegeByName.put("SUPER", PrivilegeType.Super_priv);
        privilegeByName.put("TRIGGER", PrivilegeType.Trigger_priv);
        privilegeByName.put("UPDATE", PrivilegeType.Update_priv);
    }

    public PrivilegeMap(String name) {
        this(name, new HashMap<>());
    }

    /**
     * Private so that clone can pass in a copied map instead of a new empty one.
     */
    private PrivilegeMap(String name, HashMap<PrivilegeType, PrivilegeResult> privileges) {
        super(name);
        this.privileges = privileges;
    }

    @Override
    public void set(PrivilegeType priv, PrivilegeResult result) {
        this.privileges.put(priv, result);
    }

    @Override
    public PrivilegeResult get(PrivilegeType priv) {
        // containsKey makes a missing type return NO instead of null; a type explicitly set to
        // null still returns null.
        if (this.privileges.containsKey(priv)) {
            return this.privileges.get(priv);
        }
        return PrivilegeResult.NO;
    }

    @Override
    public Object clone() {
        // HashMap.clone copies the mapping table but shares the key and value objects.
        return new PrivilegeMap(getName(), (HashMap<PrivilegeType, PrivilegeResult>) this.privileges.clone());
    }
}
