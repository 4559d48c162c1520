/*
 * Removes a user from a team with two Graph calls: a filtered GET of the team's members to find
 * the user's membership id, then a DELETE of that membership. captureStatus keeps the id from the
 * first row it sees while memberId is empty. execute resets memberId before the lookup and throws
 * if the lookup left it empty.
 */
package ObroVia;

public class RemoveTeamMemberCommand extends GraphApiRequest implements PrepareHook {
    private String memberId = "";

    @Override
    public String getEntityName() {
        return null;
    }

    @Override
    public void execute(RequestData request) throws RequestException {
        initialize(request);
        GraphConnector.applyDefaults(this.requestOptions, this.connection);
        String groupId = ConfigUtils.requireValue(this.requestOptions.get("groupid"), "GroupId is required for this operation");
        String userId = ConfigUtils.requireValue(this.requestOptions.get("toid"), "UserId is required for this operation");
        String baseUrl = this.requestOptions.get("url");
        // Single quotes in the user id are doubled so the OData string literal stays closed; for
        // example o'neil becomes o''neil.
        String filter = "(microsoft.graph.aadUserConversationMember/userId eq '" + userId.replace("'", "''") + "')";
        String listUrl = baseUrl + "teams/" + ConfigUtils.urlEncode(groupId) + "/members?$filter=" + ConfigUtils.urlEncode(filter);
        this.memberId = "";
        // The custom path applies only to the GET and is cleared before the DELETE is sent.
        this.requestOptions.set("setcustompaths", "/json/value");
        executeRequest(request, "GET", listUrl, "");
        this.requestOptions.set("setcustompaths", "");
        request.getRow().removeColumns("*");
        // An empty memberId means no member matched, and in that case the DELETE is never sent.
        if (ConfigUtils.isEmpty(this.memberId)) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage("The user '" + userId + "' was not found as a member of team '" + groupId + "'.").build());
        }
        executeRequest(request, "DELETE", baseUrl + "teams/" + ConfigUtils.urlEncode(groupId) + "/members/" + ConfigUtils.urlEncode(this.memberId), "");
        request.getRow().removeColumns("*");
        request.setOutput("@affectedrows", "1");
        request.complete();
    }

    @Override
    public void captureStatus(RequestData request) throws RequestException {
        if (ConfigUtils.isEmpty(this.memberId)) {
            this.memberId = request.getRow().getValue("id");
        }
    }
}
