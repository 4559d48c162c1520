package ObroVia;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Implements the WS-Trust protocol to obtain security tokens from a Security Token Service (STS).
 *
 * Supports both the 2005/02 trust (RST/Issue) and the ws-sx 200512 (RST/Issue) actions,
 * determining which one to use by discovering the STS metadata through
 * the Microsoft user realm endpoint.
 */
public class WsTrustClient {

	/**
	 * Contacts the user realm endpoint to determine whether the domain of the current
	 * user belongs to a federated identity provider (e.g. ADFS). If so, it retrieves the STS federation
	 * endpoints and stores them in the target request settings for subsequent WS-Trust token requests.
	 *
	 * @param source The source request settings containing the user credentials
	 * @param target The target request settings where federation info will be stored
	 * @param options The data source providing the logger and retry settings
	 * @return true if a federated state was found and configured, false otherwise
	 * @throws RequestException If the discovery request fails
	 */
	public static boolean loadFederationInfo(RequestSettings source, RequestSettings target, DataSource options) throws RequestException {
		// Stays false unless the realm reports success, a Federated namespace and IsFederatedNS
		// true; only then are the three wstrust_ settings written to target.
		boolean found = false;

		String userName      = source.getSetting("user");
		String url           = "https://login.microsoftonline.com/GetUserRealm.srf";
		String contentType   = "application/x-www-form-urlencoded";
		String charset       = "utf-8";
		// The login is URL-encoded so characters such as '@' or '+' survive the form body; xml=1
		// asks the realm endpoint for the XML form parsed below.
		String contents      = "login=" + encodeFormValue(userName) + "&xml=1";

		HttpRequest httpRequest = new HttpRequest(source, options.getLogger());
		httpRequest.setUrl(url);
		httpRequest.setCharset(charset);
		httpRequest.setContentType(contentType);
		httpRequest.setLogger(options.getLogger());
		HttpRequestEntity entity = new HttpRequestEntity(httpRequest, false);
		entity.setBody(contents);

		String response = sendWithRetry("POST", entity, options);

		boolean success;


		XmlDocument doc = new XmlDocument();
		doc.parse(response);
		success = false;
		// Success is read from a child node of RealmInfo; a missing node or a value that is not a
		// boolean counts as false.
		doc.select("/RealmInfo");
		for (int i = 0; i < doc.getNodeCount(); i++) {
			if (ConfigUtils.isEqual(doc.getNodeName(i), "Success") && ConfigUtils.toBoolean(doc.getNodeValue(i), false)) {
				success = true;
				break;
			}
		}

		if (success) {
			doc.select("/RealmInfo/NameSpaceType");
			String nameSpaceType = doc.getText();

			// Non-federated namespaces return false here without fetching any metadata.
			if (ConfigUtils.isEqual(nameSpaceType, "Federated")) {
				doc.select("/RealmInfo/IsFederatedNS");
				boolean isFederated = ConfigUtils.toBoolean(doc.getText(), false);
				if (isFederated && ConfigUtils.isEqual(nameSpaceType, "Federated")) {
					doc.select("/RealmInfo/STSAuthURL");
					String stsUrl = doc.getText();

					doc.select("/RealmInfo/MEXURL");
					String metaUrl	= doc.getText();

					// The action is found by matching STSAuthURL against the port locations in the
					// MEX document. When nothing matches, the action is empty, and
					// requestSecurityToken later rejects it as an unknown action.
					String metadata = fetchMetadata(metaUrl, source, options);
					String action	= findSoapAction(stsUrl, metadata);

					doc.select("/RealmInfo/CloudInstanceIssuerUri");
					String issuer	  = doc.getText();

					// These are the exact keys requestSecurityToken and buildRequestEnvelope read
					// from their source settings.
					target.setSetting("wstrust_stsurl",	stsUrl);
					target.setSetting("wstrust_action",	action);
					target.setSetting("wstrust_issuer",	issuer);

					found = true;
				}
			}
		}

		return found;
	}

	/**
	 * URL-encodes a value for a form body; null stays null.
	 *
	 * @param value The value to encode
	 * @return The encoded value
	 */
	private static String encodeFormValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException x) {
			// Every Java platform must support UTF-8, so this fallback is not reached in practice.
			return value;
		}
	}

	/**
	 * Builds and sends a WS-Trust SOAP security token request to the STS endpoint previously
	 * discovered by {@link #loadFederationInfo}. The request is made with WS-Security UsernameToken
	 * credentials and the returned SAML token is returned as a string.
	 *
	 * @param source The source request settings containing the wstrust_stsurl, wstrust_action, and wstrust_issuer settings
	 * @param target The target request settings containing the user and password credentials
	 * @param options The data source providing the logger and retry settings
	 * @return The SAML token extracted from the STS response, as an XML string
	 * @throws RequestException If the token request or response processing fails
	 */
	public static String requestSecurityToken(RequestSettings source, RequestSettings target, DataSource options) throws RequestException {
		String stsUrl	= source.getSetting("wstrust_stsurl");
		String action	= source.getSetting("wstrust_action");

		String contents = buildRequestEnvelope(source, target);

		// A blank envelope means the stored action matched neither template, so no request is
		// sent.
		if (ConfigUtils.isBlank(contents)) {
			throw ErrorFactory.create(new ErrorMessageBuilder.Builder()
				.withPattern("Unknown ws-trust action '{0}'", action)
				.build());
		}

		return requestToken(stsUrl, action, contents, target, options);
	}

	/**
	 * Sends the SOAP request to the STS and extracts the SAML assertion from the response envelope.
	 * Dispatches to the appropriate response extraction logic based on the WS-Trust action URI.
	 *
	 * @param stsUrl The STS endpoint URL
	 * @param action The WS-Trust SOAP action URI
	 * @param contents The pre-built SOAP envelope
	 * @param target The target request settings
	 * @param options The data source providing the logger and retry settings
	 * @return The SAML assertion XML fragment, or null for an unknown action
	 * @throws RequestException If the STS returns a fault response or the response cannot be parsed
	 */
	private static String requestToken(String stsUrl, String action, String contents, RequestSettings target, DataSource options) throws RequestException {
		String charset		= "utf-8";
		String contentType	= "application/soap+xml";

		HttpRequest request = new HttpRequest(target, options.getLogger());
		request.setUrl(stsUrl);
		request.setCharset(charset);
		request.setContentType(contentType);
		request.setSoap(true);
		// Registers the password element name as a sensitive field of this request.
		request.addSensitiveField("o:Password");
		request.setLogger(options.getLogger());
		HttpRequestEntity entity = new HttpRequestEntity(request, false);
		entity.setBody(contents);

		String response = sendWithRetry("POST", entity, options);

		// Faults are checked before extraction, so an STS fault surfaces as an exception rather
		// than as an empty assertion.
		RequestException fault = parseFault(response);
		if (fault != null) {
			throw fault;
		}

		// The two protocol versions nest the token differently: 2005/02 returns a single
		// RequestSecurityTokenResponse, while 200512 wraps it in a
		// RequestSecurityTokenResponseCollection.
		if (action.equals("http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue")) {
			XmlDocument doc = new XmlDocument();
			doc.parse(response);
			doc.select("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion");
			return doc.getXml();

		} else if (action.equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue")) {
			XmlDocument doc = new XmlDocument();
			doc.parse(response);
			doc.select("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion");
			return doc.getXml();
		}
		// Reached only for actions outside both templates; through requestSecurityToken such
		// actions are already rejected.
		return null;
	}

	/**
	 * Downloads the STS endpoint metadata document from the given metadata URL.
	 *
	 * @param url The metadata URL to fetch
	 * @param settings The request settings used to configure the HTTP request
	 * @param options The data source providing the logger and retry settings
	 * @return The raw metadata XML string
	 * @throws RequestException If the HTTP request fails
	 */
	private static String fetchMetadata(String url, RequestSettings settings, DataSource options) throws RequestException {
		HttpRequest request = new HttpRequest(settings, options.getLogger());
		request.setUrl(url);
		request.setCharset("utf-8");
		request.setLogger(options.getLogger());
		// The method argument decides the verb; the metadata is fetched with GET.
		return sendWithRetry("GET", new HttpRequestEntity(request, false), options);
	}

	/**
	 * Parses the STS metadata XML to find the SOAP action URI that corresponds to the given
	 * STS endpoint address. Iterates through WSDL bindings and ports to find the soapAction
	 * attribute for the operation bound to the matching port address.
	 *
	 * @param address The STS endpoint URL to match against the port location
	 * @param metadata The MEX/WSDL metadata document as an XML string
	 * @return The SOAP action URI, or an empty string if not found
	 */
	private static String findSoapAction(String address, String metadata) {
		XmlDocument doc = new XmlDocument();
		doc.parse(metadata);
		doc.select("/definitions");

		int bindingCount = 0;
		int portCount = 0;

		// Elements are counted first because they are later selected by 1-based position. Prefixes
		// are stripped so that both "wsdl:binding" and "binding" count.
		int max = doc.getChildCount();
		for (int i = 0; i < max; i++) {
			if (ConfigUtils.isEqual(stripNamespacePrefix(doc.getChildName(i)), "binding")) {
				bindingCount++;
			}
		}

		doc.select("/definitions/service");
		max = doc.getChildCount();
		for (int i = 0; i < max; i++) {
			if (ConfigUtils.isEqual(stripNamespacePrefix(doc.getChildName(i)), "port")) {
				portCount++;
			}
		}

		String portName = "";

		for (int i = 0; i < portCount; i++) {
			StringBuilder path = new StringBuilder();
			// The first element uses the unindexed path; later ones use [2], [3] and so on.
			if (i == 0) {
				path.append("/definitions/service/port");
			} else {
				path.append("/definitions/service/port[")
					.append(i + 1)
					.append("]");
			}

			doc.select(path.toString());

			portName = findFirstValue(doc, "name");

			path.append("/address");
			doc.select(path.toString());

			String location = findFirstValue(doc, "location");
			// On a match, the loop stops with that port's name. Without a match, portName keeps
			// the last port's name, or stays empty when there are no ports.
			if (location.equals(address)) {
				break; // keep the matching port name for later
			}
		}

		String soapAction = "";

		// This loop does not stop on a match, so when several bindings share the port name, the
		// last one's soapAction wins.
		for (int i = 0; i < bindingCount; i++) {
			StringBuilder path = new StringBuilder();
			if (i == 0) {
				path.append("/definitions/binding");
			} else {
				path.append("/definitions/binding[")
					.append(i + 1)
					.append("]");
			}

			doc.select(path.toString());

			String name = findFirstValue(doc, "name");

			if (portName.equals(name)) {
				// Selects the nested operation element, which carries the soapAction attribute.
				path.append("/operation/operation");
				doc.select(path.toString());

				soapAction = findFirstValue(doc, "soapAction");
			}
		}

		return soapAction;
	}

	/**
	 * Creates a pair of timestamp strings representing the current UTC time and a time five
	 * minutes from now, suitable for use in a WS-Security Timestamp element.
	 *
	 * @return An array of two timestamp strings: [0] current UTC time, [1] UTC time five minutes from now
	 */
	private static String[] createTimestamps() {
		String[] timestamps = new String[2];
		
		DateTimeHelper now = DateTimeHelper.now();
		// [0] must be formatted before addMinutes, because the same helper is moved forward in
		// place. The pattern has no zone suffix; the envelope appends "Z".
		timestamps[0] = now.format("yyyy-MM-dd'T'HH:mm:ss.fff", true);

		now.addMinutes(5);
		timestamps[1] = now.format("yyyy-MM-dd'T'HH:mm:ss.fff", true);

		return timestamps;
	}

	/**
	 * Constructs the WS-Trust SOAP envelope for a security token request. Selects the appropriate
	 * XML template based on the WS-Trust action URI,
	 * embedding the user credentials and issuer information.
	 *
	 * @param source The source settings containing the WS-Trust action, issuer, and STS URL
	 * @param target The target settings containing the user and password credentials
	 * @return The complete WS-Trust SOAP envelope as an XML string, or null for an unknown action
	 */
	private static String buildRequestEnvelope(RequestSettings source, RequestSettings target) throws RequestException {
		String contents;

		String action	= source.getSetting("wstrust_action");
		String issuer	= source.getSetting("wstrust_issuer");
		String stsUrl	= source.getSetting("wstrust_stsurl");

		// Credentials are XML-escaped so that characters such as '&' or '<' cannot break the
		// envelope.
		String user			= ConfigUtils.xmlEscape(target.getSetting("user"));
		String password		= ConfigUtils.xmlEscape(target.getSetting("password"));

		if (ConfigUtils.isEqual(action, "http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue")) {
			// Positional arguments: %1$s user, %2$s password, %3$s issuer (AppliesTo address),
			// %4$s STS URL (To header).
			contents = String.format(
				"<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
				"xmlns:a=\"http://www.w3.org/2005/08/addressing\" " +
				"xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
				"  <s:Header>" +
				"    <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>" +
				"    <a:ReplyTo>" +
				"      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>" +
				"    </a:ReplyTo>" +
				"    <a:To s:mustUnderstand=\"1\">%4$s</a:To>" +
				"    <o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
				"      <o:UsernameToken>" +
				"        <o:Username>%1$s</o:Username>" +
				"        <o:Password>%2$s</o:Password>" +
				"      </o:UsernameToken>" +
				"    </o:Security>" +
				"  </s:Header>" +
				"  <s:Body>" +
				"    <t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">" +
				"      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">" +
				"        <a:EndpointReference>" +
				"          <a:Address>%3$s</a:Address>" +
				"        </a:EndpointReference>" +
				"      </wsp:AppliesTo>" +
				"      <t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>" +
				"      <t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>" +
				"      <t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType>" +
				"    </t:RequestSecurityToken>" +
				"  </s:Body>" +
				"</s:Envelope>",
				user, password, issuer, stsUrl);
			
		} else if (ConfigUtils.isEqual(action, "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue")) {
			// Always empty here, so %8$s adds nothing after RequestType.
			String additionalContext = "";
			        
			String[] tsp = createTimestamps();
			
			// MessageID gets a fresh random UUID on every call. Created and Expires are five
			// minutes apart.
			contents = String.format(
			    "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"\n" +
			    "    xmlns:a=\"http://www.w3.org/2005/08/addressing\"\n" +
			    "    xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">\n" +
			    "  <s:Header>\n" +
			    "    <a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action>\n" +
			    "    <a:MessageID>urn:uuid:%5$s</a:MessageID>\n" +
			    "    <a:ReplyTo>\n" +
			    "      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>\n" +
			    "    </a:ReplyTo>\n" +
			    "    <a:To s:mustUnderstand=\"1\">%7$s</a:To>\n" +
			    "    <o:Security s:mustUnderstand=\"1\"\n" +
			    "        xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n" +
			    "      <u:Timestamp u:Id=\"_0\">\n" +
			    "        <u:Created>%1$sZ</u:Created>\n" +
			    "        <u:Expires>%2$sZ</u:Expires>\n" +
			    "      </u:Timestamp>\n" +
			    "      <o:UsernameToken u:Id=\"uuid-14bed392-2320-44ae-859d-fa4ec83df57a-1\">\n" +
			    "        <o:Username>%3$s</o:Username>\n" +
			    "        <o:Password\n" +
			    "            Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">%4$s</o:Password>\n" +
			    "      </o:UsernameToken>\n" +
			    "    </o:Security>\n" +
			    "  </s:Header>\n" +
			    "  <s:Body>\n" +
			    "    <t:RequestSecurityToken xmlns:t=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">\n" +
			    "      <t:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</t:RequestType>%8$s\n" +
			    "      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">\n" +
			    "        <a:EndpointReference>\n" +
			    "          <a:Address>%6$s</a:Address>\n" +
			    "        </a:EndpointReference>\n" +
			    "      </wsp:AppliesTo>\n" +
			    "    </t:RequestSecurityToken>\n" +
			    "  </s:Body>\n" +
			    "</s:Envelope>",
			    // 1st timestamp created
			    // 2nd timestamp expires
			    // 3rd user
			    // 4th password
			    // 5th uuid
			    // 6th issuer (audience uri)
			    // 7th sts url
			    // 8th additional context
			    tsp[0], tsp[1], user, password, UUID.randomUUID().toString(), issuer, stsUrl, additionalContext);
		} else {
			contents = null;
		}

		return contents;
	}

	/**
	 * Strips the XML namespace prefix from a qualified element name, returning only the local name.
	 *
	 * @param name The qualified element name (e.g. "soap:body")
	 * @return The local name without the namespace prefix (e.g. "body"), or the original name if no prefix exists
	 */
	private static String stripNamespacePrefix(String name) {
		// Only the first colon splits the name, so "a:b:c" becomes "b:c".
		int pos = name.indexOf(':');
		if (pos > -1) {
			return name.substring(pos + 1);
		} else {
			return name;
		}
	}

	/**
	 * Scans the current XML document for the first node matching the given name and returns its value.
	 *
	 * @param doc The XML document to search
	 * @param name The local element or attribute name to find
	 * @return The value of the first matching node, or an empty string if not found
	 */
	private static String findFirstValue(XmlDocument doc, String name) {
		// Names are compared exactly, with no prefix stripping; an empty string means no node
		// matched.
		int max = doc.getNodeCount();
		String retVal = "";

		for (int i = 0; i < max; i++) {
			if (ConfigUtils.isEqual(doc.getNodeName(i), name)) {
				retVal = doc.getNodeValue(i);
				break;
			}
		}

		return retVal;
	}

	/**
	 * Executes an HTTP request with retry logic, using the retry delay reported by a failed
	 * request when one is present.
	 *
	 * @param method The HTTP method to use
	 * @param entity The entity describing the request
	 * @param options The data source providing retry configuration
	 * @return The HTTP response body as a string
	 * @throws RequestException If all retry attempts fail
	 */
	private static String sendWithRetry(String method, HttpRequestEntity entity, DataSource options) throws RequestException {
		HttpClient client = null;
		String response = null;
		Exception e = null;

		// The delay starts from the policy value. A positive retry-after from a failed attempt
		// replaces it and stays in effect for the remaining attempts.
		int delay = RetryPolicy.getDelay(options);
		int retries = RetryPolicy.getMaxRetries(options);
		int attempt = 0;

		for (;;) {
			// A new client is created for every attempt.
			client = new HttpClient();
			attempt++;
			try {
				response = client.execute(entity, method);
				break;
			} catch (Exception ex) {
				// The attempt count is incremented before executing, so with retries = 2 there are
				// up to three tries, and the third failure is thrown.
				if (attempt > retries) {
					e = ex;
					break;
				} else {
					RequestException requestException = ErrorFactory.fromException(ex);
					if (requestException != null) {
						int nextDelay = ErrorFactory.getRetryAfter(requestException);
						if (nextDelay > 0) {
							delay = nextDelay;
						}

						if (options.getLogger() != null) {
							options.getLogger().log(1,
								LogCategory.RETRY,
								MessageFormatter.format("Retrying the request attempt number [{0}] after finding error: {1}", attempt, ConfigUtils.getMessage(requestException)));
						}

						try {
							Thread.sleep(delay);
						} catch (InterruptedException x) {
							// An interrupted sleep is only logged; the loop retries without
							// finishing the wait.
							ConnectionScope.logError(x);
						}
					} else {
						// Errors that do not map to a RequestException are not retried. The
						// partial response is read, but the error below still throws, so it is
						// never returned.
						response = client.getPartialResponse();
						e = ex;
						break;
					}
				} 
			}
		} 

		if (e != null) {
			if (e instanceof RequestException) {
				// RequestExceptions are unwrapped and rewrapped; any other exception is wrapped by
				// ErrorFactory.create.
				throw ErrorFactory.wrap(ErrorFactory.unwrap(((RequestException)e)));
			} else {
				throw ErrorFactory.create(e);
			}
		}

		return response;
	}

	/**
	 * Checks whether the given SOAP response body contains a SOAP fault, and if so, builds
	 * a descriptive RequestException from the fault reason and optional detail message.
	 *
	 * @param response The raw SOAP response XML string
	 * @return A RequestException representing the SOAP fault, or null if no fault is present
	 */
	private static RequestException parseFault(String response) {
		XmlDocument doc = new XmlDocument();

		doc.setOption("ResolveXPathOnSet=true");
		doc.parse(response);

		String reason	= null;
		String checkFor = "";

		if (!doc.exists("/Envelope/Body/Fault")) {
			return null;
		}

		// The reason comes from Reason/Text, falls back to Code/Subcode/Value, and finally to
		// "CoreException".
		checkFor = "/Envelope/Body/Fault/Reason/Text";
		if (doc.exists(checkFor)) {
			doc.select(checkFor);
			reason = doc.getText();
		}

		checkFor = "/Envelope/Body/Fault/Code/Subcode/Value";
		if (ConfigUtils.isBlank(reason) && doc.exists(checkFor)) {
			doc.select(checkFor);
			reason = doc.getText();
		}

		if (ConfigUtils.isBlank(reason)) {
			reason = "CoreException";
		}

		String message = null;
		checkFor = "/Envelope/Body/Fault/Detail/error/internalerror/text";
		if (doc.exists(checkFor)) {
			doc.select(checkFor);
			message = doc.getText();
		}

		// The message is "[reason]" alone, or "[reason] detail" when internalerror text is
		// present.
		if (ConfigUtils.isBlank(message)) {
			return ErrorFactory.create(new ErrorMessageBuilder.Builder()
				.withPattern("[{0}]", new Object[] { reason })
				.build());

		} else {
			return ErrorFactory.create(new ErrorMessageBuilder.Builder()
				.withPattern("[{0}] {1}", reason, message)
				.build());
		}
	}

}
