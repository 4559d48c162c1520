package ObroVia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Sends requests over HTTP and returns the response text. A response with an error status is an
 * error carrying the service's message.
 */
public class HttpClient {
    private static final java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30)).followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();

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
        String body = entity.body == null ? "" : entity.body;
        builder.method(method, body.isEmpty() && !method.equals("POST") && !method.equals("PUT") && !method.equals("PATCH")
                ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<byte[]> response;
        try {
            response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (Exception e) {
            throw new RequestException("The request to " + request.url + " failed: " + e.getMessage());
        }
        entity.statusCode = response.statusCode();
        entity.content = response.body();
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
