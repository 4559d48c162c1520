/*
 * Shared helpers for HTTP operations: schema markup for the accepted inputs and produced outputs,
 * checks on enumerated input values, redirect and charset handling, publishing of response cookies
 * and headers as outputs, and setup of an HttpRequest. copySettings, handleNoThrowRedirects and
 * createConnection all read or change a Settings object, and createConnection builds the request
 * from that object, so any change meant to reach the request has to be made before it is called.
 * setCookieOutputs and setHeaderOutputs write values under the cookie: and header: names that
 * responseOutputs declares.
 */
package ObroVia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class HttpRequestHelper
{
    /**
     * Schema fragment for response outputs, appended at the end of schema; cookie:* and header:*
     * match the names written by setCookieOutputs and setHeaderOutputs.
     */
    public static String responseOutputs = "<output name=statuscode     desc='The HTTP status code returned from the request.' />" +
                                           "<output name=content        desc='The content of the HTTP response.' />" +
                                           "<output name=cookie:*       desc='The cookies returned with the response.' />" +
                                           "<output name=allcookies     desc='All of the cookies from the response, returned as a single string.' />" +
                                           "<output name=header:*       desc='The headers returned with the response.' />";

    /**
     * Kept as separate fragments from schema, which does not include the auth, OAuth or parameter
     * inputs.
     */
    public static String authInputs = "<input name=user            desc='The username to authenticate with if the authscheme parameter is set to something other than None.' />" +
                                      "<input name=password        desc='The password to authenticate with if the authscheme parameter is set to something other than None.' />" +
                                      "<input name=authscheme      desc='The authorization mechanism to use. Only relevant if user and password are provided. Valid values are BASIC, DIGEST, and NTLM. Default is BASIC.' />";

    /**
     * validateInputs checks the 'version' input declared here against Disabled, 1.0 and 2.0.
     */
    public static String oauthInputs = "<input name='version' desc='The OAuth version. Use OAuth to authorize the request. Default is Disabled. Valid values are Disabled,1.0,and 2.0. Default is Disabled' />" +
                                       "<input name='token' desc='The request token for OAuth.'/>" +
                                       "<input name='token_secret' desc='The request token secret. OAuth 1.0 only.'/>" + 
                                       "<input name='sign_method' desc='The signature method used to calculate the signature for OAuth 1.0. Valid values are MAC-SHA1 and PLAINTEXT. Default is HMAC-SHA1' />" +
                                       "<input name='client_id' desc='The client Id. OAuth 1.0 only.'/>" +
                                       "<input name='client_secret' desc='The client secret. OAuth 1.0 only.'/>";

    public static String paramInputs = "<input name=paramname#  desc='The name for each parameter to pass with the request.'/>" + 
                                       "<input name=paramvalue# desc='The value for each parameter to pass with the request.'/>";

    /**
     * Built once at class load by concatenating the namespace fragments from SchemaFragments, the
     * connection, proxy, firewall, SSL and logging inputs, and responseOutputs. The valid-value
     * lists in these descriptions are the ones validateInputs enforces, except that
     * followredirects there also accepts NOTHROW.
     */
    public static String schema = SchemaFragments.namespaceFor("http") +
                                    SchemaFragments.childNamespaceFor("http", "header") +
                                    SchemaFragments.childNamespaceFor("http", "cookie") +
                                    "<ns prefix='ssl' name='http://www.vendor.example/ns?ssl/' />" + 
                                    "<input name='timeout'           desc='The timeout, in seconds, for the operation to complete. Zero (0) means no timeout. Default is 60' />" + 
                                    "<input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request. Source is proxy_server' />" + 
                                    "<input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java. Source is proxy_auto. Valid values are TRUE and FALSE. Default is FALSE' />" + 
                                    "<input name='proxy_port'        desc='The port number of the proxy server. Source is proxy_port' />" +
                                    "<input name='proxy_user'        desc='The user Id used to authenticate with the proxy server. Source is proxy_user' />" +
                                    "<input name='proxy_password'    desc='The password used to authenticate with the proxy server. Source is proxy_password' />" + 
                                    "<input name='proxy_authscheme'  desc='The authentication scheme of the proxy server. Valid values are BASIC,DIGEST,NONE,NTLM, and NEGOTIATE. Default is BASIC' />" + 
                                    "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" + 
                                    "<input name='proxy_ssltype'     desc='The SSL type of the proxy server. Valid value are AUTO, ALWAYS, NEVER, and TUNNEL. Default is AUTO' />" +
                                    "<input name='firewall_server'   desc='The IP address or host name of the firewall. Source is firewall_host' />" +
                                    "<input name='firewall_port'     desc='The port number of the firewall. Source is firewall_port' />" + 
                                    "<input name='firewall_user'     desc='The user Id used to authenticate with the firewall. Source is firewall_user' />" +
                                    "<input name='firewall_password' desc='The password used to authenticate with the firewall. Source is firewall_password' />" +
                                    "<input name='firewall_type'     desc='The type of the firewall. Source is firewall_type. Valid values are NONE,TUNNEL,SOCKS4,and SOCKS5. Default is NONE' />" +
                                    "<input name='kerberoskdc'       desc='The KDC setting of Kerberos, available when authscheme is Negotiate. '/>" +
                                    "<input name='kerberosrealm'     desc='The Realm setting of Kerberos, available when authscheme is Negotiate. '/>" +
                                    "<input name=internalconfig#     desc='Sets an internal configuration setting.'/>" +
                                    "<input name='charset'           desc='The charset of the exchanged/transferred data. Default is UTF-8' />" +
                                    "<input name=httpversion      desc='Version of the HTTP protocol to use. Valid values are 1.0 and 1.1. Default is 1.1' />" +
                                    "<input name=cookie:*         desc='Any cookies to add to the request.' />" +
                                    "<input name=followredirects  desc='Whether or not to follow HTTP redirects. Valid values are TRUE and FALSE. Default is TRUE.' />" +
                                    "<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 thumbprint. If not specified any valid certificate will be accepted. Default is TRUSTED' />" +
                                    "<input name='sslclientcert'     desc='The name of the certificate store for the client certificate.' />" + 
                                    "<input name='sslclientcerttype' desc='The store type of the client certificate. Valid values are USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_BLOB,P7BFILE,P7BBLOB,SSHPUBLIC_KEY_FILE,PPKFILE,PPKBLOB,XMLFILE,and XMLBLOB' />" +
                                    "<input name='sslclientcertpassword' desc='The password of the client certificate.' />" + 
                                    "<input name='sslclientcertsubject' desc='The subject of the client certificate. Using an asterisk will find the first certificate in the store.' />" +
                                    "<input name='logfile'           desc='The file where exchanged/transferred data is logged.'/>" +
                                    "<input name='verbosity'         desc='The detail level to use when logging the exchanged/transferred data to the file specified by the logfile input.'/>" +
                                    "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />" +
                                    "<output name=ssl:subject         desc='The subject of the SSL certificate.' />" +
                                    responseOutputs;

    /**
     * Only url is mandatory; every other check runs only when that input has a value, compares
     * case-insensitively, and throws InvalidInputException at the first failing input, so the
     * check order decides which message is reported.
     */
    public static void validateInputs(RequestData requestData) throws RequestException
    {
        if(ConfigUtils.isNullOrEmpty(requestData.getInput("url")))
        {
            throw new InvalidInputException("URL is requireed");
        }

        // For example "tunnel" passes because case is ignored, while "SSL" fails and aborts
        // validation here.
        if(!ConfigUtils.isNullOrEmpty(requestData.getInput("proxy_ssltype")) && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_ssltype"), "AUTO") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_ssltype"), "ALWAYS")
            && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_ssltype"), "NEVER") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_ssltype"), "TUNNEL"))
        {
            throw new InvalidInputException("ProxySSLType should be set to one of these values: AUTO, ALWAYS, NEVER, TUNNEL");
        }

        if(!ConfigUtils.isNullOrEmpty(requestData.getInput("proxy_authscheme")) && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_authscheme"), "BASIC") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_authscheme"), "DIGEST")
                && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_authscheme"), "NONE") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_authscheme"), "NTLM") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_authscheme"), "NEGOTIATE"))
        {
            throw new InvalidInputException("ProxAuthScheme should be set to one of these values: BASIC, DIGEST, NONE, NTLM, NEGOTIATE");
        }

        if(!ConfigUtils.isNullOrEmpty(requestData.getInput("proxy_auto")) && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_auto"), "TRUE") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("proxy_auto"), "FALSE"))
        {
            throw new InvalidInputException("ProxyAuto should be set to one of these values: TRUE,FALSE");
        }

        if(!ConfigUtils.isNullOrEmpty(requestData.getInput("firewall_type")) && !ConfigUtils.equalsIgnoreCase(requestData.getInput("firewall_type"), "NONE") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("firewall_type"), "TUNNEL")
            && !ConfigUtils.equalsIgnoreCase(requestData.getInput("firewall_type"), "SOCKS4") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("firewall_type"), "SOCKS5"))
        {
            throw new InvalidInputException("FirewallType should be set to one of these values: NONE, TUNNEL, SOCKS4, SOCKS5");
        }

        if(!ConfigUtils.isNullOrEmpty(requestData.getInput("httpversion")) && !ConfigUtils.equalsIgnoreCase(requestData.getInput("httpversion"), "1.0") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("httpversion"), "1.1"))
        {
            throw new InvalidInputException("HttpVersion should be set to one of these values: 1.0, 1.1");
        }

        // NOTHROW is allowed here even though the schema lists only TRUE and FALSE;
        // handleNoThrowRedirects later turns it into false.
        if(!ConfigUtils.isNullOrEmpty(requestData.getInput("followredirects")) && !ConfigUtils.equalsIgnoreCase(requestData.getInput("followredirects"), "TRUE") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("followredirects"), "FALSE")
            && !ConfigUtils.equalsIgnoreCase(requestData.getInput("followredirects"), "NOTHROW"))
        {
            throw new InvalidInputException("FollowRedirects should be set to one of these values: TRUE,FALSE,NOTHROW");
        }

        {
            // The block keeps this local to the certificate-type check; certStoreTypeOf returning
            // -1 is treated as an unrecognised store type.
            String sslClientCertType = requestData.getInput("sslclientcerttype");
            if (!ConfigUtils.isNullOrEmpty(sslClientCertType) && ConfigUtils.certStoreTypeOf(sslClientCertType) == -1) {
                throw new InvalidInputException("Invalid SSLClientCertType value, refer to the documentation for a list of supported values");
            }
        }

        // This is the OAuth 'version' input from oauthInputs, a separate input from httpversion
        // checked above.
        if(!ConfigUtils.isNullOrEmpty(requestData.getInput("version")) && !ConfigUtils.equalsIgnoreCase(requestData.getInput("version"), "Disabled") && !ConfigUtils.equalsIgnoreCase(requestData.getInput("version"), "1.0")
            && !ConfigUtils.equalsIgnoreCase(requestData.getInput("version"), "2.0"))
        {
            throw new InvalidInputException("HttpVersion should be set to one of these values: Disabled,1.0, 2.0");
        }
    }

    /**
     * True for status codes 300 through 399 inclusive: 302 gives true, while 299 and 400 give
     * false.
     */
    public static boolean isRedirect(HttpRequestEntity httpResult)
    {
        return (httpResult.getStatusCode() >= 300 && httpResult.getStatusCode() < 400);
    }

    /**
     * Changes props in place: a followredirects value of NOTHROW in any case is replaced with
     * "false" and true is returned; any other value is left as is and false is returned.
     */
    public static boolean handleNoThrowRedirects(Settings props) throws RequestException
    {
        boolean noThrowRedirects = false;
        if (ConfigUtils.equalsIgnoreCase(props.get("followredirects"), "nothrow"))
        {
            props.set("followredirects", "false");
            noThrowRedirects = true;
        }

        return noThrowRedirects;
    }

    /**
     * Keeps only ASCII digits, ASCII letters and '@', so "Set-Cookie_1" becomes "SetCookie1"; a
     * null input throws NullPointerException at input.length().
     */
    private static String  stripNonAlphanumeric(String input) throws RequestException {
        String result = "";

        for(int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);

            // 0-9 a-z A-Z @
            if(c == '@' || c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
            {
                result += c;
            }
        }

        return result;
    }

    /**
     * Each cookie value is either a Vector of Strings or a single String. A Vector publishes every
     * element under the stripped name plus '#', a single String under the stripped name alone, and
     * both are appended to allcookies as name=value; using the unstripped name. Hashtable
     * enumeration order is unspecified, so the order inside allcookies is not fixed.
     */
    public static void setCookieOutputs(RequestData requestData, Hashtable cookies) throws RequestException
    {
        String allResponseCookies = "";
        String cookieName;
        Enumeration cookieNames = cookies.keys();

        while(cookieNames.hasMoreElements())
        {
            cookieName = (String)cookieNames.nextElement();

            if(cookies.get(cookieName) instanceof Vector)
            {
                Vector cVector = (Vector)cookies.get(cookieName);

                for(int i = 0; i < cVector.size(); i++)
                {
                    String cookieValue = (String)cVector.get(i);
                    // All elements of the Vector are written under the same '#'-suffixed output
                    // name, one setOutput call per value.
                    requestData.setOutput("cookie:" + stripNonAlphanumeric(cookieName) + '#', cookieValue);
                    allResponseCookies += cookieName + '=' + cookieValue + ';';
                }
            }
            else
            {
                String cookieValue = (String)cookies.get(cookieName);
                requestData.setOutput("cookie:" + stripNonAlphanumeric(cookieName), cookieValue);
                allResponseCookies += cookieName + '=' + cookieValue + ';';
            }
        }
        // Set even when there are no cookies, in which case allcookies is the empty string.
        requestData.setOutput("allcookies", allResponseCookies);
    }

    /**
     * Same Vector-or-String handling as setCookieOutputs, with '#' appended for multi-valued
     * headers, but no combined output is produced.
     */
    public static void setHeaderOutputs(RequestData requestData, Hashtable headers) throws RequestException
    {
        String headerName;
        Enumeration headersNames = headers.keys();
        while(headersNames.hasMoreElements())
        {
            headerName = (String)headersNames.nextElement();

            if(headers.get(headerName) instanceof Vector)
            {
                Vector cVector = (Vector)headers.get(headerName);

                for(int i = 0; i < cVector.size(); i++)
                {
                    String headerValue = (String)cVector.get(i);
                    requestData.setOutput("header:" + stripNonAlphanumeric(headerName) + '#', headerValue);
                }
            }
            else
            {
                String headerValue = (String)headers.get(headerName);
                requestData.setOutput("header:" + stripNonAlphanumeric(headerName), headerValue);
            }
        }
    }

    /**
     * Falls back to "utf-8" when the content type is null or empty, names no charset, or names an
     * empty one. Neither spaces nor quotes are trimmed from the result.
     */
    public static String getCharset(String contentType)
    {
        String ret = "utf-8";
        if(!ConfigUtils.isNullOrEmpty(contentType) && contentType.toLowerCase().contains("charset"))
        {
            // The offset 8 skips the 7 letters of "charset" and the character after them; for
            // "text/html; charset=ISO-8859-1; q=1" this gives "ISO-8859-1; q=1", which the ';' cut
            // below reduces to "ISO-8859-1".
            ret = contentType.substring(contentType.toLowerCase().indexOf("charset") + 8);
            if(ret.contains(";"))
            {
                ret = ret.substring(0, ret.indexOf(";"));
            }
            // Covers inputs such as "text/html; charset=;" where nothing lies between '=' and ';'.
            if(ConfigUtils.isNullOrEmpty(ret))
            {
                ret = "utf-8";
            }
        }
        return ret;
    }

    public static String encodeString(String value) throws RequestException
    {
        // String.getBytes() without an argument uses the platform default charset, so the bytes
        // handed to the encoder depend on the JVM's default encoding.
        return ConfigUtils.asString(ByteEncoder.encode(value.getBytes()));
    }

    public static Settings copySettings(RequestData requestData) throws RequestException
    {
        Settings copyProps;
        // The Settings object comes from requestData itself and is then filled with its inputs, so
        // the result can be changed by handleNoThrowRedirects and createConnection before the
        // request is built.
        copyProps = requestData.createSettings();
        ConfigUtils.copyValues(requestData.getInputs(), copyProps, false);
        return copyProps;
    }

    /**
     * This changes settings. The pool key and verbosity are filled in only when they have no value, so
     * values the caller gave are kept.
     */
    public static HttpRequest createConnection(RequestData requestData, Settings settings) throws RequestException
    {
        // The default "HttpOps" is written only when the stored pool key has a length of zero or
        // less.
        if(settings.getLength("connectionpoolkey") <= 0)
        {
            settings.set("connectionpoolkey", "HttpOps");
        }

        if(ConfigUtils.isNullOrEmpty(settings.get("verbosity")))
        {
            // Verbosity is taken from the "Connection" attribute's Verbosity property; when there
            // is no such attribute, verbosity stays unset.
            DataSource connection = (DataSource)requestData.getAttribute("Connection");
            if(connection != null)
            {
                settings.set("verbosity", connection.getProperty("Verbosity"));
            }
        }
        // The defaults above are written into settings first, so the HttpRequest is built with
        // them.
        return new HttpRequest(settings, PropertyParser.parse(requestData));
    }
}
