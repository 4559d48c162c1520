/*
 * Updates a channel message through a PATCH to
 * teams/{teamid}/channels/{channelid}/messages/{messageid}, with each id URL-encoded. The body
 * holds either only the raw policyViolation JSON, or the content with its content type, optional
 * importance and mentions. Success is set to succeeded once the request returns.
 */
package ObroVia;

public class TeamsMessageUpdate extends GraphApiRequest implements PrepareHook {

  @Override
  public void execute(RequestData context) throws RequestException {
    initialize(context);
    GraphConnector.applyDefaults(requestOptions, connection);
    String url =
        requestOptions.get("url")
            + "teams/"
            + ConfigUtils.urlEncode(context.getParameter("teamid"))
            + "/channels/"
            + ConfigUtils.urlEncode(context.getParameter("channelid"))
            + "/messages/"
            + ConfigUtils.urlEncode(context.getParameter("messageid"));

    JsonBuilder mentionsPatch = new JsonBuilder();
    JsonBuilder bodyPatch = new JsonBuilder();

    StringBuilder builder = new StringBuilder();
    int mentionCount = 0;

    String policyViolation =
        ConfigUtils.valueOrDefault(context.getParameter("policyviolation"), "");
    // A non-empty policyviolation is sent alone, so content is then neither required nor sent.
    if (!ConfigUtils.isEmpty(policyViolation)) {
      bodyPatch.add("json/policyViolation", policyViolation, JsonValueType.RAW);
    } else {
      String content = context.getParameter("content");
      String mention = context.getParameter("mention");
      if (ConfigUtils.isEmpty(content)) {
        throw ErrorFactory.create(new ErrorMessageBuilder.Builder()
            .format("Column {0} is required", new Object[] {"content"})
            .build());
      }

      // addMentions puts text into builder, which is placed before content, puts the mentions JSON
      // into mentionsPatch, and returns how many mentions it added.
      mentionCount = PostMessageCommand.addMentions(mention, builder, mentionsPatch);

      // set content type to html if mention is present using above logic or
      // contenttype is explicitly set as html
      String contentType = context.getParameter("contenttype");
      if (mentionCount > 0) {
        contentType = "html";
      } else if (ConfigUtils.isEmpty(contentType)) {
        contentType = "text";
      }

      bodyPatch.add("json/body/contentType", contentType, JsonValueType.STRING);
      bodyPatch.add("json/body/content", builder.toString() + content, JsonValueType.STRING);

      if (!ConfigUtils.isEmpty(context.getParameter("importance"))) {
        bodyPatch.add(
            "json/importance",
            context.getParameter("importance"),
            JsonValueType.STRING);
      }

      if (mentionCount > 0) {
        // The mentions are added as raw JSON rather than as a string, and only when at least one
        // was added.
        bodyPatch.add("json/mentions", mentionsPatch.toString(), JsonValueType.RAW);
      }
    }

    executeRequest(context, "PATCH", url, bodyPatch.toString());
    context.setOutput("Success", "succeeded");
    context.complete();
  }

  @Override
  public String getEntityName() {
    return null;
  }
}
