package ObroVia;

/**
 * Base of the connector's operations: the options of a connection to the service and the OAuth
 * facts they depend on.
 */
public abstract class ConnectorBase {
  /** The service's resource URL, the prefix of the OAuth scopes. */
  protected String serviceUrl;
  /** The OAuth flow an operation asks for, such as AdminAuthURL; null for the usual one. */
  protected String oauthMode;

  public ConnectorBase() {
  }

  public ConnectorBase(String connectorName) {
  }

  /**
   * The options of a request to the service, from the connection and the request.
   */
  public RequestOptions buildConnection(RequestData request) throws RequestException {
    ConnectionConfig connection = (ConnectionConfig) request.getAttribute("connection");
    RequestOptions options = new RequestOptions();
    ConfigUtils.copyOptions(request.getParameters(), options, false);
    RequestSetup.apply(request, options, connection);
    serviceUrl = AzureEndpoints.getGraphUrl(ConfigUtils.valueOrDefault(connection.getProperty("AzureEnvironment"), "GLOBAL"));
    return options;
  }

  public abstract String getServiceName();

  /**
   * Whether the connection signs in as an application (a service principal) rather than a user.
   */
  public static boolean isServicePrincipal(DataSource conn) {
    return ConfigUtils.contains(GraphConnector.servicePrincipalTypes, conn.getProperty("authscheme"), true);
  }

  /**
   * Whether a user sign-in with no scope of its own asks for the service's default scope.
   */
  protected boolean usesDefaultScope(DataSource conn, RequestOptions req) {
    return ConfigUtils.equalsIgnoreCase(ConfigUtils.valueOrDefault(conn.getProperty("authscheme"), "AzureAD"), "AzureAD")
        && ConfigUtils.isEmpty(req.get("scope"));
  }
}
