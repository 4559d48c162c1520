package ObroVia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * GetChannelFile and GetUserActivityCount: downloads a channel file (by its download URL, or by
 * drive and file id) or the Teams user activity report (CSV). The content is written to the
 * file named (DownloadTo, FileLocation), or else output as FileData: Base64, or as text when
 * Encoding is NONE.
 */
public class FileDownloadCommand extends GraphApiRequest implements PrepareHook {

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		boolean report = ConfigUtils.equalsIgnoreCase(request.getParameter("_opname"), "msteamsadoGetUserActivityCount");
		String url = request.getParameter("downloadurl");
		String target = request.getParameter(report ? "filelocation" : "downloadto");
		HttpRequest fileRequest = new HttpRequest(requestOptions, connection);
		if (report) {
			url = requestOptions.get("url") + "reports/getTeamsUserActivityCounts(period='" + ConfigUtils.urlEncode(request.getParameter("duration")) + "')";
		} else if (ConfigUtils.isEmpty(url)) {
			String driveId = request.getParameter("driveid");
			String fileId = request.getParameter("fileid");
			if (ConfigUtils.isEmpty(driveId) || ConfigUtils.isEmpty(fileId)) {
				throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage("DownloadUrl, or DriveId and FileId, are required.").build());
			}
			url = requestOptions.get("url") + "drives/" + ConfigUtils.urlEncode(driveId) + "/items/" + ConfigUtils.urlEncode(fileId) + "/content";
		}
		// A download URL is pre-authenticated; the token goes only to the service itself.
		if (report || ConfigUtils.isEmpty(request.getParameter("downloadurl"))) {
			fileRequest.setAuthorization("Bearer " + requestOptions.get("oauthaccesstoken"));
		}
		fileRequest.setUrl(url);
		HttpRequestEntity entity = new HttpRequestEntity(fileRequest);
		byte[] data;
		try {
			new HttpClient().send(entity, "GET");
			data = entity.getContent();
		} finally {
			entity.close();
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
}
