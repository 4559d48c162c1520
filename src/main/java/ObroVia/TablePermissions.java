/*
 * Answers whether a table takes INSERT, UPDATE or DELETE: the name must be in tables and absent
 * from the matching exclusion list, so any name not in tables takes none of the three.
 */
package ObroVia;

import java.util.Arrays;
import java.util.List;

/**
 * Which tables take INSERT, UPDATE and DELETE. Views take none of them.
 */
public class TablePermissions {
    private static final List<String> notInsertable = Arrays.asList("Apps");
    private static final List<String> notUpdateable = Arrays.asList("Apps", "GroupMembers", "GroupOwners", "TeamsInstalledApps");
    private static final List<String> notDeletable = Arrays.asList("Teams", "Schedules");
    /**
     * Lookups use List.contains, so names match exactly, case included: "Apps" is neither
     * insertable nor updateable but is deletable, while "apps" takes nothing.
     */
    private static final List<String> tables = Arrays.asList("Groups", "Teams", "Channels", "GroupMembers", "GroupOwners", "TeamTabs", "Apps",
            "TeamsInstalledApps", "Schedules", "Shifts", "OpenShifts", "TimesOff", "TimeOffReasons", "SchedulingGroups", "OnlineMeetings");

    public static boolean isInsertable(String table) {
        return tables.contains(table) && !notInsertable.contains(table);
    }

    public static boolean isUpdateable(String table) {
        return tables.contains(table) && !notUpdateable.contains(table);
    }

    public static boolean isDeletable(String table) {
        return tables.contains(table) && !notDeletable.contains(table);
    }
}
