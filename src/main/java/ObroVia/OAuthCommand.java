package ObroVia;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The OAuth procedures. GetOAuthAuthorizationURL and GetAdminConsentURL give the URL that a user
 * opens to sign in, or an administrator to consent for the organization; GetOAuthAccessToken
 * exchanges the code (Verifier) that the sign-in sent to the callback URL, or, with AuthMode APP,
 * signs in through the browser when none is given (AuthMode WEB, a web application's flow, needs
 * the Verifier), and RefreshOAuthAccessToken (GrantType REFRESH) renews the tokens.
 */
public class OAuthCommand extends GraphConnector implements PrepareHook {

  @Override
  public void execute(RequestData data) throws RequestException {
    String op = data.getParameter("_opname");
    if (ConfigUtils.equalsIgnoreCase(op, "msteamsadoGetAdminOAuthAuthorizationURL")) {
      oauthMode = "AdminAuthURL";
    }
    data.setAttribute("signin", "true");
    RequestOptions options = buildConnection(data);
    if (ConfigUtils.equalsIgnoreCase(op, "msteamsadoGetOAuthAccessToken")) {
      JsonNode reply;
      if (ConfigUtils.equalsIgnoreCase(options.get("GrantType"), "REFRESH")) {
        reply = OAuthToken.refresh(options, options.get("oauthrefreshtoken"));
      } else {
        String code = options.get("verifier");
        if (ConfigUtils.isEmpty(code) && ConfigUtils.equalsIgnoreCase(options.get("authmode"), "WEB")) {
          throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage("The Verifier input is required when AuthMode is WEB: give the code that the sign-in sent to the CallbackUrl.").build());
        }
        reply = OAuthToken.exchange(options, ConfigUtils.isEmpty(code) ? OAuthToken.signIn(options) : code);
      }
      data.setOutput("OAuthAccessToken", reply.path("access_token").asText());
      data.setOutput("OAuthRefreshToken", reply.path("refresh_token").asText(null));
      data.setOutput("ExpiresIn", reply.path("expires_in").asText());
    } else {
      if (oauthMode != null) {
        options.set("prompt", "admin_consent");
      }
      data.setOutput("URL", OAuthToken.authorizationUrl(options));
    }
    data.complete();
  }
}
