package cdata.jdbc.msteams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class AuthTest {

  static final String USER = "jdbc:msteams:AuthScheme=AzureAD;OAuthClientId=test-client;";

  /** Reads the columns of Channels, which takes Graph calls with the connection's token. */
  static Connection readColumns(Connection conn) throws SQLException {
    assertTrue(conn.getMetaData().getColumns(null, null, "Channels", null).next());
    return conn;
  }

  static void readColumns(String url) throws Exception {
    StandIn.stub();
    readColumns(DriverManager.getConnection(url)).close();
  }

  /** Opens a sign-in URL; the stand-in signs in at once and redirects to the callback with a code. */
  static String code(String url) throws Exception {
    String location = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.discarding())
        .headers().firstValue("Location").get();
    return URLDecoder.decode(location.replaceAll(".*[?&]code=([^&]*).*", "$1"), StandardCharsets.UTF_8);
  }

  @Test
  void applicationSchemesGetTheirOwnToken() throws Exception {
    String principal = "jdbc:msteams:AuthScheme=AzureServicePrincipal;AzureTenant=example.org;OAuthClientId=test-client;";
    // A schedule table is read as the MsAppActsAsUserId user, which a service principal must name.
    String shifts = "SELECT Id FROM Shifts WHERE TeamId = '" + SelectTest.SALES + "'";
    try (Connection conn = DriverManager.getConnection(principal + "OAuthClientSecret=test-secret;MsAppActsAsUserId=a11ce000-0000-4000-8000-000000000001")) {
      assertTrue(SelectTest.strings(conn, shifts).contains("SHFT_001"));
    }
    try (Connection conn = DriverManager.getConnection(principal + "OAuthClientSecret=test-secret")) {
      assertEquals("The MsAppActsAsUserId property is required when querying the Shifts table.",
          assertThrows(SQLException.class, () -> SelectTest.strings(conn, shifts)).getMessage());
    }
    JsonNode keyStore = new ObjectMapper().readTree(new File("stubs/tenant.json")).path("apps").path(1).path("_testKeyStore");
    Path dir = Files.createTempDirectory("cert-client");
    Path pfx = Files.write(dir.resolve("cert.pfx"), Base64.getMimeDecoder().decode(keyStore.path("pkcs12").asText()));
    String cert = "jdbc:msteams:AuthScheme=AzureServicePrincipalCert;AzureTenant=example.org;OAuthClientId=cert-client;OAuthJWTCertPassword=test-password;"
        + "OAuthJWTCertSubject=cert-client;OAuthJWTCertType=";
    readColumns(cert + "PFXFILE;OAuthJWTCert=" + pfx);
    // The same key and certificate as a Java key store and as PEM text.
    char[] password = "test-password".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new ByteArrayInputStream(Files.readAllBytes(pfx)), password);
    Key key = store.getKey("cert-client", password);
    Certificate certificate = store.getCertificate("cert-client");
    KeyStore jks = KeyStore.getInstance("JKS");
    jks.load(null, null);
    jks.setKeyEntry("cert-client", key, password, new Certificate[] {certificate});
    try (OutputStream out = Files.newOutputStream(dir.resolve("cert.jks"))) {
      jks.store(out, password);
    }
    readColumns(cert + "JKSFILE;OAuthJWTCert=" + dir.resolve("cert.jks"));
    Base64.Encoder mime = Base64.getMimeEncoder();
    Files.writeString(dir.resolve("cert.pem"), "-----BEGIN PRIVATE KEY-----\n" + mime.encodeToString(key.getEncoded()) + "\n-----END PRIVATE KEY-----\n"
        + "-----BEGIN CERTIFICATE-----\n" + mime.encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");
    readColumns(cert + "PEMKEY_FILE;OAuthJWTCert=" + dir.resolve("cert.pem"));
    readColumns("jdbc:msteams:AuthScheme=AzureMSI");
    SQLException e = assertThrows(SQLException.class, () -> readColumns(principal + "OAuthClientSecret=wrong"));
    assertTrue(e.getMessage().contains("AADSTS7000215: Invalid client secret provided."), e.getMessage());
  }

  @Test
  void userTokensComeFromTheSignInAndAreKeptAndRenewed() throws Exception {
    System.setProperty("java.awt.headless", "true");
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Path file = Files.createTempDirectory("oauth").resolve("settings.txt");
    String keep = USER + "InitiateOAuth=GETANDREFRESH;OAuthSettingsLocation=" + file;
    // No tokens yet: the driver prints the sign-in URL; a "browser" opens it and the stand-in
    // redirects it to the callback.
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(printed, true));
    Thread browser = new Thread(() -> {
      try {
        Matcher m;
        while (!(m = Pattern.compile("sign in: (\\S+)").matcher(printed.toString())).find()) {
          Thread.sleep(20);
        }
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
            .send(HttpRequest.newBuilder(URI.create(m.group(1))).build(), BodyHandlers.discarding());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    browser.start();
    try {
      readColumns(keep + ";CallbackURL=http://127.0.0.1:" + port + "/signin");
    } finally {
      System.setOut(out);
    }
    Properties saved = new Properties();
    saved.load(Files.newBufferedReader(file));
    String refresh = saved.getProperty("OAuthRefreshToken");
    // Read back from the file, with no CallbackURL to sign in again.
    readColumns(keep);
    // A refused token (401) and an expired one are renewed with the refresh token.
    String refreshing = USER + "InitiateOAuth=REFRESH;OAuthSettingsLocation=" + file.resolveSibling("refreshed.txt") + ";OAuthRefreshToken=" + refresh;
    readColumns(refreshing + ";OAuthAccessToken=refused");
    String token = StandIn.stub().issueToken();
    try (Connection conn = readColumns(DriverManager.getConnection(refreshing + ";OAuthAccessToken=" + token + ";OAuthExpiresIn=60;OAuthTokenTimestamp=1"))) {
      assertNotEquals(token, conn.unwrap(MSTeamsConnection.class).getConfig().getProperty("oauthaccesstoken"));
    }
  }

  @Test
  void oauthProceduresGiveTheUrlsAndTokens() throws Exception {
    String base = StandIn.stub().baseUrl();
    try (Connection conn = DriverManager.getConnection(USER + "CallbackURL=http://127.0.0.1:1/cb")) {
      String url = ProcedureTest.exec(conn, "EXEC GetOAuthAuthorizationURL State = 'x1'").getString("URL");
      assertTrue(url.startsWith(base + "common/oauth2/v2.0/authorize?client_id=test-client&") && url.contains("&state=x1"), url);
      // A web application's sign-in gives the code to its own CallbackUrl: no browser sign-in here.
      SQLException web = assertThrows(SQLException.class, () -> ProcedureTest.exec(conn, "EXEC GetOAuthAccessToken AuthMode = 'WEB'"));
      assertTrue(web.getMessage().contains("The Verifier input is required"), web.getMessage());
      ResultSet tokens = ProcedureTest.exec(conn, "EXEC GetOAuthAccessToken Verifier = ?", code(url));
      assertEquals("3600", tokens.getString("ExpiresIn"));
      ResultSet renewed = ProcedureTest.exec(conn, "EXEC RefreshOAuthAccessToken OAuthRefreshToken = ?", tokens.getString("OAuthRefreshToken"));
      assertNotEquals(tokens.getString("OAuthAccessToken"), renewed.getString("OAuthAccessToken"));
      readColumns(USER + "OAuthAccessToken=" + renewed.getString("OAuthAccessToken"));
      String admin = ProcedureTest.exec(conn, "EXEC GetAdminConsentURL").getString("URL");
      assertTrue(admin.contains("prompt=admin_consent") && admin.contains("group.read.all"), admin);
    }
  }

  @Test
  void aManagedIdentitySignsInAsAnApplication() throws Exception {
    StandIn.stub();
    try (Connection conn = DriverManager.getConnection("jdbc:msteams:AuthScheme=AzureMSI;MsAppActsAsUserId=a11ce000-0000-4000-8000-000000000001")) {
      assertTrue(SelectTest.strings(conn, "SELECT Id FROM Teams").contains(SelectTest.SALES));
      assertTrue(SelectTest.strings(conn, "SELECT Id FROM Shifts WHERE TeamId = ?", SelectTest.SALES).contains("SHFT_001"));
    }
  }

  @Test
  void refreshKeepsTheRenewedTokensInTheSettingsFile() throws Exception {
    StandIn.stub();
    String refresh;
    try (Connection conn = DriverManager.getConnection(USER + "CallbackURL=http://127.0.0.1:1/cb")) {
      refresh = ProcedureTest.exec(conn, "EXEC GetOAuthAccessToken Verifier = ?", code(ProcedureTest.exec(conn, "EXEC GetOAuthAuthorizationURL").getString("URL"))).getString("OAuthRefreshToken");
    }
    Path file = Files.createTempDirectory("oauth").resolve("settings.txt");
    String keep = USER + "InitiateOAuth=REFRESH;OAuthSettingsLocation=" + file;
    readColumns(keep + ";OAuthRefreshToken=" + refresh);
    Properties saved = new Properties();
    saved.load(Files.newBufferedReader(file));
    assertNotEquals(refresh, saved.getProperty("OAuthRefreshToken"));
    // The next connection signs in with the file alone.
    readColumns(keep);
  }

  @Test
  void oauthProceduresSendTheScopeTheyAreGiven() throws Exception {
    StandIn.stub();
    try (Connection conn = DriverManager.getConnection(USER + "CallbackURL=http://127.0.0.1:1/cb;Scope=User.Read")) {
      String url = ProcedureTest.exec(conn, "EXEC GetOAuthAuthorizationURL Scope = ?", "offline_access Chat.Read").getString("URL");
      assertTrue(url.contains("&scope=offline_access%20Chat.Read&"), url);
    }
    try (Connection conn = DriverManager.getConnection(USER + "CallbackURL=http://127.0.0.1:1/cb")) {
      String admin = ProcedureTest.exec(conn, "EXEC GetAdminConsentURL Scope = ?", "Group.Read.All").getString("URL");
      assertTrue(admin.contains("&scope=Group.Read.All&"), admin);
    }
  }

  @Test
  void aHeadlessSignInExchangesTheOAuthVerifier() throws Exception {
    StandIn.stub();
    String callback = USER + "CallbackURL=http://127.0.0.1:1/cb;";
    String code;
    try (Connection conn = DriverManager.getConnection(callback)) {
      code = code(ProcedureTest.exec(conn, "EXEC GetOAuthAuthorizationURL").getString("URL"));
    }
    Path file = Files.createTempDirectory("oauth").resolve("settings.txt");
    readColumns(callback + "InitiateOAuth=GETANDREFRESH;OAuthSettingsLocation=" + file + ";OAuthVerifier=" + code);
    assertTrue(Files.readString(file).contains("OAuthRefreshToken="));
  }

  @Test
  void connectOnOpenSignsInAtConnect() throws Exception {
    StandIn.stub();
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
        "jdbc:msteams:AuthScheme=AzureServicePrincipal;AzureTenant=example.org;OAuthClientId=test-client;OAuthClientSecret=wrong;ConnectOnOpen=True"));
    assertTrue(e.getMessage().contains("AADSTS7000215: Invalid client secret provided."), e.getMessage());
  }
}
