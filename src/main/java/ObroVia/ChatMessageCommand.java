/*
 * Sends a new chat message by POST, or changes one by PATCH to the message's own URL. The body is
 * either a raw policy violation alone, or content with optional mentions, attachments and
 * importance. The PostMessageCommand helpers turn the mention and attachment parameters into tags
 * and JSON arrays and return how many they added; those counts decide whether the arrays are sent
 * and whether the content type is forced to html.
 */
package ObroVia;

/**
 * SendChatMessage and UpdateChatMessage: posts a message to a chat, or changes one. Mentions are
 * "text,userId" pairs and attachments "contentType,contentUrl" pairs, the pairs separated by ';';
 * their tags go before the content, which is then html.
 */
public class ChatMessageCommand extends GraphApiRequest implements PrepareHook {

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		GraphConnector.applyDefaults(requestOptions, connection);
		// Any other operation name posts a new message.
		boolean update = ConfigUtils.equalsIgnoreCase(request.getParameter("_opname"), "msteamsadoUpdateChatMessage");
		String url = requestOptions.get("url") + "chats/" + ConfigUtils.urlEncode(request.getParameter("chatid")) + "/messages";
		if (update) {
			url += "/" + ConfigUtils.urlEncode(request.getParameter("messageid"));
		}
		JsonBuilder body = new JsonBuilder();
		// A policy violation counts only on update; on send it is ignored and content is required.
		if (update && !ConfigUtils.isEmpty(request.getParameter("policyviolation"))) {
			// A policy violation replaces every other field.
			body.add("json/policyViolation", request.getParameter("policyviolation"), JsonValueType.RAW);
		} else {
			String content = request.getParameter("content");
			// Content is required for a send and for an update without a policy violation.
			if (ConfigUtils.isEmpty(content)) {
				throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Column {0} is required", "content").build());
			}
			StringBuilder tags = new StringBuilder();
			JsonBuilder mentions = new JsonBuilder();
			JsonBuilder attachments = new JsonBuilder();
			int mentionCount = PostMessageCommand.addMentions(request.getParameter("mention"), tags, mentions);
			int attachmentCount = PostMessageCommand.addAttachments(request.getParameter("attachment"), tags, attachments);
			if (mentionCount > 0) {
				// The arrays are added only when non-empty, so a message without mentions sends no
				// mentions field.
				body.add("json/mentions", mentions.toString(), JsonValueType.RAW);
			}
			if (attachmentCount > 0) {
				body.add("json/attachments", attachments.toString(), JsonValueType.RAW);
			}
			// One mention or attachment forces html whatever contenttype says; with neither,
			// contenttype is used, or "text" when empty.
			String contentType = mentionCount + attachmentCount > 0 ? "html" : ConfigUtils.valueOrDefault(request.getParameter("contenttype"), "text");
			body.add("json/body/contentType", contentType, JsonValueType.STRING);
			// The tags come before the content, so mention and attachment markup appears at its
			// start.
			body.add("json/body/content", tags + content, JsonValueType.STRING);
			if (!ConfigUtils.isEmpty(request.getParameter("importance"))) {
				body.add("json/importance", request.getParameter("importance"), JsonValueType.STRING);
			}
		}
		executeRequest(request, update ? "PATCH" : "POST", url, body.toString());
		request.setOutput("Success", "succeeded");
		request.complete();
	}
}
