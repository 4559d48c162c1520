package ObroVia;

/**
 * DeleteMessage and DeleteChatMessage: deletes a message of a channel, or of a chat as the given
 * user (the service keeps it, marked deleted and without its body).
 */
public class MessageDeleteCommand extends GraphApiRequest implements PrepareHook {

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		GraphConnector.applyDefaults(requestOptions, connection);
		String url = requestOptions.get("url");
		if (ConfigUtils.equalsIgnoreCase(request.getParameter("_opname"), "msteamsadoDeleteChatMessage")) {
			url += "users/" + ConfigUtils.urlEncode(request.getParameter("userid")) + "/chats/" + ConfigUtils.urlEncode(request.getParameter("chatid"));
		} else {
			url += "teams/" + ConfigUtils.urlEncode(request.getParameter("teamid")) + "/channels/" + ConfigUtils.urlEncode(request.getParameter("channelid"));
		}
		executeRequest(request, "POST", url + "/messages/" + ConfigUtils.urlEncode(request.getParameter("messageid")) + "/softDelete", "");
		request.setOutput("Success", "succeeded");
		request.complete();
	}
}
