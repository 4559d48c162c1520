/*
 * Adds a user to a team with a Graph POST to the team's members collection. Group and user ids are
 * required options. A role of "owner" gives the member the owner role, and any other role gives an
 * empty role list. After the POST the row columns are cleared and request.complete is called
 * twice: first after the affected-row count, then after the group id and either ownerid or
 * memberid.
 */
package ObroVia;

public class CreateRequest extends GraphApiRequest implements PrepareHook {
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
        String role = this.requestOptions.get("role");
        String baseUrl = this.requestOptions.get("url");
        // The comparison ignores case, so "Owner" also yields ["owner"].
        String rolesJson = ConfigUtils.equalsIgnoreCase(role, "owner") ? "[\"owner\"]" : "[]";
        // Only the user id is URL-encoded; baseUrl is used as given and must end with a slash,
        // because "users(" and "teams/" are appended to it directly.
        String body = "{\"@odata.type\":\"#microsoft.graph.aadUserConversationMember\",\"roles\":" + rolesJson + ",\"user@odata.bind\":\"" + baseUrl + "users('" + ConfigUtils.urlEncode(userId) + "')\"}";
        executeRequest(request, "POST", baseUrl + "teams/" + ConfigUtils.urlEncode(groupId) + "/members", body);
        request.getRow().removeColumns("*");
        request.setOutput("@affectedrows", "1");
        request.complete();
        request.setOutput("groupid", groupId);
        if (ConfigUtils.equalsIgnoreCase(role, "owner")) {
            request.setOutput("ownerid", userId);
        } else {
            request.setOutput("memberid", userId);
        }
        request.complete();
    }

    @Override
    public void captureStatus(RequestData request) throws RequestException {
    }
}
