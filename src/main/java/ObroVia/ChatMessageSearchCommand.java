/*
 * Runs a keyword search over chat messages and emits one output row per hit, paging through
 * results in blocks of at most 500. Each page is a JSON POST built from the keyword, a running
 * offset and a page size. The response hits are read into records, and each record's fields are
 * copied to named outputs before the row is completed. Paging stops on an empty response or page,
 * when the response no longer reports more results, or once a positive maxrows has been reached.
 * sendRequest carries the bearer token from requestOptions and closes its request entity whether
 * or not the send succeeds.
 */
package ObroVia;

import java.util.ArrayList;

public class ChatMessageSearchCommand extends GraphConnector implements PrepareHook{

	/**
	 * This listener has empty callbacks, so the page reader's status and column notifications are
	 * ignored.
	 */
	private final NullRowListener listener = new NullRowListener();

	@Override
	public void execute(RequestData request) throws RequestException{
		initialize( request );
		GraphConnector.applyDefaults(requestOptions, connection);
		String keyword = request.getParameter("keyword");
		if(ConfigUtils.isEmpty(keyword))
		{
			throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("Column {0} is required", new Object[]{"Keyword"}).build());
		}

		// Zero, whether given directly or produced by clamping a negative value, means no row
		// limit; every limit check below requires maxRows > 0.
		int maxRows = ConfigUtils.toInt(request.getParameter("maxrows"), 0);
		if(maxRows < 0)
			maxRows = 0;
		String url = requestOptions.get("url") + "search/query";
		int from = 0;
		int size = 0;
		int pageSize = 500;
		boolean moreResultAvailable = true;

		while(moreResultAvailable){
			int requestSize = pageSize;
			if (maxRows > 0){
				// With maxRows 1200 and 1000 rows already emitted, requestSize becomes 200; with
				// 100 emitted it is 1100, which is then capped to 500.
				requestSize = maxRows - size;
			if (requestSize <= 0) 
				return; //return right away if we found enough matches
			if (requestSize >= pageSize) 
				requestSize = pageSize;
		}

		JsonBuilder body = new JsonBuilder();
		body.add("json/requests[0]/entityTypes[0]","chatMessage", JsonValueType.STRING);
		body.add("json/requests[0]/query/queryString", keyword,JsonValueType.STRING); 
		// from is the count of hits read so far, so each request starts where the previous page
		// ended.
		body.add("json/requests[0]/from", from + "" ,JsonValueType.NUMBER);
		body.add("json/requests[0]/size", requestSize + "" ,JsonValueType.NUMBER);
		String res = sendRequest(request, url, "POST", body.toString());
		if (ConfigUtils.isEmpty(res))
			break;

		JsonPageReader reader = new JsonPageReader(request);
		reader.setProvider(listener);
		reader.read(res, "/json/value/hitsContainers/hits");
		ArrayList<DataRecord> result = reader.getRows();
		if((result == null) || (result.size() == 0))
			break;
		
		for(int i = 0; i < result.size(); i++)  
		{
			DataRecord hit = result.get(i); 
			String teamId = hit.get("resource_channelidentity_teamid");
			String channelId = hit.get("resource_channelidentity_channelid");
			String chatId = hit.get("resource_chatid");
			// A hit counts as a channel message only when both the team and channel ids are
			// present; otherwise it is reported as a chat message.
			boolean isChannel = !ConfigUtils.isEmpty(teamId) && !ConfigUtils.isEmpty(channelId);
			String endpointName = isChannel ? "ChannelMessages" : "ChatMessages";
			request.setOutput("TableName", endpointName);
			request.setOutput("Id", hit.get("resource_id"));
			request.setOutput("BodyContent", hit.get("summary"));
			request.setOutput("TeamId", teamId);
			request.setOutput("ChannelId", channelId);
			request.setOutput("ChatId", chatId);
			request.setOutput("Subject", hit.get("resource_subject"));
			request.setOutput("Importance", hit.get("resource_importance"));
			request.setOutput("CreatedDateTime", hit.get("resource_createddatetime"));
			request.setOutput("LastModifiedDateTime", hit.get("resource_lastmodifieddatetime"));
			request.setOutput("FromUserDisplayName", hit.get("resource_from_emailaddress_name"));
			request.setOutput("WebUrl", hit.get("resource_weblink"));
			request.setOutput("Etag", hit.get("resource_etag"));
			// size counts completed rows, which is what the maxRows checks compare against.
			request.complete();
			size++;
		}

		from += result.size();
		// The flag is matched as raw text, both with and without a space after the colon; any
		// other spelling ends the loop.
		moreResultAvailable = ConfigUtils.contains(res, "\"moreResultsAvailable\":true", false) ||
				ConfigUtils.contains(res, "\"moreResultsAvailable\": true", false);
		
		if((maxRows > 0) && (size >= maxRows))
			moreResultAvailable = false;
	}
	}


	private String sendRequest(RequestData request, String url, String method, String payload) throws RequestException{
		ConnectionConfig config = (ConnectionConfig)request.getAttribute("connection");

		HttpRequest httpRequest = new HttpRequest( requestOptions, config);
		httpRequest.setAuthorization("Bearer " + requestOptions.get("oauthaccesstoken"));
		httpRequest.setUrl(url);
		httpRequest.setAccept("application/json");

		if (!ConfigUtils.isEmpty(payload))
			httpRequest.setContentType("application/json");

		HttpRequestEntity entity = new HttpRequestEntity( httpRequest );
		if(!ConfigUtils.isEmpty(payload)) 
			entity.setBody(payload);

		HttpClient client = new HttpClient();
		try
		{
			// The finally block closes the entity even when send throws.
			return client.send(entity, method);
		}
		finally
		{
			entity.close();
		}
	}

	@Override
	public String getEntityName(){
		return null;
	}

	class NullRowListener implements ResultColumnsAware {
		private NullRowListener() {}

		@Override
		public void captureStatus(RequestData row) throws RequestException{}
		@Override
		public void setResultColumns(ArrayList<RequestOptions> rows) {}
	}
}
