package ObroVia;

/**
 * GetAttachmentContentUrl: the content URLs of the attachments of a chat's latest messages, or of
 * the one attachment named. The script points the reader at the attachments (setcustompaths).
 */
public class AttachmentContentUrlCommand extends GraphApiRequest implements PrepareHook {

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		GraphConnector.applyDefaults(requestOptions, connection);
		// 50 messages, the most one page of a chat holds.
		String url = requestOptions.get("url") + "chats/" + ConfigUtils.urlEncode(request.getParameter("chatid")) + "/messages?$top=50";
		executeRequest(request, "GET", url, "");
	}

	@Override
	public void captureStatus(RequestData request) throws RequestException {
		String attachmentId = request.getParameter("attachmentid");
		if (ConfigUtils.isEmpty(attachmentId) || attachmentId.equals(request.getRow().getValue("id"))) {
			String contentUrl = request.getRow().getValue("contentUrl");
			request.getRow().removeColumns("*");
			request.setOutput("ContentUrl", contentUrl);
			request.setOutput("Success", "succeeded");
			request.complete();
		}
	}
}
