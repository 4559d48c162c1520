/*
 * Lists a drive item's children over the Graph REST endpoint, one page per execute call, and turns
 * each returned row into either a next-page link or a file output. execute builds a GET from the
 * query's driveId and itemId, or from a next link saved earlier, and hands the JSON value array
 * (or custom paths) to a paged reader. captureStatus then runs per row, queuing a link for the
 * Graph next page or for each subfolder and emitting file fields for the rest. Next links take two
 * forms, "nextLink:<url>" and "DriveId=<id>:ItemId=<id>", which captureStatus writes and
 * buildNextPageUrl decodes.
 */
package ObroVia;

import java.util.Hashtable;

/**
 * Lists the children of a drive item through the Microsoft Graph API, page by page.
 */
public class DriveChildrenFetcher extends GraphApiRequest implements ResultColumnsAware, PrepareHook
{

	@Override
	public String getEntityName()
	{
		return "";
	}

	@Override
	public void execute(RequestData data) throws RequestException
	{
		QueryBuilder queryData;
		String nextLink = null;

		data.getRow().removeColumns("*");
		try
		{
			// A failure reading the parameter leaves nextLink null, so the request falls back to
			// the first page built from the query.
			nextLink = data.getParameter("rows@next");
		} catch (Exception x)
		{
		}

		ConnectionConfig config = (ConnectionConfig) data.getAttribute("connection");

		config.validate();
			
		String url;
		initialize(data);
		
		HttpRequest httpRequest = new HttpRequest(this.requestOptions, config.getLogger());
		httpRequest.setAuthorization("Bearer " + config.getProperty("oauthaccesstoken"));

		httpRequest.setContentType("application/json");
		httpRequest.setAccept("application/json");

		httpRequest.setHttpVersion("1.1");
		if (nextLink != null)
		{
			url = buildNextPageUrl(nextLink);
		} else
		{
			queryData = (QueryBuilder) data.getAttribute("query");
			url = buildChildrenUrl(
					PropertyParser.getValue(queryData.getTarget().getExpression(), "driveId"), PropertyParser.getValue(queryData.getTarget().getExpression(), "itemId"));
		}

		httpRequest.setUrl(url);

		this.httpEntity = new HttpRequestEntity(httpRequest);
		String response;
		try
		{
			HttpClient client = new HttpClient();
			response = client.send(this.httpEntity, "GET");
		} finally
		{
			this.httpEntity.close();
		}

		JsonPageReader pageReader = new JsonPageReader(data);
		pageReader.setPaged(true);
		// Maps the response's @odata.nextLink to a nextLink column so captureStatus can see it on
		// the row.
		Hashtable pathMap = new Hashtable();
		pathMap.put("/json/['@odata.nextLink']", "nextLink");
		pageReader.setPathMap(pathMap);
		pageReader.setProvider(this);

		// Setting the custom path
		if (!ConfigUtils.isEmpty(requestOptions.get("setcustompaths")))
		{
			pageReader.read(response, requestOptions.get("setcustompaths"));
		} else
		{
			pageReader.read(response, "/json/value");
		}
	}

	private String buildNextPageUrl(String nextLink) throws RequestException
	{
		// Example: "DriveId=d1:ItemId=i9" yields driveId "d1" (text after the first '=' up to
		// ":ItemId=") and itemId "i9"; the "nextLink:" form carries an absolute URL that is used
		// as is.
		if (ConfigUtils.startsWith(nextLink, "nextLink:"))
		{
			return nextLink.substring(nextLink.indexOf(":") + 1);
		} else
		{
			return buildChildrenUrl(nextLink.substring(nextLink.indexOf("=") + 1, nextLink.indexOf(":ItemId=")), nextLink.substring(nextLink.indexOf(":ItemId=") + ":ItemId=".length()));
		}
	}

	/**
	 * Builds the URL listing the children of a drive item.
	 */
	private String buildChildrenUrl(String driveId, String itemId) throws RequestException
	{
		if (driveId == null || itemId == null)
		{
			throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage("Both DriveID and ItemID must be present to select from ChannelFiles.").build());
		}
		String url = requestOptions.get("url") + "drives/{driveId}/items/{itemId}/children";
		String urlFields = "?select=id,name,parentreference,folder,file,size,@microsoft.graph.downloadUrl";
		url = url.replace("{driveId}", driveId);
		url = url.replace("{itemId}", itemId);
		return url + urlFields;
	}

	@Override
	public void captureStatus(RequestData data) throws RequestException
	{
		PageProvider pageProvider = (PageProvider) data.getAttribute("pageprovider");
		int childCount;
		QueryBuilder odataQueryData;

		try
		{
			// A missing or unparsable childCount becomes -1, which marks the row as a file rather
			// than a folder.
			childCount = ConfigUtils.toInt(data.getRow().getValue("folder.childCount"), -1);
		} catch (Exception x)
		{
			childCount = -1; // ignore
		}
		String driveId = data.getRow().getValue("parentreference.driveid");
		String itemId = data.getRow().getValue("id");

		if (!ConfigUtils.isEmpty(data.getRow().getValue("nextlink")))
		{
			pageProvider.setNextLink("nextLink:" + data.getRow().getValue("nextlink"));
		}

		// Folder rows yield a link that lists that folder's children, and they produce no output
		// of their own.
		if (childCount != -1)
		{
			pageProvider.setNextLink(ConfigUtils.format("DriveId={0}:ItemId={1}", new String[]
			{ driveId, itemId }));
		}

		else
		{
			odataQueryData = (QueryBuilder) data.getAttribute("query");
			String queryItemId = PropertyParser.getValue(odataQueryData.getTarget().getExpression(), "itemId");
			String fileName = data.getRow().getValue("name");
			String size = data.getRow().getValue("size");
			String downloadURL = data.getRow().getValue("@microsoft.graph.downloadurl");

			data.setOutput("driveId", driveId);
			// itemId is the queried parent item, while fileId is the child's own id.
			data.setOutput("itemId", queryItemId);
			data.setOutput("fileId", itemId);
			data.setOutput("fileName", fileName);
			data.setOutput("size", size);
			data.setOutput("downloadUrl", downloadURL);

			data.complete();

		}

	}
}
