package ObroVia;

import java.util.ArrayList;

/**
 * The base class of Microsoft Graph connector.
 *
 */
public class GraphConnector extends ConnectorBase {

  // global variables to access internal table fields
  // specifically made for internal datatype fields from the schema
  // Groups
  public static String[] groupProperties = {"allowExternalSenders", "autoSubscribeNewMembers",
      "hideFromAddressLists", "hideFromOutlookClients", "isSubscribedByMail", "unseenCount",
      "calendar_id", "createdOnBehalfOf_id", "drive_id", "onenote_id", "photo_id", "planner_id",
      "team_id", "isArchived", "hasMembersWithLicenseErrors"};
  public static String[] groupLinkFields =
      {"group_id", "photo_id", "primaryChannel_id", "schedule_id", "template_id"};

  public static String[] teamsResourceTables = {"OpenShifts", "SchedulingGroups", "Shifts",
      "TeamsInstalledApps", "TeamTabs", "TimeOffReasons", "TimesOff"};
  public static String[] scheduleResourceTables =
      {"OpenShifts", "SchedulingGroups", "Shifts", "Schedules", "TimeOffReasons", "TimesOff"};
  public static String[] chatResourceTables =
      {"Chats", "ChatMembers", "UserPresence", "OnlineMeetings"};
  public static String[] teamResourceTables = {"OpenShifts", "SchedulingGroups", "Shifts",
      "TeamsInstalledApps", "TimeOffReasons", "TimesOff", "Channels", "Schedules"};
  public static String[] servicePrincipalTypes =
      {"AzureServicePrincipal", "AzureServicePrincipalCert", "AzureMSI"};
  public static String[] appChannelTables = {"Apps", "Channels"};
  public static String[] callTables =
      {"PstnCalls", "DirectRoutingCalls", "CallRecords", "CallRecordParticipants"};

  // Users
  public static String[] userProperties = {"createdDateTime", "email", "isArchived", "webUrl"};

  // service principle acts as user
  public static String actsAsUserId = "";

  public static String graphBaseUrl;
  protected RequestOptions requestOptions = null;

  protected RequestData request = null;
  protected ConnectionConfig connection = null;

  public GraphConnector() {
    super();
  }

  public GraphConnector(String connectorName) {
    super(connectorName);
  }

  @Override
  public RequestOptions buildConnection(RequestData requestParams) throws RequestException {
    RequestOptions req = super.buildConnection(requestParams);
    DataSource connProps = (DataSource) requestParams.getAttribute("connection");

    req.set("oauthendpointversion", "2.0");
    req.set("useCDataCallback", "true");

    // Scope is chosen in this order. A service principal uses the configured scope or serviceUrl +
    // ".default". AdminAuthURL mode with no request scope gets the fixed permission list. After
    // that comes the connection scope when the request has none of its own, and finally the
    // default scope only when usesDefaultScope allows it; otherwise the request's scope is kept.
    String scope = connProps.getProperty("scope");
    if (isServicePrincipal(connProps)) {
      if (!ConfigUtils.isEmpty(scope)) {
        req.set("scope", scope);
      } else {
        // The parts are concatenated directly, so serviceUrl must end with its separator.
        req.set("scope", serviceUrl + ".default"); // for SP use
      }
    } else if (ConfigUtils.isEmpty(requestParams.getParameter("scope"))
        && ConfigUtils.equalsIgnoreCase(oauthMode, "AdminAuthURL")) {
      req.set("scope",
          serviceUrl + "group.read.all " + serviceUrl + "group.readwrite.all " + serviceUrl
              + "user.read.all " + serviceUrl + "appcatalog.readwrite.all " + serviceUrl
              + "presence.read.all " + serviceUrl + "chat.read " + serviceUrl
              + "channelmessage.read.all " + serviceUrl + "chat.readbasic " + serviceUrl
              + "chat.readwrite " + serviceUrl + "teammember.readwrite.all");
      // Check if scope was provided and it is not an Admin Flow
    } else if (!ConfigUtils.isEmpty(connProps.getProperty("scope"))
        && ConfigUtils.isEmpty(requestParams.getParameter("scope"))) {
      req.set("scope", connProps.getProperty("scope"));
    } else {
      if (usesDefaultScope(connProps, req)) {
        req.set("scope", "offline_access " + serviceUrl + ".default");
      }
    }

    // Set from every connection, so one without the property does not act as another's user.
    actsAsUserId = ConfigUtils.valueOrDefault(connProps.getProperty("msappactsasuserid"), "");

    return req;
  }

  protected static void applyDefaults(RequestOptions req, ConnectionConfig config)
      throws RequestException {
    // The environment defaults to GLOBAL.
    String constsEnvName = ConfigUtils.valueOrDefault(config.getProperty("AzureEnvironment"), "GLOBAL");
    String graphEndPoint = AzureEndpoints.getGraphUrl(constsEnvName);

    // graphBaseUrl is static and always overwritten, even when an explicit url option is present.
    graphBaseUrl = graphEndPoint + "v1.0/";

    // Only empty options are filled, so configured values win.
    if (ConfigUtils.isEmpty(req.get("url"))) {
      req.set("url", graphEndPoint + "v1.0/");
    }
    if (ConfigUtils.isEmpty(req.get("odataversion"))) {
      req.set("odataversion", "4.0");
    }
    if (ConfigUtils.isEmpty(req.get("version"))) {
      req.set("version", "2.0");
    }
    if (ConfigUtils.isEmpty(req.get("OAuthAuthorizationUrl"))) {
      req.set("OAuthAuthorizationUrl", AzureEndpoints.getAuthorizationUrl(constsEnvName,
          "common", 1));
    }
    if (ConfigUtils.isEmpty(req.get("OAuthAccessTokenUrl"))) {
      req.set("OAuthAccessTokenUrl", AzureEndpoints.getTokenUrl(constsEnvName,
          "common", 1));
    }
    if (ConfigUtils.isEmpty(req.get("format"))) {
      req.set("format", "JSON");
    }

    // Unlike the defaults above, this value is always overwritten.
    req.set("DateTimeOffsetFormat", "yyyy-MM-dd'T'HH:mm:ss.fffZ");

    // user and password are always removed from the options.
    req.remove("user");
    req.remove("password");
  }

  /**
   * Returns information about the columns of table entities that have References or
   * Relationships.
   *
   * @param repository The DataSource with connection properties.
   * @param entityName The entity name of the table to parse.
   * @return An array of DataField[] with column information.
   * @throws RequestException If an error occurs while querying the table metadata.
   */
  public static DataField[] queryFilteredEntities(DataSource repository, String entityName)
      throws RequestException {

    ArrayList<DataField> columns = new ArrayList<>();
    DataField[] props = PropertyParser.loadEntityColumns(repository, entityName);
    for (DataField p : props) {
      // Only columns with References or a relationship are returned.
      if (ConfigUtils.isEmpty(p.getProperty("References"))
          && ConfigUtils.isEmpty(p.getRelationship())) {
        continue;
      }

      columns.add(p);
    }

    return columns.toArray(new DataField[0]);
  }

  public static RequestOptions applyActsAsHeader(RequestOptions req, String entityName)
      throws RequestException {
    // The header is added only for schedule tables under a service principal auth scheme, and then
    // a non-empty actsAsUserId is required.
    if ((ConfigUtils.contains(scheduleResourceTables, entityName, true))
        && (ConfigUtils.contains(servicePrincipalTypes, req.get("authscheme"), true))) {
      req.set("header:name", "MS-APP-ACTS-AS");
      if (ConfigUtils.isEmpty(actsAsUserId)) {
        throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format(
            "The {0} property is required when querying the {1} table.",
            "MsAppActsAsUserId", entityName).build());
      } else {
        req.set("header:value", actsAsUserId);
      }
    }

    return req;
  }

  protected void initialize(RequestData requestParams) throws RequestException {
    this.request = requestParams;
    this.connection = (ConnectionConfig) requestParams.getAttribute("connection");
    // An existing requestOptions is reused; the request's options are used only when none is set
    // yet.
    if (this.requestOptions == null) {
      this.requestOptions = requestParams.getOptions();
    }

    // Copy options from request
    ConfigUtils.copyOptions(requestParams.getParameters(), requestOptions, false);

    RequestSetup.apply(requestParams, requestOptions, this.connection);
  }

  @Override
  public String getServiceName() {
    return serviceUrl;
  }
}
