package ObroVia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends requests over HTTP and returns the response text. A response with an error status is an
 * error carrying the service's message.
 */
public class HttpClient {
    private static final java.net.http.HttpClient client = builder().build();
    private static final Map<String, java.net.http.HttpClient> proxied = new ConcurrentHashMap<>();

    private static java.net.http.HttpClient.Builder builder() {
        return java.net.http.HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).followRedirects(java.net.http.HttpClient.Redirect.NORMAL);
    }

    /**
     * The proxy for a URL: ProxyServer at ProxyPort, unless the host is one of ProxyExceptions.
     */
    private static Proxy proxy(String server, String port, String exceptions, URI uri) {
        boolean direct = ConfigUtils.isEmpty(server) || Arrays.stream(ConfigUtils.split(ConfigUtils.valueOrDefault(exceptions, ""), ";")).anyMatch(uri.getHost()::equalsIgnoreCase);
        return direct ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server, ConfigUtils.toInt(port, 80)));
    }

    /**
     * The client for a connection's proxy properties: with ProxyAutoDetect the system's proxy
     * settings, with ProxyServer the proxy above, else no proxy.
     */
    private static java.net.http.HttpClient client(ConnectionConfig c) {
        boolean auto = c != null && ConfigUtils.toBoolean(c.getProperty("proxyautodetect"), false);
        if (c == null || !auto && ConfigUtils.isEmpty(c.getProperty("proxyserver"))) {
            return client;
        }
        String server = c.getProperty("proxyserver");
        String port = c.getProperty("proxyport");
        String exceptions = c.getProperty("proxyexceptions");
        return proxied.computeIfAbsent(auto ? "" : server + ":" + port + ";" + exceptions, k -> builder().proxy(auto ? ProxySelector.getDefault() : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(proxy(server, port, exceptions, uri));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        }).build());
    }

    public String send(HttpRequestEntity entity, String method) throws RequestException {
        return send(entity, method, true);
    }

    /**
     * As send; when renew is true, a refused bearer token of a connection is renewed once and the
     * request sent again.
     */
    private String send(HttpRequestEntity entity, String method, boolean renew) throws RequestException {
        HttpRequest request = entity.request;
        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(request.url));
        String timeout = request.options == null ? null : request.options.get("timeout");
        if (ConfigUtils.toInt(timeout, 0) > 0) {
            builder.timeout(Duration.ofSeconds(ConfigUtils.toInt(timeout, 0)));
        }
        if (request.httpVersion != null) {
            builder.version(request.httpVersion.equals("1.1") ? java.net.http.HttpClient.Version.HTTP_1_1 : java.net.http.HttpClient.Version.HTTP_2);
        }
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        ConnectionConfig c = request.settings instanceof ConnectionConfig ? (ConnectionConfig) request.settings : null;
        // ProxyUser and ProxyPassword for BASIC go in a header: the JDK's client drops the
        // Authorization header of every request when it has an Authenticator.
        if (c != null && !ConfigUtils.toBoolean(c.getProperty("proxyautodetect"), false) && !ConfigUtils.isEmpty(c.getProperty("proxyuser"))
                && ConfigUtils.equalsIgnoreCase(ConfigUtils.valueOrDefault(c.getProperty("proxyauthscheme"), "BASIC"), "BASIC")
                && proxy(c.getProperty("proxyserver"), c.getProperty("proxyport"), c.getProperty("proxyexceptions"), URI.create(request.url)) != Proxy.NO_PROXY) {
            String credentials = c.getProperty("proxyuser") + ":" + ConfigUtils.valueOrDefault(c.getProperty("proxypassword"), "");
            builder.header("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        String body = entity.body == null ? "" : entity.body;
        builder.method(method, body.isEmpty() && !method.equals("POST") && !method.equals("PUT") && !method.equals("PATCH")
                ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<byte[]> response;
        try {
            response = client(c).send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (Exception e) {
            throw ErrorFactory.create(new ErrorMessageBuilder.Builder().format("The request to {0} failed: {1}", new Object[]{request.url, e.getMessage()}).build());
        }
        entity.content = response.body();
        if (c != null) {
            // The Authorization header and the token are never logged.
            Logger logger = c.getLogger();
            logger.log(1, method + " " + request.url + " " + response.statusCode());
            logger.log(3, "Request body: " + body);
            logger.log(3, "Response body: " + new String(response.body(), java.nio.charset.StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
            entity.responseHeaders.put(header.getKey(), String.join(",", header.getValue()));
        }
        if (response.statusCode() == 401 && renew && request.settings instanceof ConnectionConfig && OAuthToken.renew(request)) {
            return send(entity, method, false);
        }
        if (response.statusCode() >= 400) {
            throw new RequestException(String.valueOf(response.statusCode()), "HTTP " + response.statusCode() + ": " + errorMessage(new String(response.body(), java.nio.charset.StandardCharsets.UTF_8)));
        }
        return new String(response.body(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The message of an error response: the error object's message, an OAuth error description,
     * or the text itself.
     */
    private static String errorMessage(String body) {
        try {
            JsonNode json = new ObjectMapper().readTree(body);
            if (json.path("error").has("message")) {
                return json.path("error").path("message").asText();
            }
            if (json.has("error_description")) {
                return json.path("error").asText() + ": " + json.path("error_description").asText();
            }
        } catch (Exception e) {
            // Not JSON: the text is the message.
        }
        return body;
    }
}
