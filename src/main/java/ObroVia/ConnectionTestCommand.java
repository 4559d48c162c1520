package ObroVia;

/**
 * TestConnection (sys_connect): signs in and makes one request to the service, so that a
 * connection that cannot sign in or reach the service fails here.
 */
public class ConnectionTestCommand extends GraphApiRequest implements PrepareHook {

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		GraphConnector.applyDefaults(requestOptions, connection);
		executeRequest(request, "GET", requestOptions.get("url") + "users?$top=1", "");
	}
}
