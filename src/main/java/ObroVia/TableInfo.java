/*
 * Turns a parsed query into the request URL for one table of the Graph service, and decides which
 * WHERE parts can be sent to the service. configure must run first. It reads the connection and
 * the query from the request data, loads the table's properties, columns and key columns, and for
 * non-SELECT statements collects the written and filtered values. buildQuery then dispatches on
 * the statement type to a SELECT, INSERT or UPDATE/DELETE builder, and each of these fills the
 * {column} markers of the href through resolvePlaceholders. The builders also set hrefKey and
 * requiredKeys, which callers read afterwards.
 */
package ObroVia;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 테이블 빌더 클래스. 쿼리 정보로 구성된 테이블이나 엔드포인트 정보를 처리한다.
 */
public class TableInfo extends BaseQueryBuilder {

    /**
     * Table properties found by configure; other:TableHref and other:includeselect shape the
     * SELECT, INSERT and UPDATE URLs.
     */
    protected TableMetadata properties;

    /**
     * 요청 데이터에서 할당되는 쿼리.
     */
    protected QueryBuilder query = null;

    /**
     * 대상 테이블 이름.
     */
    protected String tableName;
    /**
     * Id taken from the WHERE of an UPDATE or DELETE; buildUpdate appends it, encoded, as the last
     * path segment, except for Schedules.
     */
    private String rowId = null;
    /**
     * Name of the response field that identifies a row: "entityhref" after any SELECT build,
     * changed to "id" when the URL ends in a single team or row id.
     */
    private String hrefKey = "";
    private String fieldHint = "";
    /**
     * ReplyToId from the WHERE of a ChannelMessages SELECT; when it is set, the URL targets the
     * replies of that message.
     */
    private String replyToId = "";
    /**
     * Both are set by buildSelect: resolved becomes true, and includeSelect takes
     * other:includeselect, which counts as true when absent.
     */
    private boolean resolved = false;
    private boolean includeSelect = true;
    /**
     * Key names the URL depended on, in the order they were met; duplicates are kept, and
     * getRequiredKeys copies them out.
     */
    private ArrayList<String> requiredKeys = new ArrayList<String>();
    /**
     * Key columns from queryFilteredEntities; resolvePlaceholders reads its length, so configure
     * must have set it before any build.
     */
    private DataField[] keyColumns = null;
    private ConnectionConfig connection;
    /**
     * Lowercased column name mapped to its string value. Column values go in first, then
     * column-to-literal WHERE values, so a WHERE value overwrites a column value of the same name.
     */
    private Hashtable values = new Hashtable();

    /**
     * 복합 조건식이 있었는지 여부.
     */
    private boolean hasCompound = false;
    /**
     * True when the connection's authscheme is AzureAD (and, for isCurrentUser, DefaultUser is
     * CurrentUser), case ignored; together they move OnlineMeetings URLs from users/{userid} to
     * the v1.0/me path.
     */
    boolean isAzureAd;
    boolean isCurrentUser;

    public TableInfo() {
        enableStrictMode(true);
        setDateFormat("yyyy-MM-dd'T'HH:mm:ss.fffZ");
    }

    /**
     * 쿼리 빌더를 초기화하고 현재 속성을 로드한다.
     * @param requestData
     * @throws RequestException 
     */
    public void configure(RequestData requestData) throws RequestException {
        this.connection = (ConnectionConfig) requestData.getAttribute("connection");
        this.query = (QueryBuilder) requestData.getAttribute("query");
        // tableName comes from the query target here; a later setTableName call replaces it for
        // the builders.
        this.tableName = this.query.getTarget().getTableName();

        /*전역 속성을 계산한다. */
        properties = PropertyParser.findTable(connection, tableName, true, false);

        /* 테이블에 대한 컬럼 목록을 생성한다.*/
        columnInfo = PropertyParser.loadColumns(connection, tableName);

        /* URL 플레이스홀더에 사용할 키 컬럼을 가져온다. */
        keyColumns = GraphConnector.queryFilteredEntities(connection, tableName);
        isAzureAd = ConfigUtils.equalsIgnoreCase(connection.getProperty("authscheme"), "AzureAD");
        isCurrentUser  = ConfigUtils.equalsIgnoreCase(connection.getProperty("DefaultUser"), "CurrentUser");
        
        // Only INSERT, UPDATE and DELETE fill values; a SELECT leaves the map empty.
        if (query.getType() != QueryType.SELECT) {

            /*값을 수집한다.*/
            if (query.getTarget().getColumns() != null) {
                for (Column column : query.getTarget().getColumns()) {
                    values.put(column.getName().toLowerCase(), column.getValue().asString(""));
                }
            }
            if (query.getTarget().getExpression() != null) {
                collectValues(query.getTarget().getExpression());
            }
        }
    }

    /**
     * 컬럼을 기반으로 서비스 호출 URL을 생성한다.
     *
     * @return 쿼리 URL
     * @throws RequestException
     */
    public String buildQuery() throws RequestException {
        return buildCommand();
    }

    /**
     * Any type other than SELECT, INSERT, UPDATE or DELETE yields an empty URL rather than an
     * error.
     */
    private String buildCommand() throws RequestException {

        QueryType queryType = this.query.getType();

        if (queryType.equals(QueryType.SELECT)) {
            return buildSelect();

        } else if (queryType.equals(QueryType.INSERT)) {
            return buildInsert();

        } else if (queryType.equals(QueryType.UPDATE) || queryType.equals(QueryType.DELETE)) {
            return buildUpdate();
        }

        return "";
    }

    /**
     * SELECT 요청 URL을 빌드한다.
     *
     * @return 요청 URL
     * @throws RequestException 
     */
    protected String buildSelect() throws RequestException {

        // The WHERE values id and userid pick a special route. The first matching branch sets the
        // base URL, and the trailing id is added after the branches.
        String command;
        String teamId = PropertyParser.getValue(query.getTarget().getExpression(), "id");
        String userId = PropertyParser.getValue(query.getTarget().getExpression(), "userid");
        String href = properties.getProperty("other:TableHref");
        hrefKey = "entityhref";

        // Groups filtered by userid become that user's joined teams: userid u gives graphBaseUrl +
        // "users/u/joinedTeams", and userId is recorded as a required key.
        if (!ConfigUtils.isEmpty(userId) && ConfigUtils.equalsIgnoreCase(this.tableName, "groups")) {

            command = GraphConnector.graphBaseUrl + "users/" + ConfigUtils.urlEncode(userId) + "/joinedTeams";
            this.requiredKeys.add("userId");

        } else if (!ConfigUtils.isEmpty(teamId) && ConfigUtils.equalsIgnoreCase(this.tableName, "teams")) {

            // A single team by id already carries the id in its path; Teams is in the exclusion
            // list below, so the id is not appended a second time.
            command = GraphConnector.graphBaseUrl + "teams/" + ConfigUtils.urlEncode(teamId);
            this.hrefKey = "id";
            this.requiredKeys.add("groupId");

        } else if (this.tableName.equalsIgnoreCase("PstnCalls") || this.tableName.equalsIgnoreCase("DirectRoutingCalls")) {

            command = applyDateRange(href);

        } else if (ConfigUtils.equalsIgnoreCase(this.tableName, "channelmessages")) {

            replyToId = PropertyParser.getValue(query.getTarget().getExpression(), "ReplyToId");
            if (!ConfigUtils.isEmpty(replyToId)) {
                // With ReplyToId r, an href H becomes H/r/replies before the markers are filled.
                href += "/" + ConfigUtils.urlEncode(replyToId) + "/replies";
            }

            command = resolvePlaceholders(href);

        } else {

            command = resolvePlaceholders(href);
        }

        resolved = true;
        includeSelect = ConfigUtils.toBoolean(properties.getProperty("other:includeselect"), true);

        // Any other table filtered by id gets "/" plus the encoded id, and hrefKey becomes "id".
        // For example, Channels with id c turns URL U into U/c. The listed tables keep their URL
        // as built.
        if (!ConfigUtils.isEmpty(teamId) && !ConfigUtils.equalsIgnoreCase(this.tableName, "Schedules")
                && !ConfigUtils.equalsIgnoreCase(this.tableName, "Teams") && !ConfigUtils.equalsIgnoreCase(this.tableName, "TeamsInstalledApps")
                && !ConfigUtils.equalsIgnoreCase(this.tableName, "Apps") && !ConfigUtils.equalsIgnoreCase(this.tableName, "UserPresence")
                && !ConfigUtils.equalsIgnoreCase(this.tableName, "Users") && !ConfigUtils.equalsIgnoreCase(this.tableName, "OnlineMeetings")
                && !ConfigUtils.equalsIgnoreCase(this.tableName, "CallRecordSessionSegments")) {
            command += '/' + ConfigUtils.urlEncode(teamId);
            hrefKey = "id";

        }

        return command;
    }

    /**
     * 'PstnCalls' 와 'DirectRoutingCalls' 엔드포인트에 대한 날짜 범위를 적용합니다.
     *
     * @param href
     * @return 날짜가 채워진 URL
     * @throws RequestException
     */
    private String applyDateRange(String href) throws RequestException {
        // Fills {todate} and {fromdate} with yyyy-MM-dd days. When only one end is given, the
        // other end is placed 90 days away from it.
        String command;
        String fromDate = PropertyParser.getValue(query.getTarget().getExpression(), "FromDate");
        String toDate = PropertyParser.getValue(query.getTarget().getExpression(), "ToDate");
        if (ConfigUtils.isEmpty(fromDate) && ConfigUtils.isEmpty(toDate)) {
            // Neither date given: the range runs from today minus 90 days to today.
            command = href.replace("{todate}", DateTimeHelper.now().truncate().format("yyyy-MM-dd"));
            DateTimeHelper dtr = DateTimeHelper.now().truncate();
            dtr.addDays(-90);
            command = command.replace("{fromdate}", dtr.format("yyyy-MM-dd"));

        } else if (ConfigUtils.isEmpty(fromDate)) {
            // Only ToDate T given: fromdate is T minus 90 days. dtr is not truncated, but the
            // format shows only the day.
            DateTimeHelper dtr = DateTimeHelper.parse(toDate);
            dtr.addDays(-90);
            command = href.replace("{todate}", DateTimeHelper.parse(toDate).truncate().format("yyyy-MM-dd"));
            command = command.replace("{fromdate}", dtr.format("yyyy-MM-dd"));
        } else if (ConfigUtils.isEmpty(toDate)) {
            // Only FromDate F given: todate is F plus 90 days, cut back to today when that day
            // lies after the current moment.
            DateTimeHelper dtr1 = DateTimeHelper.parse(fromDate);
            dtr1.addDays(90);
            if (dtr1.compareTo(DateTimeHelper.now()) > 0) {
                dtr1 = DateTimeHelper.now().truncate();
            }

            command = href.replace("{todate}", dtr1.format("yyyy-MM-dd"));
            command = command.replace("{fromdate}", DateTimeHelper.parse(fromDate).truncate().format("yyyy-MM-dd"));
        } else {
            // Both dates given: they are used as they are, with no limit on the span.
            command = href.replace("{todate}", DateTimeHelper.parse(toDate).truncate().format("yyyy-MM-dd"));
            command = command.replace("{fromdate}", DateTimeHelper.parse(fromDate).truncate().format("yyyy-MM-dd"));
        }
        return command;
    }

    /**
     * Insert 요청 URL 빌드
     *
     * @return 요청 URL
     * @throws RequestException 
     */
    private String buildInsert() throws RequestException {
        // Teams, Groups and OnlineMeetings get fixed v1.0 URLs on the graph host of
        // AzureEnvironment, which is GLOBAL when unset. Any other table falls back to
        // other:TableHref.
        String command = "";
        String azureEnv = ConfigUtils.valueOrDefault(connection.getProperty("AzureEnvironment"), "GLOBAL");

        if (ConfigUtils.equalsIgnoreCase(this.tableName, "Teams")) {
            command = AzureEndpoints.getGraphUrl(azureEnv) + "v1.0/groups/{groupid}/";

        } else if (ConfigUtils.equalsIgnoreCase(this.tableName, "Groups")) {
            command = AzureEndpoints.getGraphUrl(azureEnv) + "v1.0/groups/";
        }

        if (ConfigUtils.equalsIgnoreCase(this.tableName, "OnlineMeetings")) {

            if(isAzureAd && isCurrentUser) {
                command = AzureEndpoints.getGraphUrl(azureEnv) + "v1.0/me/";
            }else {
                command = AzureEndpoints.getGraphUrl(azureEnv) + "v1.0/users/{userid}/";
            }
        }

        if (ConfigUtils.isEmpty(command)) {
            command = properties.getProperty("other:TableHref");
        }

        // During INSERT, resolvePlaceholders reads key values from the inserted columns, so a
        // {groupid} marker needs a GroupId column in the INSERT.
        return resolvePlaceholders(command);
    }

    /**
     * update, delete 요청 URL 빌드
     *
     * @return 요청 URL
     * @throws RequestException 
     */
    private String buildUpdate() throws RequestException {
        // UPDATE and DELETE both need a non-empty Id in the WHERE; without one, the else branch
        // throws "Column Id is required".
        String azureEnv = ConfigUtils.valueOrDefault(connection.getProperty("AzureEnvironment"), "GLOBAL");
        if (!ConfigUtils.isEmpty(PropertyParser.getValue(query.getTarget().getExpression(), "Id"))) {
            rowId = PropertyParser.getValue(query.getTarget().getExpression(), "Id");
            String command = properties.getProperty("other:TableHref");
            if(ConfigUtils.equalsIgnoreCase(this.tableName, "Groups")) {
                command = AzureEndpoints.getGraphUrl(azureEnv) + "v1.0/groups";
            }
            
            // For UPDATE, the href is cut just after the first occurrence of the lowercased table
            // name. For example, Channels with ".../teams/{teamid}/channels/x" becomes
            // ".../teams/{teamid}/channels".
            if (query.getType().equals(QueryType.UPDATE)) {
                if (command.indexOf(this.tableName.toLowerCase()) != -1) {
                    command = command.substring(0, command.indexOf(this.tableName.toLowerCase()) + this.tableName.length());
                }
            }
            // For OnlineMeetings this replaces whatever was built above, including the UPDATE cut.
            if (ConfigUtils.equalsIgnoreCase(this.tableName, "OnlineMeetings")) {

                if(isAzureAd && isCurrentUser) {
                    command = AzureEndpoints.getGraphUrl(azureEnv) + "v1.0/me/onlineMeetings";
                }else {
                    command = AzureEndpoints.getGraphUrl(azureEnv) + "v1.0/users/{userid}/onlineMeetings";
                }
            }

            // The row is picked by Id and the keys of the path alone, so a statement with any other
            // WHERE part is refused rather than run on the row regardless of it.
            for (Expression part : RecordFilter.conjuncts(query.getTarget().getExpression(), new ArrayList<>())) {
                // A conjunct counts as a key only when it has the form column = value. Any other
                // shape gets the empty name, and so passes only if the path contains "{}".
                String name = part instanceof ComparisonExpression && ((ComparisonExpression) part).getOperator() == ComparisonOperator.EQUAL
                        && ((ComparisonExpression) part).getLeft() instanceof ColumnRef ? ((ColumnRef) ((ComparisonExpression) part).getLeft()).getName() : "";
                if (!ConfigUtils.equalsIgnoreCase(name, "Id") && !ConfigUtils.contains(command, "{" + name + "}", true)) {
                    throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The WHERE of {0} takes only the keys of the row: {1}", new Object[]{query.getType(), part}).build());
                }
            }

            // Schedules is addressed without the row id. Every other table gets "/" plus the Id,
            // encoded so that it stays one segment of the path.
            return resolvePlaceholders(ConfigUtils.equalsIgnoreCase(this.tableName, "Schedules") ? command : command + "/" + ConfigUtils.urlEncode(rowId));
        } else {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Column {0} is required",
                    new Object[]{"Id"}).build());
        }
    }

    /**
     * 플레이스홀더값을 찾는다.
     *
     * @param href
     * @return 플레이스홀더가 치환된 URL
     * @throws RequestException
     */
    private String resolvePlaceholders(String href) throws RequestException {
        // Every key column whose {name} appears in href, case ignored, must get a non-empty value,
        // or the call throws. When keyColumns is empty, href comes back unchanged.
        String objValue = "";
        String groupId = connection.getProperty("GroupId");
        String userId = connection.getProperty("UserId");
        if (keyColumns.length != 0) {

            for (DataField col : keyColumns) {
                if (ConfigUtils.contains(href, "{" + col.getName() + "}", true)) {
                    objValue = "";

                    if (!query.getType().equals(QueryType.INSERT)) {

                        // Only non-INSERT statements record the key as required.
                        requiredKeys.add(col.getName());

                        // The order matters. A UserId key takes the connection's UserId. Failing
                        // that, the connection's GroupId fills a GroupId key, or any key of a
                        // table in teamResourceTables. Only then is the WHERE value used.
                        if (!ConfigUtils.isEmpty(userId) && ConfigUtils.equalsIgnoreCase("UserId", col.getName())) {
                            
                            objValue = userId;
                        } else if (!ConfigUtils.isEmpty(groupId) && (ConfigUtils.equalsIgnoreCase("GroupId", col.getName())
                            || ConfigUtils.contains(GraphConnector.teamResourceTables, this.tableName, true))) {
                            
                            objValue = groupId;
                        } else {
                            
                            objValue = PropertyParser.getValue(query.getTarget().getExpression(), col.getName());
                        }

                    } else {

                        ColumnList filteredCol = query.getTarget().findValues(col.getName(), col.getType());
                        // Exactly one matching inserted column supplies the value; none, several,
                        // or a NULL one leave it empty and raise the required-column error.
                        if (filteredCol.size() == 1) {
                            
                            objValue = ((Column) filteredCol.get(0)).isNull() ? "" : ((Column) filteredCol.get(0)).getValue().asString("");
                        }
                    }

                    if (ConfigUtils.isEmpty(objValue)) {
                        throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Column {0} is required",
                                new Object[]{col.getName()}).build());
                    } else {

                        // The replacement looks for the marker under the lowercased column name;
                        // for example, column GroupId replaces {groupid}.
                        href = href.replace("{" + col.getName().toLowerCase() + "}", objValue);
                        
                        if (ConfigUtils.equalsIgnoreCase(this.tableName, "TeamsInstalledApps")) {
                            // For TeamsInstalledApps, TeamsAppId is added once for each filled
                            // marker.
                            requiredKeys.add("TeamsAppId");
                        }
                    }
                }
            }
        }
        return href;
    }

    /**
     * Returns NONE as soon as a part cannot be pushed down; parts that pass go on to the base
     * builder.
     */
    @Override
    protected PushdownResult buildFilter(StringBuilder command, StringBuilder orderBy, Expression expression, boolean quote,
            Hashtable<String, String> map) throws RequestException {

        if (expression instanceof BinaryExpression) {

            // hasCompound is a field, so once any AND or OR is seen it stays true for later calls
            // on this builder.
            hasCompound = true;
            BinaryExpression binaryExpn = (BinaryExpression) expression;

            // OR is never pushed down here, whatever its operands.
            if (binaryExpn.getOperator() == LogicalOperator.Or) {    
                return PushdownResult.NONE;
            }

            // For TimesOff, an AND whose left side is itself an AND returns NONE, but both sides
            // are still visited first.
            boolean checkTimesOff = ((binaryExpn.getLeft() instanceof BinaryExpression) && (binaryExpn.getOperator() == LogicalOperator.And) && ConfigUtils.equalsIgnoreCase(this.tableName, "timesoff"));
            PushdownResult left = buildFilter(command, orderBy, binaryExpn.getLeft(), quote, map);
            PushdownResult right = buildFilter(command, orderBy, binaryExpn.getRight(), quote, map);

            // Both sides must pass before the whole AND is handed to the base builder in one call.
            if (left == PushdownResult.NONE || right == PushdownResult.NONE || checkTimesOff) {
                return PushdownResult.NONE;
            }

            return super.buildFilter(command, orderBy, expression, quote, map);
            
        } else if (expression instanceof NotExpression) {
            // The operand of NOT is visited but its result is not used; the NOT itself then goes
            // to the base builder.
            buildFilter(command, orderBy, ((NotExpression) expression).getOperand(), quote, map);
            
        } else if (expression instanceof ComparisonExpression) {

            ComparisonHolder left = new ComparisonHolder();
            ComparisonHolder right = new ComparisonHolder();
            ComparisonOperator op = ((ComparisonExpression) expression).getOperator();

            // A comparison that matches a table column must name a known column, must not be an
            // unsupported LIKE, and must use an operator listed in other:supportedoperators.
            if (PropertyParser.matchComparison((ComparisonExpression) expression, left, right, columnInfo, op, "")) {
           
                if (left.column == null) {
                    return PushdownResult.NONE;
                }

                // LIKE with a general pattern is never pushed. Ends-with and contains patterns are
                // pushed only for tables in appChannelTables.
                if (op.equals(ComparisonOperator.LIKE)) {
                    PatternType.Kind patternKind = PatternType.of(right.pattern);
                    if (patternKind.equals(PatternType.Kind.Pattern)) {
                        return PushdownResult.NONE;
                    } else if ((patternKind.equals(PatternType.Kind.EndsWith) || patternKind.equals(PatternType.Kind.Contains))
                        && !ConfigUtils.contains(GraphConnector.appChannelTables, this.tableName, true)) {
                        return PushdownResult.NONE;
                    }
                }

                // A column without other:supportedoperators is never pushed. For example, a column
                // listing only "=" turns a != comparison into NONE.
                if (ConfigUtils.isEmpty(left.column.getProperty("other:supportedoperators"))
                    || !PropertyParser.supportsOperator(left.column.getProperty("other:supportedoperators"), op)) {
                    return PushdownResult.NONE;
                }
            }

            // Once an AND or OR has been seen, a passing comparison returns FULL without calling
            // the base builder; the enclosing AND then hands the whole expression over at once.
            if (this.hasCompound) {
                return PushdownResult.FULL;
            }
        }

        return super.buildFilter(command, orderBy, expression, quote, map);
    }

    @Override
    protected boolean isPushdownAllowed(BinaryExpression expr){    
        // TimesOff never takes an OR; every other table and operator is allowed.
        if (expr.getOperator() == LogicalOperator.Or && ConfigUtils.equalsIgnoreCase(this.tableName, "TimesOff")) {
            return false;
        }
        return true;
    }
    
    /**
     * 쿼리 필터에서 요청된 값을 수집한다.
     *
     * @param expr
     */
    private void collectValues(Expression expr) {

        // Only AND/OR trees and plain comparisons are walked; NOT and other shapes add nothing.
        // Both column-literal and literal-column orders are taken whatever the operator, and a
        // literal whose asString gives null is skipped.
        if (expr instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression)expr;
            collectValues(binary.getLeft());
            collectValues(binary.getRight());

        } else if (expr instanceof ComparisonExpression) {

            ComparisonExpression comparer = (ComparisonExpression)expr;

            if (comparer.getLeft() instanceof ColumnRef && comparer.getRight() instanceof LiteralValue) {
                String expValue = ((LiteralValue) comparer.getRight()).getValue().asString(null);
                if (expValue != null) {
                    values.put(((ColumnRef) comparer.getLeft()).getName().toLowerCase(), expValue);
                }
            } else if (comparer.getRight() instanceof ColumnRef && comparer.getLeft() instanceof LiteralValue) {
                String expValue = ((LiteralValue) comparer.getLeft()).getValue().asString(null);
                if (expValue != null) {
                    values.put(((ColumnRef) comparer.getRight()).getName().toLowerCase(), expValue);
                }
            }
        }
    }

    public String getHrefKey() {
        return hrefKey;
    }

    /**
     * Returns a new array on each call; changes to it do not reach the list.
     */
    public String[] getRequiredKeys() {
        return requiredKeys.toArray(new String[0]);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setConnection(ConnectionConfig connection) {
        this.connection = connection;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Hashtable getValues() {
        return values;
    }
}
