package ObroVia;

/**
 * FetchAdditionalUserFields: the fields of a user, those of IncludeFields when given (fields the
 * service sends only when asked for by name), less those of ExcludeFields.
 */
public class UserFieldsCommand extends GraphApiRequest implements PrepareHook {

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		GraphConnector.applyDefaults(requestOptions, connection);
		String url = requestOptions.get("url") + "users/" + ConfigUtils.urlEncode(request.getParameter("userid"));
		String include = request.getParameter("includefields");
		if (!ConfigUtils.isEmpty(include)) {
			url += "?$select=" + ConfigUtils.urlEncode(String.join(",", ConfigUtils.split(include, ",")));
		}
		executeRequest(request, "GET", url, "");
	}

	/**
	 * Outputs the user's fields as one row.
	 */
	@Override
	public void captureStatus(RequestData request) throws RequestException {
		request.getRow().removeColumns("@odata*");
		String exclude = request.getParameter("excludefields");
		if (!ConfigUtils.isEmpty(exclude)) {
			for (String field : ConfigUtils.split(exclude, ",")) {
				request.getRow().removeColumns(field);
			}
		}
		request.complete();
	}
}
