package ObroVia;

public class TeamsMessageUpdate extends GraphApiRequest implements PrepareHook {

  /**
   * Builds a PATCH for a channel message. A policy violation, if given, replaces every body field.
   */
  @Override
  public void execute(ConnectorContext context) throws RequestException {
    initialize(context);
    GraphConnector.applyDefaults(o, q);
    String url =
        o.getOption("url")
            + "teams/"
            + ConfigUtils.urlEncode(context.getParam("teamid"))
            + "/channels/"
            + ConfigUtils.urlEncode(context.getParam("channelid"))
            + "/messages/"
            + ConfigUtils.urlEncode(context.getParam("messageid"));

    JsonPatchBuilder mentionsPatch = new JsonPatchBuilder();
    JsonPatchBuilder bodyPatch = new JsonPatchBuilder();

    StringBuilder builder = new StringBuilder();
    int index = 0;

    String policyViolation =
        ConfigUtils.valueOrDefault(context.getParam("policyviolation"), "");
    if (!ConfigUtils.isEmpty(policyViolation)) {
      bodyPatch.addField("json/policyViolation", policyViolation, JsonValueType.STRING);
    } else {
      String content = context.getParam("content");
      String mention = context.getParam("mention");
      if (ConfigUtils.isEmpty(content)) {
        throw ErrorFactory.create(new ErrorMessageBuilder.Builder()
            .withFormat("Column {0} is required", new Object[] {"content"})
            .build());
      }

      if (!ConfigUtils.isEmpty(mention)) {
        // Mentions are "text,userId" pairs separated by ';'. Parts after the second in a pair are
        // ignored.
        String[] mentionPairs = ConfigUtils.split(mention, ";");
        for (String pair : mentionPairs) {
          String[] parts = ConfigUtils.split(pair, ",");
          if (parts.length < 2) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder()
                .withMessage("Please Enter Comma Separated MentionText and MentionUserId values.")
                .build());
          }
          // The tag id and the mentions entry share the index, which is how each tag is tied to
          // its mentioned user.
          builder.append("<at id=\"" + index + "\" >" + parts[0] + "</at>");
          mentionsPatch.addField("mentions[" + index + "]/id", "" + index, JsonValueType.RAW);
          mentionsPatch.addField(
              "mentions[" + index + "]/mentionText", parts[0], JsonValueType.STRING);
          mentionsPatch.addField(
              "mentions[" + index + "]/mentioned/user/id",
              parts[1],
              JsonValueType.STRING);
          index++;
        }
      }

      // set content type to html if mention is present using above logic or
      // contenttype is explicitly set as html
      String contentType = context.getParam("contenttype");
      // Any mention forces html, even when contenttype asks for something else. Without one, the
      // default is text.
      if (index > 0) {
        contentType = "html";
      } else if (ConfigUtils.isEmpty(contentType)) {
        contentType = "text";
      }

      bodyPatch.addField("json/body/contentType", contentType, JsonValueType.STRING);
      // The mention tags are placed before the supplied content.
      bodyPatch.addField("json/body/content", builder.toString() + content, JsonValueType.STRING);

      if (!ConfigUtils.isEmpty(context.getParam("importance"))) {
        bodyPatch.addField(
            "json/importance",
            context.getParam("importance"),
            JsonValueType.STRING);
      }

      if (index > 0) {
        bodyPatch.addField("json/mentions", mentionsPatch.toString(), JsonValueType.RAW);
      }
    }

    initRequest(url, bodyPatch.toString());
    // The method is set after initRequest because initRequest creates a new request entity.
    httpClient.setMethod("PATCH");
    context.setOutput("Success", "succeeded");
    context.complete();
  }

  @Override
  public String getOperationName() {
    return null;
  }
}
