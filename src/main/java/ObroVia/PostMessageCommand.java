package ObroVia;

public class PostMessageCommand extends GraphApiRequest implements PrepareHook {
	@Override
	public void execute(RequestData contextData) throws RequestException {
		initialize(contextData);
		GraphConnector.applyDefaults(requestOptions, connection);
		String requestUrl = requestOptions.getOption("url")+"teams/"+ConfigUtils.urlEncode(contextData.getParam("teamid"))+"/channels/"+ConfigUtils.urlEncode(contextData.getParam("channelid"))+"/messages";
		String contextCategory = "";
		JsonBuilder bodyBuilder = new JsonBuilder();
		JsonBuilder mentionBuilder = new JsonBuilder();
		JsonBuilder attachmentBuilder = new JsonBuilder();
		int mentionCount = 0, attachmentCount = 0;
		StringBuilder contentBuilder = new StringBuilder();
		String content = contextData.getParam("content");
		String mention = contextData.getParam("mention");
		String attachment = contextData.getParam("attachment");
		String replyTo = contextData.getParam("messageid");
		if (!ConfigUtils.isEmpty(replyTo)) {
			requestUrl += "/"+ConfigUtils.urlEncode(replyTo) + "/replies";
		}
		if (!ConfigUtils.isEmpty(mention)) {
			String[] group, mentionTokens = ConfigUtils.split(mention, ";");
			for (String mentionToken : mentionTokens) {
				group = ConfigUtils.split(mentionToken, ",");
				if (group.length < 2) {
					throw ErrorFactory.create(new ErrorMessageBuilder.Builder().text("Please Enter Comma Separated MentionText and MentionUserId values.").build());
				}
				contentBuilder.append("<at id=\""+mentionCount +"\" >"+ group[0] + "</at>");
				mentionBuilder.add("mentions["+mentionCount +"]/id", ""+mentionCount, ValueKind.RAW);
				mentionBuilder.add("mentions["+mentionCount +"]/mentionText", group[0], ValueKind.STRING);
				mentionBuilder.add("mentions["+mentionCount +"]/mentioned/user/id", group[1], ValueKind.STRING);
				mentionCount++;
			}
		}
		if (!ConfigUtils.isEmpty(attachment)) {
			String[] group, attachmentTokens = ConfigUtils.split(attachment, ";");
			for (String attachmentToken : attachmentTokens) {
				group = ConfigUtils.split(attachmentToken, ",");
				if (group.length < 2) {
					throw ErrorFactory.create(new ErrorMessageBuilder.Builder().text("Please Enter Comma Separated AttachmentContentType and AttachmentContentUrl values.").build());
				}
				contentBuilder.append("<attachment id=\"" + attachmentCount + "\" ></attachment>");
				attachmentBuilder.add("attachments["+attachmentCount +"]/id", ""+attachmentCount, ValueKind.STRING);
				attachmentBuilder.add("attachments["+attachmentCount +"]/contentType", ""+group[0], ValueKind.STRING);
				attachmentBuilder.add("attachments["+attachmentCount +"]/contentUrl", group[1], ValueKind.STRING);
				attachmentCount++;
			}
		}
		contextCategory = contextData.getParam("contenttype");
		if (!ConfigUtils.isEmpty(mention) || !ConfigUtils.isEmpty(attachment)) {
			contextCategory = "html";
		} else if (ConfigUtils.isEmpty(contextCategory)) {
			contextCategory = "text";
		}
		bodyBuilder.add("json/body/contentType", contextCategory, ValueKind.STRING);
		bodyBuilder.add("json/body/content", contentBuilder.toString() + content,  ValueKind.STRING);
		if (!ConfigUtils.isEmpty(contextData.getParam("importance"))) {
			bodyBuilder.add("json/importance", contextData.getParam("importance"),  ValueKind.STRING);
		}
		if (!ConfigUtils.isEmpty(mention)) {
			bodyBuilder.add("json/mentions", mentionBuilder.toString(), ValueKind.RAW);
		}
		if (!ConfigUtils.isEmpty(attachment)) {
			bodyBuilder.add("json/attachments", attachmentBuilder.toString(), ValueKind.RAW);
		}
		initRequest(requestUrl, bodyBuilder.toString());
		this.httpClient.setMethod("POST");

		contextData.setResult("Success", "succeeded");
		contextData.complete();
	}

	@Override
	public String getActionName() {
		return null;
	}
}
