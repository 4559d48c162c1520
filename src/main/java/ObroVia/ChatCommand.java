/*
 * Creates, renames or deletes a chat through the service's chats endpoint: POST with a body of
 * type, optional topic and members, PATCH with the new topic, or DELETE with an empty body.
 * execute outputs chatId after the POST; captureStatus sets it from the id of the answer row.
 */
package ObroVia;

/**
 * CreateChat, UpdateChat and DeleteChat: makes a chat of the given members, sets its topic, or
 * deletes it.
 */
public class ChatCommand extends GraphApiRequest implements PrepareHook {
	private String chatId;

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		// Defaults are applied first because the url read next comes from these options.
		GraphConnector.applyDefaults(requestOptions, connection);
		String operation = request.getParameter("_opname");
		String url = requestOptions.get("url") + "chats";
		JsonBuilder body = new JsonBuilder();
		// Any operation name other than create or update, including a missing one, deletes the
		// chat.
		if (ConfigUtils.equalsIgnoreCase(operation, "msteamsadoCreateChat")) {
			body.add("json/chatType", request.getParameter("chattype"), JsonValueType.STRING);
			if (!ConfigUtils.isEmpty(request.getParameter("topic"))) {
				body.add("json/topic", request.getParameter("topic"), JsonValueType.STRING);
			}
			// Members are user ids separated by commas; each joins as an owner.
			String[] members = ConfigUtils.split(request.getParameter("members"), ",");
			// Parts are trimmed, so "a, b" gives two members bound to users('a') and users('b'),
			// each with role owner.
			for (int i = 0; i < members.length; i++) {
				body.add("json/members[" + i + "]/@odata.type", "#microsoft.graph.aadUserConversationMember", JsonValueType.STRING);
				body.add("json/members[" + i + "]/roles[0]", "owner", JsonValueType.STRING);
				body.add("json/members[" + i + "]/user@odata.bind", requestOptions.get("url") + "users('" + ConfigUtils.urlEncode(members[i]) + "')", JsonValueType.STRING);
			}
			executeRequest(request, "POST", url, body.toString());
			request.setOutput("Id", chatId);
		} else if (ConfigUtils.equalsIgnoreCase(operation, "msteamsadoUpdateChat")) {
			body.add("json/topic", request.getParameter("topic"), JsonValueType.STRING);
			executeRequest(request, "PATCH", url + "/" + ConfigUtils.urlEncode(request.getParameter("chatid")), body.toString());
		} else {
			executeRequest(request, "DELETE", url + "/" + ConfigUtils.urlEncode(request.getParameter("chatid")), "");
		}
		// Every branch reports success once its request returns.
		request.setOutput("Success", "succeeded");
		request.complete();
	}

	/**
	 * Keeps the id of the chat the service answers with.
	 */
	@Override
	public void captureStatus(RequestData request) throws RequestException {
		chatId = request.getRow().getValue("id");
	}
}
