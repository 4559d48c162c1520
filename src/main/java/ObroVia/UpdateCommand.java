package ObroVia;

import java.util.Enumeration;

/**
 * Handles UPDATE statements.
 */
public class UpdateCommand extends UpdateBase implements Command
{
    private String tableName;
    private TableMetadata tableMetadata;
    private TeamsQueryBuilder requestInfo;
    /**
     * Performs the update-specific setup: checks the required columns, copies the
     * new values into the request and sets the HTTP method where needed.
     * @param prodDesc The query to generate the RequestData
     * @throws RequestException Thrown if the table cannot be updated or a required column is missing.
     */
    public void a(RequestData prodDesc) throws RequestException {

        super.c(prodDesc);
        n = "4.0";
        GraphConnector.applyActsAsHeader(f, m);
        requestInfo = new TeamsQueryBuilder();
        requestInfo.configure(prodDesc);
        tableName = requestInfo.tableName;
        tableMetadata = requestInfo.properties;
        if (!ConfigUtils.c(tableMetadata.a("other:supportsupdate"), true)) {
            throw ErrorFactory.a(new ErrorMessageBuilder.Builder()
                    .a("This table does not support '{0}'.", new Object[] {"UPDATE"}).b());
        } else if (ConfigUtils.a(GraphConnector.teamsResourceTables, tableName, true) && !requestInfo.getValues().containsKey("id")) {
            throw ErrorFactory.a(new ErrorMessageBuilder.Builder().a("Column {0} is required", new Object[]{"Id"}).b());
        } else if (ConfigUtils.m(tableName, "Schedules") && !requestInfo.getValues().containsKey("timezone")) {
            throw ErrorFactory.a(new ErrorMessageBuilder.Builder().a("Column {0} is required", new Object[]{"timeZone"}).b());
        } else if (ConfigUtils.m(tableName, "Channels") && (!requestInfo.getValues().containsKey("id") || !requestInfo.getValues().containsKey("teamid"))) {
            throw ErrorFactory.a(new ErrorMessageBuilder.Builder().a("Columns {0} are required", new Object[]{"Id and TeamId"}).b());
        } else {
            Enumeration keys = requestInfo.getValues().keys();
            String key;
            while (keys.hasMoreElements()) {
                key = (String)keys.nextElement();
                f.a(key, (String)requestInfo.getValues().get(key));
            }

            // These five tables send PUT instead of the default method.
            if (ConfigUtils.m(tableName, "SchedulingGroups") || ConfigUtils.m(tableName, "Shifts") || ConfigUtils.m(tableName, "OpenShifts") || ConfigUtils.m(tableName, "Schedules") || ConfigUtils.m(tableName, "TimesOff")) {
                f.a("httpmethod", "PUT");
            }

            // applyActsAsHeader runs a second time, now with the table name, and its result
            // replaces f.
            f = GraphConnector.applyActsAsHeader(f, tableName);
            a = requestInfo.buildQuery();
            l = true;
            f.a("useetags", "false");
            if (ConfigUtils.c(tableMetadata.a("other:updateneedshelp"), false)) {
            	addRecordsToPost();
            }
            try {
                super.b(prodDesc);
            } catch (RequestException ex) {
                // Only errors whose message contains this text are turned into a new error that
                // carries the message. All other errors are rethrown unchanged.
                key = ConfigUtils.a(ex);
                if (key.contains("Resource could not be discovered.")) {
                    throw ErrorFactory.e((new ErrorMessageBuilder.Builder()).b(key).b());
                }

                throw ex;
            }

        }
    }


    // Adds the columns that must be sent but are missing from the update, taking their values from the existing record.
    private void addRecordsToPost() throws RequestException {
        PropertyMap existingRecord =  loadExistingRecord();
        QueryBuilder origQB = (QueryBuilder)e.g("query");
        DataField[] mustsends = PropertyParser.b((RequestOptions) m,tableMetadata.a(), tableMetadata.c(),origQB.b().F()).a();
        ColumnList flds = origQB.b().a();
        boolean foundShared = false;
        boolean foundDraft = false;
        // Columns already present in the update are left as they are. Missing must-send columns
        // are filled from the existing record, unless ConfigUtils.I holds for that value.
        for (DataField mustsend : mustsends){
            boolean found = false;
            for (Column fld : (ColumnList<Column>)flds){
                if (ConfigUtils.m(mustsend.g(), fld.c())) {
                    found = true;
                    if (fld.c().toLowerCase().contains("shared")){ foundShared = true;}
                    if (fld.c().toLowerCase().contains("draft")){ foundDraft = true;}
                    break;
                }
            }
            if (!found){
                if (ConfigUtils.I(existingRecord.a(mustsend.g()))) continue;
                if (ConfigUtils.c(mustsend.a("other:includeinpostdata"), true)){
                    // At most one of the shared and draft groups is added from the record. If the
                    // update already names one group, missing columns of the other are skipped. If
                    // it names neither, the first column added decides which group is used.
                    if (mustsend.g().toLowerCase().contains("shared")){
                        if (!foundShared && foundDraft) continue;
                        if (!foundShared && !foundDraft){ foundShared = true;}
                    }
                    if (mustsend.g().toLowerCase().contains("draft")){
                        if (!foundDraft && foundShared) continue;
                        foundDraft = true;
                    }
                    a(mustsend,existingRecord.a(mustsend.g()), tableMetadata,"update",null );
                }
            }
        }


    }

    /**
     * Looks the record up by Id and TeamId taken from f, swapping the "query" entry for the
     * lookup. When several rows match, the first one is used, and an empty result raises "Record
     * not found".
     */
    private PropertyMap loadExistingRecord() throws RequestException {
        PropertyMap req = e.a();
        ConfigUtils.a(f, req, false);

        QueryBuilder q = (QueryBuilder)e.g("query");
        req.a("httpmethod", "GET");
        String queryString = "Select * from " + tableName + " Where " + "Id" + "=" + "\'" + escapeLiteral(f.a("id")) + "\'" + " And "  + "TeamId" + "=" + "\'" + escapeLiteral(f.a("teamid")) + "\'";
        e.a("query", QueryBuilder.a(queryString));
        PropertyMap[] data = e.b(new RecordFilter(), req);
        if (data.length == 0) throw ErrorFactory.e((new ErrorMessageBuilder.Builder()).b("Record not found").b());
        e.a("query", q);
        return data[0];
    }

    // Doubles single quotes so the value stays inside its string literal.
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
