package ObroVia;

/**
 * ShareSchedule: shares the schedule of a team between two times, telling the whole team or only
 * the users concerned.
 */
public class ShareScheduleCommand extends GraphApiRequest implements PrepareHook {

	@Override
	public void execute(RequestData request) throws RequestException {
		initialize(request);
		GraphConnector.applyDefaults(requestOptions, connection);
		String url = requestOptions.get("url") + "teams/" + ConfigUtils.urlEncode(request.getParameter("teamid")) + "/schedule/share";
		JsonBuilder body = new JsonBuilder();
		body.add("json/notifyTeam", "" + ConfigUtils.toBoolean(request.getParameter("notifyteam"), false), JsonValueType.RAW);
		body.add("json/startDateTime", request.getParameter("startdatetime"), JsonValueType.STRING);
		body.add("json/endDateTime", request.getParameter("enddatetime"), JsonValueType.STRING);
		executeRequest(request, "POST", url, body.toString());
		request.setOutput("Success", "succeeded");
		request.complete();
	}
}
