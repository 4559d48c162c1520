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
		boolean update = ConfigUtils.equalsIgnoreCase(request.getParameter("_opname"), "msteamsadoUpdateChatMessage");
		String url = requestOptions.get("url") + "chats/" + ConfigUtils.urlEncode(request.getParameter("chatid")) + "/messages";
		if (update) {
			url += "/" + ConfigUtils.urlEncode(request.getParameter("messageid"));
		}
		JsonBuilder body = new JsonBuilder();
		if (update && !ConfigUtils.isEmpty(request.getParameter("policyviolation"))) {
			// A policy violation replaces every other field.
			body.add("json/policyViolation", request.getParameter("policyviolation"), JsonValueType.RAW);
		} else {
			String content = request.getParameter("content");
			if (ConfigUtils.isEmpty(content)) {
				throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Column {0} is required", "content").build());
			}
			StringBuilder tags = new StringBuilder();
			int tagged = addPairs(body, tags, request.getParameter("mention"), true) + addPairs(body, tags, request.getParameter("attachment"), false);
			String contentType = tagged > 0 ? "html" : ConfigUtils.valueOrDefault(request.getParameter("contenttype"), "text");
			body.add("json/body/contentType", contentType, JsonValueType.STRING);
			body.add("json/body/content", tags + content, JsonValueType.STRING);
			if (!ConfigUtils.isEmpty(request.getParameter("importance"))) {
				body.add("json/importance", request.getParameter("importance"), JsonValueType.STRING);
			}
		}
		executeRequest(request, update ? "PATCH" : "POST", url, body.toString());
		request.setOutput("Success", "succeeded");
		request.complete();
	}

	/**
	 * Adds the mentions or attachments of the value to the body and their tags to the content;
	 * gives how many there are.
	 */
	private int addPairs(JsonBuilder body, StringBuilder tags, String value, boolean mention) throws RequestException {
		if (ConfigUtils.isEmpty(value)) {
			return 0;
		}
		String[] pairs = ConfigUtils.split(value, ";");
		JsonBuilder items = new JsonBuilder();
		for (int i = 0; i < pairs.length; i++) {
			String[] pair = ConfigUtils.split(pairs[i], ",");
			if (pair.length < 2) {
				throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage(mention ? "Please Enter Comma Separated MentionText and MentionUserId values."
						: "Please Enter Comma Separated AttachmentContentType and AttachmentContentUrl values.").build());
			}
			if (mention) {
				tags.append("<at id=\"" + i + "\" >" + pair[0] + "</at>");
				items.add("mentions[" + i + "]/id", "" + i, JsonValueType.RAW);
				items.add("mentions[" + i + "]/mentionText", pair[0], JsonValueType.STRING);
				items.add("mentions[" + i + "]/mentioned/user/id", pair[1], JsonValueType.STRING);
			} else {
				tags.append("<attachment id=\"" + i + "\" ></attachment>");
				items.add("attachments[" + i + "]/id", "" + i, JsonValueType.STRING);
				items.add("attachments[" + i + "]/contentType", pair[0], JsonValueType.STRING);
				items.add("attachments[" + i + "]/contentUrl", pair[1], JsonValueType.STRING);
			}
		}
		body.add(mention ? "json/mentions" : "json/attachments", items.toString(), JsonValueType.RAW);
		return pairs.length;
	}
}
