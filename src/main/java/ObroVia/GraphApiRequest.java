/*
 * Sends JSON requests to the Graph API with a bearer token taken from requestOptions, and feeds
 * each response to a JsonPageReader with this object as its provider. initRequest builds the
 * per-instance httpRequest and httpEntity, which executeRequest then sends and closes.
 * executeAndWait chains a POST with GET polls of the location header's URL, and reads the status
 * that captureStatus last stored. The static initRequest reuses the same header setup for callers
 * that only need the prepared entity.
 */
package ObroVia;

import java.util.ArrayList;

public class GraphApiRequest extends GraphConnector implements ResultColumnsAware {

  /**
   * Set only while empty, so the first response that carries a location header fixes the URL that
   * pollStatus calls.
   */
  private String locationUrl;
  private String status;
  protected HttpRequest httpRequest;
  protected HttpRequestEntity httpEntity;

  void executeAndWait(RequestData context, String url, String jsonBody)
      throws RequestException {
    executeRequest(context, "POST", url, jsonBody);
    // Polls, each time with a two-second pause after it, once when the POST gave no status and then
    // while the status is "notStarted" or "inProgress". Any other status, or none, ends the wait.
    boolean polled = false;
    while ((status == null && !polled) || ConfigUtils.contains(new String[] {"notStarted", "inProgress"}, status, false)) {
      pollStatus(context);
      polled = true;
      // Sleep for 2 seconds
      ConfigUtils.pause(new Object(), 2000);
    }
    // The reported status is the last one captured, and it may be null.
    context.setOutput("status", status);
    context.complete();
  }

  protected void executeRequest(RequestData context, String method, String url, String body)
      throws RequestException {
    String response;
    initRequest(url, body);
    try {
      response = new HttpClient().send(httpEntity, method);
      if (ConfigUtils.isEmpty(locationUrl)) {
        locationUrl = httpEntity.getHeaders().get("location");
      }
    } finally {
      // The entity is closed whether or not send throws, after the location header has been read.
      httpEntity.close();
    }
    JsonPageReader reader = new JsonPageReader(context);
    reader.setProvider(this);
    reader.setRaw(false);
    // A non-empty setcustompaths option replaces the default /json read path.
    if (!ConfigUtils.isEmpty(requestOptions.get("setcustompaths"))) {
      reader.read(response, requestOptions.get("setcustompaths"));
    } else {
      reader.read(response, "/json");
    }
  }

  protected void initRequest(String url, String body) throws RequestException {
    httpRequest = new HttpRequest(requestOptions, connection);
    httpRequest.setAccept("application/json");
    httpRequest.setContentType("application/json");
    httpRequest.setAuthorization("Bearer " + requestOptions.get("oauthaccesstoken"));
    httpRequest.setUrl(url);

    // The acts-as header is added only for the ShareSchedule operation under a service-principal
    // auth scheme. Its user id comes from the static GraphConnector.actsAsUserId, which every
    // instance shares.
    if (ConfigUtils.stringsEqual(request.getParameter("_opname"),
        "msteamsadoShareSchedule")
        && ConfigUtils.contains(
            GraphConnector.servicePrincipalTypes,
            requestOptions.get("authscheme"),
            true)) {
      if (ConfigUtils.isEmpty(GraphConnector.actsAsUserId)) {
        throw ErrorFactory.create(new ErrorMessageBuilder.Builder()
            .format(
                "The {0} property is required when running the {1} stored procedure.",
                "MsAppActsAsUserId",
                "ShareSchedule")
            .build());
      }
      httpRequest.addHeader("MS-APP-ACTS-AS", GraphConnector.actsAsUserId);
    }
    httpEntity = new HttpRequestEntity(httpRequest);

    httpEntity.setBody(body);
  }

  /**
   * The exchange initRequest sets up, for an operation that is no GraphApiRequest itself, with the
   * header:name/value of applyActsAsHeader.
   */
  static HttpRequestEntity initRequest(RequestData data, RequestOptions options, String url, String body)
      throws RequestException {
    // The fields are set first because the instance initRequest reads request, connection and
    // requestOptions.
    GraphApiRequest api = new GraphApiRequest();
    api.request = data;
    api.connection = (ConnectionConfig) data.getAttribute("connection");
    api.requestOptions = options;
    api.initRequest(url, body);
    if (!ConfigUtils.isEmpty(options.get("header:name"))) {
      api.httpRequest.addHeader(options.get("header:name"), options.get("header:value"));
    }
    return api.httpEntity;
  }

  /** makes request to get status */
  private void pollStatus(RequestData context) throws RequestException {
    // Without an AzureEnvironment property the GLOBAL endpoint is used, and the location is
    // appended after the base URL and "v1.0/".
    String azureAuthTarget = ConfigUtils.valueOrDefault(
        ((ConnectionConfig) context.getAttribute("CONNECTION")).getProperty("AzureEnvironment"),
        "GLOBAL");
    String url = AzureEndpoints.getGraphUrl(azureAuthTarget) + "v1.0/" + locationUrl;
    executeRequest(context, "GET", url, "");
  }

  @Override
  public void captureStatus(RequestData context) throws RequestException {
    status = context.getRow().getValue("status");
  }

  @Override
  public void setResultColumns(ArrayList<RequestOptions> resultColumns) {}
}
