package ObroVia;

/**
 * UnArchiveTeam: restores an archived team and waits until the service has done so.
 */
public class TeamUnarchiveCommand extends GraphApiRequest implements PrepareHook {

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		GraphConnector.applyDefaults(requestOptions, connection);
		String url = requestOptions.get("url") + "teams/" + ConfigUtils.urlEncode(request.getParameter("teamid")) + "/unarchive";
		executeAndWait(request, url, "");
	}
}
