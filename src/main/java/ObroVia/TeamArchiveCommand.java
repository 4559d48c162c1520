/*
 * Archives a team through the Graph API by posting to teams/{teamid}/archive and waiting for the
 * operation to finish, optionally sending the SharePoint read-only flag.
 */
package ObroVia;

public class TeamArchiveCommand extends GraphApiRequest implements PrepareHook{

	@Override
	public void execute(RequestData request) throws RequestException{
		initialize( request );
		// This property is set before applyDefaults runs.
		connection.setProperty( 16, "ArchiveTeam");
		GraphConnector.applyDefaults(requestOptions, connection);

		JsonBuilder body = new JsonBuilder();
		String teamId = request.getParameter("teamid");
		String shouldSetSpoSiteReadOnlyForMembers = request.getParameter("shouldsetspositereadonlyformembers");
		if(!ConfigUtils.isEmpty(shouldSetSpoSiteReadOnlyForMembers))
			body.add("json/shouldSetSpoSiteReadOnlyForMembers", shouldSetSpoSiteReadOnlyForMembers, JsonValueType.RAW);
		String url = requestOptions.get("url") +"teams/" + teamId + "/archive";
		executeAndWait(request, url, body.toString());
	}

	@Override
	public String getEntityName(){
		return null;
	}
}
