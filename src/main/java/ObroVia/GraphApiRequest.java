package ObroVia;

import java.util.ArrayList;

/**
 * Graph request helper. It sends JSON with a bearer token and can poll a long-running operation
 * until it ends.
 */
public class GraphApiRequest extends GraphConnector implements ResultColumnsAware {

  private String locationUrl;
  private String status;
  protected HttpRequest httpRequest;
  protected HttpRequestEntity httpClient;

  void executeAndWait(ConnectorContext context, String url, String jsonBody)
      throws RequestException {
    executeRequest(context, "POST", url, jsonBody);
    // Keeps polling until status is exactly "succeeded" or "failed". Any other value, including
    // null, means another poll after a two-second pause.
    while (!ConfigUtils.isEqual(status, "succeeded") && !ConfigUtils.isEqual(status, "failed")) {
      pollStatus(context);
      // Sleep for 2 seconds
      ConfigUtils.pause(new Object(), 2000);
    }
    context.setOutput("status", status);
    context.complete();
  }

  protected void executeRequest(ConnectorContext context, String method, String url, String body)
      throws RequestException {
    String requestPath;
    initRequest(url, body);
    try {
      HttpClient tempClient = new HttpClient();
      requestPath = tempClient.send(httpClient, method);
      // The location header is kept only from the first response that carries one, so poll
      // responses do not replace the URL being polled.
      if (ConfigUtils.isEmpty(locationUrl)) {
        locationUrl = (String) httpClient.getHeaders().get("location");
      }
    } finally {
      httpClient.close();
    }
    RequestBuilder builder = new RequestBuilder(context);
    builder.attach(this);
    builder.setRaw(false);
    // A non-empty setcustompaths option replaces the default "/json" path.
    if (!ConfigUtils.isEmpty(o.getOption("setcustompaths"))) {
      builder.setPath(requestPath, o.getOption("setcustompaths"));
    } else {
      builder.setPath(requestPath, "/json");
    }
  }

  protected void initRequest(String url, String body) throws RequestException {
    httpRequest = new HttpRequest(o, q.getSettings());
    httpRequest.setAccept("application/json");
    httpRequest.setContentType("application/json");
    httpRequest.setAuthorization("Bearer " + o.getOption("oauthaccesstoken"));
    httpRequest.setUrl(url);

    // For this schedule-sharing operation under a service-principal auth scheme, the request must
    // name the user to act as. It fails early when none is configured.
    if (ConfigUtils.isEqual(p.getParams().getParam("_opname"),
        "msteamsadoShareSchedule")
        && ConfigUtils.containsValue(
            GraphConnector.servicePrincipalTypes,
            o.getOption("authscheme"),
            true)) {
      if (ConfigUtils.isEmpty(GraphConnector.actsAsUserId)) {
        throw ErrorFactory.create(new ErrorMessageBuilder.Builder()
            .withFormat(
                "The {0} property is required when running the {1} stored procedure.",
                "MsAppActsAsUserId",
                "ShareSchedule")
            .build());
      }
      httpRequest.addHeader("MS-APP-ACTS-AS", GraphConnector.actsAsUserId);
    }
    httpClient = new HttpRequestEntity(httpRequest);

    httpClient.setBody(body);
  }

  /** makes request to get status */
  private void pollStatus(ConnectorContext context) throws RequestException {
    String azureAuthTarget = ConfigUtils.valueOrDefault(
        ((ConnectionConfig) context.getValue("CONNECTION")).getOption("AzureEnvironment"),
        "GLOBAL");
    // AzureEnvironment defaults to GLOBAL when unset. The status URL is that environment's base
    // URL, then "v1.0/", then the stored location.
    String url = AzureEndpoints.getBaseUrl(azureAuthTarget) + "v1.0/" + locationUrl;
    executeRequest(context, "GET", url, "");
  }

  @Override
  public void captureStatus(ConnectorContext context) throws RequestException {
    status = context.getInputs().getField("status");
  }

  @Override
  public void setResultColumns(ArrayList<RequestOptions> resultColumns) {}
}
