package ObroVia;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * GetAttachmentContentUrl: the content URLs of the attachments of a chat's latest messages, or of
 * the one attachment named, looked for page by page (@odata.nextLink) until it is found. The
 * script points the reader at the attachments (setcustompaths).
 */
public class AttachmentContentUrlCommand extends GraphApiRequest implements PrepareHook {

	private boolean found;

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		GraphConnector.applyDefaults(requestOptions, connection);
		// 50 messages, the most one page of a chat holds.
		String url = requestOptions.get("url") + "chats/" + ConfigUtils.urlEncode(request.getParameter("chatid")) + "/messages?$top=50";
		while (url != null) {
			executeRequest(request, "GET", url, "");
			try {
				url = found || ConfigUtils.isEmpty(request.getParameter("attachmentid")) ? null
						: new ObjectMapper().readTree(httpEntity.getContent()).path("@odata.nextLink").asText(null);
			} catch (IOException e) {
				throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The response of {0} is not JSON: {1}", new Object[]{url, e.getMessage()}).build());
			}
		}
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
			found = true;
		}
	}
}
