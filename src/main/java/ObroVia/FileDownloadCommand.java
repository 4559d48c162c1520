package ObroVia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * GetChannelFile and GetUserActivityCount: downloads a channel file (by its download URL, or by
 * drive and file id) or the Teams user activity report (CSV). A download URL that is refused (it
 * expired) is replaced once by the item's current one when the drive and file id are given too.
 * The content is written to the file named (DownloadTo, FileLocation), or else output as
 * FileData: Base64, or as text when Encoding is NONE.
 */
public class FileDownloadCommand extends GraphApiRequest implements PrepareHook {

	private String currentUrl;

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		boolean report = ConfigUtils.equalsIgnoreCase(request.getParameter("_opname"), "msteamsadoGetUserActivityCount");
		String url = request.getParameter("downloadurl");
		String target = request.getParameter(report ? "filelocation" : "downloadto");
		HttpRequest fileRequest = new HttpRequest(requestOptions, connection);
		String driveId = request.getParameter("driveid");
		String fileId = request.getParameter("fileid");
		String item = ConfigUtils.isEmpty(driveId) || ConfigUtils.isEmpty(fileId) ? null
				: requestOptions.get("url") + "drives/" + ConfigUtils.urlEncode(driveId) + "/items/" + ConfigUtils.urlEncode(fileId);
		if (report) {
			url = requestOptions.get("url") + "reports/getTeamsUserActivityCounts(period='" + ConfigUtils.urlEncode(request.getParameter("duration")) + "')";
		} else if (ConfigUtils.isEmpty(url)) {
			if (item == null) {
				throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage("DownloadUrl, or DriveId and FileId, are required.").build());
			}
			url = item + "/content";
		}
		// A download URL is pre-authenticated; the token goes only to the service itself.
		if (report || ConfigUtils.isEmpty(request.getParameter("downloadurl"))) {
			fileRequest.setAuthorization("Bearer " + requestOptions.get("oauthaccesstoken"));
		}
		byte[] data;
		try {
			data = download(fileRequest, url);
		} catch (RequestException e) {
			if (item == null || ConfigUtils.isEmpty(request.getParameter("downloadurl"))) {
				throw e;
			}
			// The item read with the token gives its current download URL (captureStatus).
			executeRequest(request, "GET", item, "");
			data = download(fileRequest, currentUrl);
		}
		if (!ConfigUtils.isEmpty(target)) {
			try {
				Files.write(Path.of(target), data);
			} catch (IOException e) {
				throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The file {0} could not be written: {1}", new Object[]{target, e.getMessage()}).build());
			}
		} else if (ConfigUtils.equalsIgnoreCase(request.getParameter("encoding"), "NONE")) {
			request.setOutput("FileData", new String(data, StandardCharsets.UTF_8));
		} else {
			request.setOutput("FileData", Base64.getEncoder().encodeToString(data));
		}
		request.setOutput(report ? "Success" : "Status", "succeeded");
		request.complete();
	}

	private static byte[] download(HttpRequest fileRequest, String url) throws RequestException {
		fileRequest.setUrl(url);
		HttpRequestEntity entity = new HttpRequestEntity(fileRequest);
		try {
			new HttpClient().send(entity, "GET");
			return entity.getContent();
		} finally {
			entity.close();
		}
	}

	@Override
	public void captureStatus(RequestData request) {
		currentUrl = request.getRow().getValue("@microsoft.graph.downloadUrl");
	}
}
