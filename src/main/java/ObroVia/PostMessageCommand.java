/*
 * Posts a message to a team channel through the Graph API, or posts a reply when a message id is
 * given. execute reads the request parameters and builds the URL. It then lets the two static
 * helpers turn the mention and attachment lists into leading HTML tags plus their JSON arrays, and
 * sends one POST with the assembled body. Output and completion are set only after the request
 * call returns without throwing.
 */
package ObroVia;

public class PostMessageCommand extends GraphApiRequest implements PrepareHook {
	@Override
	public void execute(RequestData contextData) throws RequestException {
		initialize(contextData);
		GraphConnector.applyDefaults(requestOptions, connection);
		// Team and channel ids are URL-encoded path segments, for example base +
		// teams/T1/channels/C1/messages.
		String requestUrl = requestOptions.get("url")+"teams/"+ConfigUtils.urlEncode(contextData.getParameter("teamid"))+"/channels/"+ConfigUtils.urlEncode(contextData.getParameter("channelid"))+"/messages";
		String contentType = "";
		JsonBuilder bodyBuilder = new JsonBuilder();
		JsonBuilder mentionBuilder = new JsonBuilder();
		JsonBuilder attachmentBuilder = new JsonBuilder();
		StringBuilder contentBuilder = new StringBuilder();
		String content = contextData.getParameter("content");
		String mention = contextData.getParameter("mention");
		String attachment = contextData.getParameter("attachment");
		String replyTo = contextData.getParameter("messageid");
		// A message id turns the post into a reply: .../messages/M1/replies.
		if (!ConfigUtils.isEmpty(replyTo)) {
			requestUrl += "/"+ConfigUtils.urlEncode(replyTo) + "/replies";
		}
		addMentions(mention, contentBuilder, mentionBuilder);
		addAttachments(attachment, contentBuilder, attachmentBuilder);
		contentType = contextData.getParameter("contenttype");
		// Mention and attachment tags are HTML, so either one forces html and overrides any given
		// content type. Otherwise an empty type falls back to text.
		if (!ConfigUtils.isEmpty(mention) || !ConfigUtils.isEmpty(attachment)) {
			contentType = "html";
		} else if (ConfigUtils.isEmpty(contentType)) {
			contentType = "text";
		}
		bodyBuilder.add("json/body/contentType", contentType, JsonValueType.STRING);
		// The generated tags come before the user content, and their ids match the array entries
		// built alongside them.
		bodyBuilder.add("json/body/content", contentBuilder.toString() + content,  JsonValueType.STRING);
		if (!ConfigUtils.isEmpty(contextData.getParameter("importance"))) {
			bodyBuilder.add("json/importance", contextData.getParameter("importance"),  JsonValueType.STRING);
		}
		// Each array is attached only when its input was non-empty, and the builder text is
		// embedded raw rather than quoted.
		if (!ConfigUtils.isEmpty(mention)) {
			bodyBuilder.add("json/mentions", mentionBuilder.toString(), JsonValueType.RAW);
		}
		if (!ConfigUtils.isEmpty(attachment)) {
			bodyBuilder.add("json/attachments", attachmentBuilder.toString(), JsonValueType.RAW);
		}
		executeRequest(contextData, "POST", requestUrl, bodyBuilder.toString());

		contextData.setOutput("Success", "succeeded");
		contextData.complete();
	}

	/**
	 * Adds a tag per mention ("text,userId" pairs separated by ';') to contentBuilder and its entry
	 * to mentionBuilder; gives how many there are.
	 */
	static int addMentions(String mention, StringBuilder contentBuilder, JsonBuilder mentionBuilder) throws RequestException {
		int mentionCount = 0;
		if (!ConfigUtils.isEmpty(mention)) {
			String[] group, mentionTokens = ConfigUtils.split(mention, ";");
			for (String mentionToken : mentionTokens) {
				group = ConfigUtils.split(mentionToken, ",");
				// Each ';' token needs at least a text and a user id. Parts past the second are
				// ignored, and one bad token aborts the whole request.
				if (group.length < 2) {
					throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage("Please Enter Comma Separated MentionText and MentionUserId values.").build());
				}
				// The running count ties each tag to its array entry. For example, "Ops,u1;Dev,u2"
				// yields <at id="0" >Ops</at><at id="1" >Dev</at> plus mentions[0] and
				// mentions[1].
				contentBuilder.append("<at id=\""+mentionCount +"\" >"+ group[0] + "</at>");
				// The mention id is written raw, as a JSON number, unlike the string id used for
				// attachments.
				mentionBuilder.add("mentions["+mentionCount +"]/id", ""+mentionCount, JsonValueType.RAW);
				mentionBuilder.add("mentions["+mentionCount +"]/mentionText", group[0], JsonValueType.STRING);
				mentionBuilder.add("mentions["+mentionCount +"]/mentioned/user/id", group[1], JsonValueType.STRING);
				mentionCount++;
			}
		}
		return mentionCount;
	}

	/**
	 * Adds a tag per attachment ("contentType,contentUrl" pairs separated by ';') to contentBuilder
	 * and its entry to attachmentBuilder; gives how many there are.
	 */
	static int addAttachments(String attachment, StringBuilder contentBuilder, JsonBuilder attachmentBuilder) throws RequestException {
		int attachmentCount = 0;
		if (!ConfigUtils.isEmpty(attachment)) {
			String[] group, attachmentTokens = ConfigUtils.split(attachment, ";");
			for (String attachmentToken : attachmentTokens) {
				group = ConfigUtils.split(attachmentToken, ",");
				// Same rule as for mentions: each token needs both a content type and a URL.
				if (group.length < 2) {
					throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage("Please Enter Comma Separated AttachmentContentType and AttachmentContentUrl values.").build());
				}
				// Attachment tags carry no text; only the id links each tag to attachments[n].
				contentBuilder.append("<attachment id=\"" + attachmentCount + "\" ></attachment>");
				attachmentBuilder.add("attachments["+attachmentCount +"]/id", ""+attachmentCount, JsonValueType.STRING);
				attachmentBuilder.add("attachments["+attachmentCount +"]/contentType", ""+group[0], JsonValueType.STRING);
				attachmentBuilder.add("attachments["+attachmentCount +"]/contentUrl", group[1], JsonValueType.STRING);
				attachmentCount++;
			}
		}
		return attachmentCount;
	}

	@Override
	public String getEntityName() {
		return null;
	}
}
