package ObroVia;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * The OAuth access token of a connection, the bearer token of every Graph call. It is the
 * connection's OAuthAccessToken, or one the sign-in service issues by AuthScheme: client
 * credentials with a secret or a certificate-signed assertion for a service principal, the
 * machine's managed identity, or for a user (AzureAD) the refresh token and, with
 * InitiateOAuth=GETANDREFRESH, the authorization-code flow (the code OAuthVerifier, or one the
 * browser sign-in receives), a user's tokens kept in the file OAuthSettingsLocation. The token and
 * its lifetime are kept in the connection's properties.
 */
public class OAuthToken {

  private static final ObjectMapper JSON = new ObjectMapper();
  /** The properties that hold the tokens, as the settings file keeps them. */
  private static final String[] KEPT = {"OAuthAccessToken", "OAuthRefreshToken", "OAuthExpiresIn", "OAuthTokenTimestamp"};

  /**
   * Makes sure the connection holds a current access token: obtains one when it has none, when it
   * expired, or when it is the one the service refused (rejected, null otherwise). Returns whether
   * the connection holds a token other than the rejected one.
   */
  public static boolean apply(ConnectionConfig connection, String rejected) throws RequestException {
    synchronized (connection) {
      String scheme = ConfigUtils.valueOrDefault(connection.getProperty("authscheme"), "AzureAD");
      boolean user = scheme.equalsIgnoreCase("AzureAD");
      String initiate = ConfigUtils.valueOrDefault(connection.getProperty("initiateoauth"), "OFF");
      if (user && initiate.equalsIgnoreCase("OFF")) {
        return false;
      }
      // The sign-in options: the scope, and MsAppActsAsUserId recorded, as buildConnection does.
      RequestData data = new RequestData(connection);
      data.setAttribute("signin", "true");
      GraphConnector connector = new GraphConnector();
      RequestOptions options = connector.buildConnection(data);
      boolean getAndRefresh = user && initiate.equalsIgnoreCase("GETANDREFRESH");
      Path file = user ? settingsFile(connection) : null;
      if (file != null && ConfigUtils.isEmpty(connection.getProperty("oauthaccesstoken")) && Files.exists(file)) {
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
          saved.load(reader);
        } catch (IOException e) {
          throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The OAuth settings file {0} could not be read: {1}", new Object[]{file, e.getMessage()}).build());
        }
        for (String key : KEPT) {
          if (saved.getProperty(key) != null) {
            connection.getProperties().put(key.toLowerCase(), saved.getProperty(key));
          }
        }
      }
      String token = connection.getProperty("oauthaccesstoken");
      if (!ConfigUtils.isEmpty(token) && !token.equals(rejected) && !expired(connection)) {
        return true;
      }
      String refresh = connection.getProperty("oauthrefreshtoken");
      JsonNode reply;
      if (scheme.equalsIgnoreCase("AzureMSI")) {
        reply = managedIdentity(options, connector.getServiceName());
      } else if (!user) {
        reply = request(options, "grant_type=client_credentials");
      } else if (!ConfigUtils.isEmpty(refresh)) {
        reply = refresh(options, refresh);
      } else if (getAndRefresh) {
        String verifier = options.get("oauthverifier");
        reply = exchange(options, ConfigUtils.isEmpty(verifier) ? signIn(options) : verifier);
      } else {
        return false;
      }
      Map<String, Object> properties = connection.getProperties();
      properties.put("oauthaccesstoken", reply.path("access_token").asText());
      if (reply.hasNonNull("refresh_token")) {
        properties.put("oauthrefreshtoken", reply.path("refresh_token").asText());
      }
      properties.put("oauthexpiresin", reply.path("expires_in").asText());
      properties.put("oauthtokentimestamp", String.valueOf(System.currentTimeMillis()));
      if (file != null) {
        save(connection, file);
      }
      return true;
    }
  }

  /**
   * After the service refused the bearer token of a request: renews the connection's token where
   * it can and puts the new one in the request. Returns whether the request may be sent again.
   */
  static boolean renew(HttpRequest request) throws RequestException {
    String header = request.headers.get("Authorization");
    ConnectionConfig connection = (ConnectionConfig) request.settings;
    if (header == null || !header.startsWith("Bearer ") || !apply(connection, header.substring(7))) {
      return false;
    }
    String token = connection.getProperty("oauthaccesstoken");
    request.setAuthorization("Bearer " + token);
    if (request.options != null) {
      request.options.set("oauthaccesstoken", token);
    }
    return true;
  }

  /**
   * The URL a user opens to sign in, from the options: client id, callback URL, scope, prompt and
   * state.
   */
  static String authorizationUrl(RequestOptions options) {
    return AzureEndpoints.getAuthorizationUrl(environment(options), tenant(options), 1) + "?client_id="
        + encode(options.get("oauthclientid")) + "&response_type=code&response_mode=query&redirect_uri="
        + encode(options.get("callbackurl")) + "&scope=" + encode(options.get("scope")) + "&prompt="
        + encode(ConfigUtils.valueOrDefault(options.get("prompt"), "select_account"))
        + (ConfigUtils.isEmpty(options.get("state")) ? "" : "&state=" + encode(options.get("state")));
  }

  /**
   * Exchanges an authorization code, received on the options' callback URL, for tokens.
   */
  static JsonNode exchange(RequestOptions options, String code) throws RequestException {
    return request(options, "grant_type=authorization_code&code=" + encode(code) + "&redirect_uri="
        + encode(options.get("callbackurl")));
  }

  /**
   * Renews the tokens with a refresh token.
   */
  static JsonNode refresh(RequestOptions options, String refreshToken) throws RequestException {
    return request(options, "grant_type=refresh_token&refresh_token=" + encode(refreshToken));
  }

  /**
   * Signs the user in: opens the authorization URL in a browser, or prints it where there is none,
   * and returns the code the sign-in service sends to the callback URL, which a loopback listener
   * receives.
   */
  static String signIn(RequestOptions options) throws RequestException {
    String callback = options.get("callbackurl");
    if (ConfigUtils.isEmpty(callback)) {
      throw ErrorFactory.create(new ErrorMessageBuilder.Builder().withMessage("The CallbackURL property is required to sign in.").build());
    }
    URI uri = URI.create(callback);
    CompletableFuture<Map<String, String>> answer = new CompletableFuture<>();
    HttpServer server;
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort() < 0 ? 80 : uri.getPort()), 0);
    } catch (IOException e) {
      throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("No listener could be started on the callback URL {0}: {1}", new Object[]{callback, e.getMessage()}).build());
    }
    server.createContext(ConfigUtils.valueOrDefault(uri.getPath(), "/"), exchange -> {
      Map<String, String> query = new TreeMap<>();
      for (String pair : ConfigUtils.valueOrDefault(exchange.getRequestURI().getRawQuery(), "").split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
      }
      byte[] page = (query.containsKey("code") ? "Signed in. This window can be closed." : "The sign-in failed.").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
      answer.complete(query);
    });
    server.start();
    try {
      String url = authorizationUrl(options);
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI.create(url));
      } else {
        System.out.println("Open this URL in a browser to sign in: " + url);
      }
      Map<String, String> query = answer.get(5, TimeUnit.MINUTES);
      if (!query.containsKey("code")) {
        throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The sign-in failed: {0}: {1}", new Object[]{query.get("error"), query.get("error_description")}).build());
      }
      return query.get("code");
    } catch (RequestException e) {
      throw e;
    } catch (Exception e) {
      throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The sign-in did not complete: {0}", new Object[]{e}).build());
    } finally {
      server.stop(0);
    }
  }

  /**
   * Posts a grant to the token endpoint, with the client id, the scope and the client's proof (the
   * secret, or the signed assertion of AzureServicePrincipalCert), and returns the answer.
   */
  static JsonNode request(RequestOptions options, String grant) throws RequestException {
    String url = AzureEndpoints.getTokenUrl(environment(options), tenant(options), 1);
    String form = grant + "&client_id=" + encode(options.get("oauthclientid")) + "&scope=" + encode(options.get("scope"));
    if (ConfigUtils.equalsIgnoreCase(options.get("authscheme"), "AzureServicePrincipalCert")) {
      form += "&client_assertion_type=" + encode("urn:ietf:params:oauth:client-assertion-type:jwt-bearer")
          + "&client_assertion=" + assertion(options, url);
    } else if (!ConfigUtils.isEmpty(options.get("oauthclientsecret"))) {
      form += "&client_secret=" + encode(options.get("oauthclientsecret"));
    }
    HttpRequest request = new HttpRequest(options, null);
    request.setUrl(url);
    request.setAccept("application/json");
    request.setContentType("application/x-www-form-urlencoded");
    HttpRequestEntity entity = new HttpRequestEntity(request);
    entity.setBody(form);
    return read(new HttpClient().send(entity, "POST"));
  }

  /**
   * A token of the machine's managed identity for the resource (OAuthClientId names a
   * user-assigned identity).
   */
  private static JsonNode managedIdentity(RequestOptions options, String resource) throws RequestException {
    HttpRequest request = new HttpRequest(options, null);
    request.setUrl(AzureEndpoints.getManagedIdentityUrl() + "?api-version=2018-02-01&resource=" + encode(resource)
        + (ConfigUtils.isEmpty(options.get("oauthclientid")) ? "" : "&client_id=" + encode(options.get("oauthclientid"))));
    request.addHeader("Metadata", "true");
    return read(new HttpClient().send(new HttpRequestEntity(request), "GET"));
  }

  /**
   * A client assertion for the token endpoint (audience): a JWT signed (RS256) with the private
   * key of the certificate that OAuthJWTCert holds, a PKCS12 file (PFXFILE) or its Base64 text
   * (PFXBLOB), a Java key store likewise (JKSFILE, JKSBLOB), or a PEM text of the PKCS#8 private
   * key and its certificate, as a file (PEMKEY_FILE) or given inline (PEMKEY_BLOB), chosen by
   * OAuthJWTCertSubject ('*' for the first).
   */
  private static String assertion(RequestOptions options, String audience) throws RequestException {
    String type = ConfigUtils.valueOrDefault(options.get("oauthjwtcerttype"), "USER").toUpperCase();
    String cert = ConfigUtils.valueOrDefault(options.get("oauthjwtcert"), "");
    char[] password = ConfigUtils.valueOrDefault(options.get("oauthjwtcertpassword"), "").toCharArray();
    String subject = ConfigUtils.valueOrDefault(options.get("oauthjwtcertsubject"), "*").toLowerCase();
    if (!type.matches("PFXFILE|PFXBLOB|JKSFILE|JKSBLOB|PEMKEY_FILE|PEMKEY_BLOB")) {
      throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The OAuthJWTCertType {0} is not supported: use PFXFILE, PFXBLOB, JKSFILE, JKSBLOB, PEMKEY_FILE or PEMKEY_BLOB.", new Object[]{type}).build());
    }
    boolean pem = type.startsWith("PEMKEY");
    try (InputStream in = type.endsWith("FILE") ? new FileInputStream(cert) : new ByteArrayInputStream(pem ? cert.getBytes(StandardCharsets.UTF_8) : Base64.getMimeDecoder().decode(cert))) {
      KeyStore store = KeyStore.getInstance(type.startsWith("JKS") ? "JKS" : "PKCS12");
      if (pem) {
        // The key and its certificate become the one key entry of an empty store.
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        store.load(null, null);
        store.setKeyEntry("pem", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemBlock(text, "PRIVATE KEY"))), password,
            new Certificate[] {CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pemBlock(text, "CERTIFICATE")))});
      } else {
        store.load(in, password);
      }
      for (String alias : Collections.list(store.aliases())) {
        X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
        if (!store.isKeyEntry(alias) || certificate == null
            || !(subject.equals("*") || certificate.getSubjectX500Principal().getName().toLowerCase().contains(subject))) {
          continue;
        }
        String id = options.get("oauthclientid");
        long now = System.currentTimeMillis() / 1000;
        String header = JSON.createObjectNode().put("alg", "RS256").put("typ", "JWT")
            .put("x5t", base64(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()))).toString();
        String claims = JSON.createObjectNode().put("aud", audience).put("iss", id).put("sub", id)
            .put("jti", UUID.randomUUID().toString()).put("nbf", now).put("exp", now + 600).toString();
        String content = base64(header.getBytes(StandardCharsets.UTF_8)) + "." + base64(claims.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) store.getKey(alias, password));
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + base64(signature.sign());
      }
    } catch (Exception e) {
      throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The certificate of OAuthJWTCert could not be read: {0}", new Object[]{e.getMessage()}).build());
    }
    throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("No certificate with a private key matches the OAuthJWTCertSubject {0}.", new Object[]{subject}).build());
  }

  /**
   * The bytes of the PEM block of that name ("PRIVATE KEY", "CERTIFICATE") in the text.
   */
  private static byte[] pemBlock(String text, String name) {
    String begin = "-----BEGIN " + name + "-----";
    int start = text.indexOf(begin) + begin.length();
    return Base64.getMimeDecoder().decode(text.substring(start, text.indexOf("-----END " + name + "-----", start)));
  }

  /**
   * Whether OAuthExpiresIn and OAuthTokenTimestamp say the token expired.
   */
  private static boolean expired(ConnectionConfig connection) {
    try {
      long expiresIn = Long.parseLong(connection.getProperty("oauthexpiresin"));
      return expiresIn > 0 && System.currentTimeMillis() >= Long.parseLong(connection.getProperty("oauthtokentimestamp")) + expiresIn * 1000;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * The OAuthSettingsLocation file; %APPDATA% stands for the user's application data folder, or
   * the home folder where there is none.
   */
  private static Path settingsFile(ConnectionConfig connection) {
    String location = connection.getProperty("oauthsettingslocation");
    if (ConfigUtils.isEmpty(location)) {
      return null;
    }
    String appData = ConfigUtils.valueOrDefault(System.getenv("APPDATA"), System.getProperty("user.home"));
    return Path.of(location.replace("%APPDATA%", appData).replace('\\', File.separatorChar));
  }

  private static void save(ConnectionConfig connection, Path file) throws RequestException {
    Properties saved = new Properties();
    for (String key : KEPT) {
      if (connection.getProperty(key) != null) {
        saved.setProperty(key, connection.getProperty(key));
      }
    }
    try {
      if (file.getParent() != null) {
        Files.createDirectories(file.getParent());
      }
      try (Writer writer = Files.newBufferedWriter(file)) {
        saved.store(writer, "OAuth tokens");
      }
    } catch (IOException e) {
      throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The OAuth settings file {0} could not be written: {1}", new Object[]{file, e.getMessage()}).build());
    }
  }

  private static JsonNode read(String text) throws RequestException {
    try {
      return JSON.readTree(text);
    } catch (IOException e) {
      throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The sign-in service's answer could not be read: {0}", new Object[]{e.getMessage()}).build());
    }
  }

  private static String environment(RequestOptions options) {
    return ConfigUtils.valueOrDefault(options.get("azureenvironment"), "GLOBAL");
  }

  private static String tenant(RequestOptions options) {
    return ConfigUtils.valueOrDefault(options.get("azuretenant"), "common");
  }

  private static String encode(String s) {
    return s == null ? "" : ConfigUtils.urlEncode(s);
  }

  private static String base64(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
