/*
 * Reads table rows for a SELECT and emits each one through data.setOutput and data.complete.
 * execute takes the connection and query from the request's attributes and builds the service
 * filter once. keySets turns the WHERE into one key map per combination of IN-list values and
 * parent rows. Each map then gives a keyed query, which either lists drive files or fetches JSON
 * pages whose items addRows maps onto columns through resolve and listPrefix. select serves
 * parent-key lookups by running a script, then filtering, sorting and offsetting in memory; the
 * one static ObjectMapper is shared by every call.
 */
package ObroVia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The msteamsadoExecuteSearch operation: reads the rows of a table for a SELECT. The WHERE parts
 * the service takes go to it as path keys and $filter; keys the query does not fix are read from
 * the parent tables; each item of the response becomes a row by the columns' JSON paths.
 */
public class RecordFilter implements PrepareHook {
    /**
     * Shared by all calls; it is only used to read response trees and to create small array nodes,
     * which Jackson allows once the mapper is configured.
     */
    private static final ObjectMapper json = new ObjectMapper();
    /**
     * Case-insensitive and DOTALL, anchored at the end. For "WHERE (TeamId, ChannelId) IN (SELECT
     * TeamId, Id FROM Channels)", group 1 is "TeamId, ChannelId" and group 2 is the subquery. The
     * column list may not contain parentheses, and the greedy subquery runs to the last ')'.
     */
    private static final Pattern tupleIn = Pattern.compile("(?is)WHERE\\s*\\(([^)]*)\\)\\s*IN\\s*\\((SELECT .*)\\)\\s*$");

    @Override
    public void execute(RequestData data) throws RequestException {
        // Precondition: the "connection" and "query" attributes are already set, or the casts and
        // calls below fail.
        ConnectionConfig connection = (ConnectionConfig) data.getAttribute("connection");
        QueryBuilder query = (QueryBuilder) data.getAttribute("query");
        TableMetadata table = PropertyParser.findTable(connection, query.getTarget().getTableName(), true, false);
        DataField[] columns = PropertyParser.loadColumns(connection, table.getName());
        TeamsFilterVisitor visitor = new TeamsFilterVisitor();
        // Built once from the original WHERE, so the pushed filter never holds the key equalities
        // that withKeys adds below; those reach the request through the keyed query's path.
        SqlQuery pushed = visitor.createQuery(new QueryRequest(query, table, connection, columns));
        Expression where = query.getTarget().getExpression();
        // With no expanded IN list and no open parent link, keySets returns a single empty map, so
        // the loop runs once with the WHERE unchanged.
        for (Map<String, String> keys : keySets(connection, table, where, visitor)) {
            Expression keyed = withKeys(where, keys);
            // The keyed query keeps the select items, ORDER BY and parameters, but carries the
            // original statement text.
            QueryBuilder keyedQuery = new QueryBuilder(query.toString(), QueryType.SELECT, new QueryTarget(table.getName(), query.getTarget().getColumns(), keyed),
                    query.getOrderBy(), null, null, query.getParameters());
            // ChannelFiles is read through the drive fetcher and gets no pushed filter.
            if (table.getName().equalsIgnoreCase("ChannelFiles")) {
                listFiles(data, connection, columns, keyedQuery);
            } else {
                // The ConnectionInfo of the keyed WHERE lets addRows fill reflect-value columns
                // from the key values.
                fetch(data, connection, table, columns, keyedQuery, pushed.filter, new ConnectionInfo(keyed));
            }
        }
    }

    /**
     * The sets of key values to read the table with: one per value of an IN list on a key that goes
     * into the request, times one per parent row for each key the query leaves open.
     */
    private static List<Map<String, String>> keySets(ConnectionConfig connection, TableMetadata table, Expression where, TeamsFilterVisitor visitor) throws RequestException {
        List<Map<String, String>> sets = new ArrayList<>();
        // Starts from one empty map so the first product has a row to multiply. Maps are
        // case-insensitive, so "TeamId" and "teamid" are one key.
        sets.add(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        // Columns the WHERE already fixes; an IN on such a column is not expanded.
        ConnectionInfo fixed = new ConnectionInfo(where);
        for (Expression part : conjuncts(where, new ArrayList<>())) {
            // Only top-level AND parts of the form column IN (list) are expanded; an IN under OR
            // stays in the WHERE as it is.
            if (part instanceof ComparisonExpression && ((ComparisonExpression) part).getOperator() == ComparisonOperator.IN
                    && ((ComparisonExpression) part).getLeft() instanceof ColumnRef && ((ComparisonExpression) part).getRight() instanceof ExpressionList) {
                String column = ((ColumnRef) ((ComparisonExpression) part).getLeft()).getName();
                // Only an IN whose level is Ultimate, that is, a key that goes into the request,
                // is split into separate reads.
                Restriction level = (Restriction) visitor.getAccessLevel((ComparisonExpression) part, new ColumnName(table.getName().toLowerCase()), column.toLowerCase());
                if (level.level == Restriction.Level.Ultimate && !fixed.hasColumn(column)) {
                    List<Map<String, String>> values = new ArrayList<>();
                    for (Expression item : ((ExpressionList) ((ComparisonExpression) part).getRight()).getItems()) {
                        Map<String, String> value = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        // Each list item must be a LiteralValue, or the cast fails.
                        value.put(column, ((LiteralValue) item).getValue().asString(null));
                        values.add(value);
                    }
                    // For [{}] and IN ('a','b') on TeamId this gives [{TeamId=a}, {TeamId=b}]; a
                    // second IN of two values on another column makes four maps.
                    sets = product(sets, values);
                }
            }
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> set : sets) {
            Expression keyed = withKeys(where, set);
            // Keys fixed by this set's IN values count as known to the parent lookups below.
            ConnectionInfo criteria = new ConnectionInfo(keyed);
            List<Map<String, String>> parents = new ArrayList<>();
            parents.add(set);
            // Links that share one relation filter fall into one group and are read once. The
            // TreeMap keeps the group order stable.
            Map<String, List<RelationLink>> groups = new TreeMap<>();
            int single = 0;
            for (RelationLink link : new TeamsRelations(connection, criteria).find(table.getName())) {
                // A link is open if any of its child columns is not fixed by the criteria; a fully
                // fixed link needs no parent read.
                boolean open = false;
                for (String column : link.columns) {
                    open |= !criteria.hasColumn(column);
                }
                if (open) {
                    // A link without a whereClause gets its own "#n" key so it never merges with
                    // another.
                    groups.computeIfAbsent(link.whereClause == null ? "#" + single++ : link.whereClause, k -> new ArrayList<>()).add(link);
                }
            }
            for (List<RelationLink> group : groups.values()) {
                // Each group multiplies the parents; a group with no parent rows empties the list,
                // so this set gives no reads.
                parents = product(parents, parentKeys(connection, group, criteria));
            }
            result.addAll(parents);
        }
        return result;
    }

    /**
     * The WHERE with column = value added for each key.
     */
    private static Expression withKeys(Expression where, Map<String, String> keys) {
        Expression keyed = where;
        for (Map.Entry<String, String> key : keys.entrySet()) {
            Expression equal = new ComparisonExpression(new ColumnRef(key.getKey()), ComparisonOperator.EQUAL, new LiteralValue(key.getValue()));
            keyed = keyed == null ? equal : new BinaryExpression(keyed, LogicalOperator.And, equal);
        }
        return keyed;
    }

    /**
     * The key values of a group of links, one map per parent row.
     */
    private static List<Map<String, String>> parentKeys(ConnectionConfig connection, List<RelationLink> group, ConnectionInfo criteria) throws RequestException {
        // Only the first link of a group is read, since every link in the group shares its
        // whereClause.
        RelationLink first = group.get(0);
        List<String> children = new ArrayList<>();
        List<String> parents = new ArrayList<>();
        QueryBuilder parentQuery;
        // With no parent table, the relation lives in the whereClause in the tuple-IN form.
        if (first.parentTable == null) {
            Matcher matcher = tupleIn.matcher(first.whereClause);
            if (!matcher.find()) {
                throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The relation filter {0} is not of the form WHERE (...) IN (SELECT ...).", new Object[]{first.whereClause}).build());
            }
            // Child columns come from group 1 and parent columns from the subquery's select items,
            // paired by position, so the subquery must name its columns.
            parentQuery = QueryBuilder.parse(matcher.group(2));
            for (String column : matcher.group(1).split(",")) {
                children.add(column.trim());
            }
            for (Column column : parentQuery.getTarget().getColumns()) {
                parents.add(column.getName());
            }
        } else {
            // For passDown [A, B] with only B fixed, this builds "SELECT <parentColumns> FROM
            // <parentTable> WHERE B = ?" and binds B's value.
            StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", first.parentColumns)).append(" FROM ").append(first.parentTable);
            List<Object> values = new ArrayList<>();
            for (String column : first.passDown) {
                if (criteria.hasColumn(column)) {
                    sql.append(values.isEmpty() ? " WHERE " : " AND ").append(column).append(" = ?");
                    values.add(criteria.getCriterion(column).getValue());
                }
            }
            parentQuery = QueryBuilder.parse(sql.toString());
            parentQuery.bind(values);
            // columns and parentColumns pair by index, so their lengths must match.
            children.addAll(List.of(first.columns));
            parents.addAll(List.of(first.parentColumns));
        }
        List<Map<String, String>> keys = new ArrayList<>();
        // Parent rows come back through select, so the WHERE is applied in memory.
        for (Map<String, String> row : select(connection, parentQuery)) {
            Map<String, String> key = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < children.size(); i++) {
                key.put(children.get(i), row.get(parents.get(i)));
            }
            // Parent rows that give the same key values add one map; the contains check is linear,
            // so this is quadratic in the key count.
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Every left map joined with every right map, in left-major order. On a shared key the right
     * value wins. An empty side gives an empty result; 2 left maps by 3 right maps give 6.
     */
    private static List<Map<String, String>> product(List<Map<String, String>> left, List<Map<String, String>> right) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> a : left) {
            for (Map<String, String> b : right) {
                Map<String, String> both = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                both.putAll(a);
                both.putAll(b);
                result.add(both);
            }
        }
        return result;
    }

    /**
     * ChannelFiles: the files under a drive item and its folders, page by page, each row's values
     * under the columns' JSON names.
     */
    private static void listFiles(RequestData data, ConnectionConfig connection, DataField[] columns, QueryBuilder query) throws RequestException {
        // A fresh request carries the keyed query and a PageProvider. Each fetcher run reads one
        // page, and the provider reports the next link or null.
        RequestData files = new RequestData(connection);
        PageProvider pages = new PageProvider();
        files.setAttribute("query", query);
        files.setAttribute("pageprovider", pages);
        DriveChildrenFetcher fetcher = new DriveChildrenFetcher();
        // The empty start runs the first page without "rows@next"; the loop ends once nextLink
        // returns null.
        for (String link = ""; link != null; link = pages.nextLink()) {
            if (!link.isEmpty()) {
                files.setParameter("rows@next", link);
            }
            fetcher.execute(files);
        }
        // Rows are read by each column's JSON path, so the stored rows are keyed by dotted paths.
        for (Map<String, String> row : files.getRows()) {
            for (DataField column : columns) {
                data.setOutput(column.getName(), row.get(path(column)));
            }
            data.complete();
        }
    }

    /**
     * Flattens nested ANDs left to right, so (a AND b) AND c gives [a, b, c]. Any other
     * expression, OR included, is kept whole, and null adds nothing.
     */
    static List<Expression> conjuncts(Expression expression, List<Expression> parts) {
        if (expression instanceof BinaryExpression && ((BinaryExpression) expression).getOperator() == LogicalOperator.And) {
            conjuncts(((BinaryExpression) expression).getLeft(), parts);
            conjuncts(((BinaryExpression) expression).getRight(), parts);
        } else if (expression != null) {
            parts.add(expression);
        }
        return parts;
    }

    /**
     * Reads the table with the keys of one query, page by page, and outputs a row per item.
     */
    private static void fetch(RequestData data, ConnectionConfig connection, TableMetadata table, DataField[] columns, QueryBuilder query, Expression pushed, ConnectionInfo keys) throws RequestException {
        RequestData keyed = new RequestData(connection);
        keyed.setAttribute("query", query);
        TableInfo builder = new TableInfo();
        builder.configure(keyed);
        // Drops a trailing unfilled placeholder, so ".../teams/{id}" becomes the collection URL
        // ".../teams".
        String url = builder.buildQuery().replaceAll("/\\{[^}/]*\\}$", "");
        RequestOptions options = new RequestOptions();
        RequestSetup.apply(keyed, options, connection);
        GraphConnector.applyActsAsHeader(options, table.getName());
        List<String> parameters = new ArrayList<>();
        // Keys that went into the path, and columns the service does not have, stay out of $filter.
        Expression serviceFilter = null;
        // The keys TableInfo puts into the URL path.
        List<String> pathKeys = List.of(builder.getRequiredKeys());
        for (Expression part : conjuncts(pushed, new ArrayList<>())) {
            // Only parts with a column on the left can go out; any other part leaves column null,
            // so field is null and the part is skipped.
            String column = part instanceof ComparisonExpression && ((ComparisonExpression) part).getLeft() instanceof ColumnRef
                    ? ((ColumnRef) ((ComparisonExpression) part).getLeft()).getName() : null;
            DataField field = column == null ? null : find(columns, column);
            if (field == null || pathKeys.stream().anyMatch(column::equalsIgnoreCase) || ("id".equals(builder.getHrefKey()) && column.equalsIgnoreCase("id"))
                    || path(field).startsWith("CData.") || ConfigUtils.toBoolean(field.getProperty("other:reflectvalue"), false)
                    || ConfigUtils.toBoolean(field.getProperty("other:filterParameter"), false)) {
                continue;
            }
            serviceFilter = serviceFilter == null ? part : new BinaryExpression(serviceFilter, LogicalOperator.And, part);
        }
        StringBuilder filter = new StringBuilder();
        // $filter is added only when the whole service filter translates; a partial translation
        // sends no $filter at all.
        if (serviceFilter != null && builder.buildFilter(filter, new StringBuilder(), serviceFilter, true, new Hashtable<>()) == PushdownResult.FULL) {
            parameters.add("$filter=" + ConfigUtils.urlEncode(filter.toString()));
        }
        if (!ConfigUtils.isEmpty(table.getProperty("other:expand"))) {
            parameters.add("$expand=" + table.getProperty("other:expand"));
        }
        // A singleton table returns one object, so it gets no $top.
        if (!ConfigUtils.isEmpty(options.get("pagesize")) && !"Singleton".equalsIgnoreCase(table.getProperty("other:TableKind"))) {
            parameters.add("$top=" + options.get("pagesize"));
        }
        if (!parameters.isEmpty()) {
            // Appends with '&' when the built URL already has a query string.
            url += (url.contains("?") ? "&" : "?") + String.join("&", parameters);
        }
        // Follows @odata.nextLink until a page has none.
        while (url != null) {
            HttpRequestEntity entity = GraphApiRequest.initRequest(keyed, options, url, "");
            JsonNode page;
            try {
                page = json.readTree(new HttpClient().send(entity, "GET"));
            } catch (RequestException e) {
                // A read by keys that name nothing (a group that has no team, say) gives no rows.
                if ("404".equals(e.getCode()) && (builder.getRequiredKeys().length > 0 || "id".equals(builder.getHrefKey()))) {
                    return;
                }
                throw e;
            } catch (Exception e) {
                // Any other failure, a parse error included, becomes an error naming the URL.
                throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The response of {0} is not JSON: {1}", new Object[]{url, e.getMessage()}).build());
            } finally {
                // The entity is closed whether the read succeeds or fails.
                entity.close();
            }
            // A collection response carries its items in a "value" array; a single-object response
            // is wrapped as one item.
            JsonNode items = page.has("value") && page.get("value").isArray() ? page.get("value") : json.createArrayNode().add(page);
            for (JsonNode item : items) {
                // An expanded list (the segments of a session) gives one row per element.
                JsonNode expanded = item.path(ConfigUtils.valueOrDefault(table.getProperty("other:expand"), ""));
                for (JsonNode row : expanded.isArray() ? expanded : json.createArrayNode().add(item)) {
                    addRows(data, columns, row, keys);
                }
            }
            // The next link is a whole URL and replaces the one built above.
            url = page.hasNonNull("@odata.nextLink") ? page.get("@odata.nextLink").asText() : null;
        }
    }

    /**
     * Outputs the rows of one item: one, or one per element of the list that the columns' paths go
     * into (the attachments of a message, say).
     */
    private static void addRows(RequestData data, DataField[] columns, JsonNode item, ConnectionInfo keys) {
        String listPath = null;
        for (DataField column : columns) {
            // The first column whose path runs into an array fixes listPath; later columns don't
            // change it.
            listPath = listPath != null ? listPath : listPrefix(item, path(column), "");
        }
        JsonNode list = listPath == null ? null : resolve(item, listPath);
        // No list gives one row; a list of three attachments gives three rows; an empty list gives
        // none.
        int count = list == null ? 1 : list.size();
        for (int i = 0; i < count; i++) {
            for (DataField column : columns) {
                String path = path(column);
                JsonNode value;
                if (path.startsWith("CData.")) {
                    // A "CData." column has no JSON value; its stripped path is still used for the
                    // key lookup below.
                    value = null;
                    path = path.substring("CData.".length());
                } else if (list != null && path.length() > listPath.length() && path.toLowerCase().startsWith(listPath.toLowerCase())) {
                    // For listPath "attachments" and path "attachments.name", element i is read at
                    // "name"; the +1 skips the separator.
                    value = resolve(list.get(i), path.substring(listPath.length() + 1));
                } else {
                    value = resolve(item, path);
                }
                // Missing or JSON null gives null; scalars give their text; objects and arrays
                // give their JSON text.
                String text = value == null || value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString();
                boolean reflect = ConfigUtils.toBoolean(column.getProperty("other:reflectvalue"), false);
                // A reflect-value column with no value takes the WHERE value for the column name
                // first, then for the stripped path.
                if (text == null && reflect && keys.hasColumn(column.getName())) {
                    text = keys.getCriterion(column.getName()).getValue();
                } else if (text == null && reflect && keys.hasColumn(path)) {
                    text = keys.getCriterion(path).getValue();
                }
                data.setOutput(column.getName(), text);
            }
            // One complete per row, after every column of that row is set.
            data.complete();
        }
    }

    /**
     * First column whose name matches without regard to case, or null.
     */
    private static DataField find(DataField[] columns, String name) {
        for (DataField column : columns) {
            if (column.getName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }

    /**
     * The JSON path of a column, with '.' between its parts.
     */
    static String path(DataField column) {
        // An internal name "from/user/id" becomes "from.user.id"; without one, the column name is
        // the path.
        return ConfigUtils.valueOrDefault(column.getProperty("other:internalcolumnname"), column.getName()).replace('/', '.');
    }

    /**
     * The value at a path of names joined by '.' or '_', names matched without regard to case;
     * null where the path leaves the item or runs into a list.
     */
    static JsonNode resolve(JsonNode node, String path) {
        // Anything but an object, arrays included, ends the walk with null.
        if (node == null || !node.isObject()) {
            return null;
        }
        JsonNode best = null;
        int length = -1;
        for (Map.Entry<String, JsonNode> field : (Iterable<Map.Entry<String, JsonNode>>) node::fields) {
            String name = field.getKey();
            // An exact field name wins at once, whatever kind of node it holds.
            if (name.equalsIgnoreCase(path)) {
                return field.getValue();
            }
            // A field whose name is a prefix followed by '.' or '_' is followed. Of those that
            // resolve, the longest name wins, so "from_user_id" can match a field "from_user" over
            // "from".
            if (name.length() > length && path.length() > name.length() && path.regionMatches(true, 0, name, 0, name.length())
                    && (path.charAt(name.length()) == '.' || path.charAt(name.length()) == '_')) {
                JsonNode inner = resolve(field.getValue(), path.substring(name.length() + 1));
                if (inner != null) {
                    best = inner;
                    length = name.length();
                }
            }
        }
        return best;
    }

    /**
     * The path of the list a column's path runs into, or null.
     */
    private static String listPrefix(JsonNode node, String path, String done) {
        // Returns the first array met along the path, not the longest match. The separator must
        // follow the name, so a path equal to an array field's name finds no list.
        if (node == null || !node.isObject()) {
            return null;
        }
        for (Map.Entry<String, JsonNode> field : (Iterable<Map.Entry<String, JsonNode>>) node::fields) {
            String name = field.getKey();
            if (path.length() > name.length() && path.regionMatches(true, 0, name, 0, name.length())
                    && (path.charAt(name.length()) == '.' || path.charAt(name.length()) == '_')) {
                if (field.getValue().isArray()) {
                    // For {"a": {"b": [...]}} and path "a.b.c", done is "a." here and the result
                    // is "a.b".
                    return done + path.substring(0, name.length());
                }
                String inner = listPrefix(field.getValue(), path.substring(name.length() + 1), done + path.substring(0, name.length() + 1));
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * The rows of a SELECT: read through the search operation, or the script of a system table,
     * then filtered by the whole WHERE, ordered, and cut by OFFSET; LIMIT is the caller's.
     */
    public static List<Map<String, String>> select(ConnectionConfig connection, QueryBuilder query) throws RequestException {
        String table = query.getTarget().getTableName();
        Map<String, Object> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        attributes.put("query", query);
        Map<String, String> inputs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Integer> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<Map<String, String>> rows;
        // A "sys_" table with its own script gets inputs from top-level conditions on a column,
        // using the values PropertyParser.getValue yields; other tables go through sys_data.rsd.
        if (table.toLowerCase().startsWith("sys_") && ConnectorSchema.forMsTeams().hasScript(table + ".rsd")) {
            for (Expression part : conjuncts(query.getTarget().getExpression(), new ArrayList<>())) {
                if (part instanceof ComparisonExpression && ((ComparisonExpression) part).getLeft() instanceof ColumnRef) {
                    String column = ((ColumnRef) ((ComparisonExpression) part).getLeft()).getName();
                    String value = PropertyParser.getValue(part, column);
                    if (value != null) {
                        inputs.put(column, value);
                    }
                }
            }
            rows = ScriptRunner.run(connection, table + ".rsd", inputs);
        } else {
            inputs.put("Table", table);
            rows = ScriptRunner.run(connection, "sys_data.rsd", inputs, "GET", attributes);
            for (Map<String, String> column : connection.getColumns(table)) {
                // Type codes for filtering and sorting. Script-backed tables leave this map empty.
                types.put(column.get("columnname"), TypeMapper.toTypeCode(column.get("SystemDataType")));
            }
        }
        List<Map<String, String>> result = new ArrayList<>();
        // A row read twice (a chat's members, read through each member) counts once.
        for (Map<String, String> row : new LinkedHashSet<>(rows)) {
            // The whole WHERE is applied again in memory, including parts the service did not
            // take.
            if (query.getTarget().getExpression() == null || RowFilter.matches(query.getTarget().getExpression(), RowFilter.columnsOf(row, types))) {
                result.add(row);
            }
        }
        if (!query.getOrderBy().isEmpty()) {
            result.sort(RowFilter.comparator(query.getOrderBy(), types));
        }
        // An offset past the end gives an empty list; for 3 rows and offset 5, min(5, 3) = 3. The
        // copy avoids returning a subList view.
        return new ArrayList<>(result.subList(Math.min(query.getOffset(), result.size()), result.size()));
    }

    /**
     * The first max rows, read through the bounded cursor.
     */
    public static List<Object[]> limit(List<Object[]> rows, int max) throws RequestException {
        // The cursor has no fields and stops after max rows. getRow is 1-based, so the index below
        // subtracts one.
        ResultSetRow cursor = new BoundedCursor(new ListCursor(new DataField[0], rows), max);
        List<Object[]> result = new ArrayList<>();
        try {
            while (cursor.next()) {
                result.add(rows.get(cursor.getRow() - 1));
            }
        } catch (Exception e) {
            // Any failure from the cursor reaches the caller as a RequestException.
            throw ErrorFactory.wrap(e);
        }
        return result;
    }
}
