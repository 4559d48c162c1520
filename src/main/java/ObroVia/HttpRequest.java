package ObroVia;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an HTTP request is sent with: its URL and headers.
 */
public class HttpRequest {
    final RequestOptions options;
    final Object settings;
    String url;
    String httpVersion;
    final Map<String, String> headers = new LinkedHashMap<>();

    public HttpRequest(RequestOptions options, Object settings) {
        this.options = options;
        // A connection's logger stands for its connection.
        this.settings = settings instanceof Logger ? ((Logger) settings).connection : settings;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAccept(String accept) {
        headers.put("Accept", accept);
    }

    public void setContentType(String contentType) {
        headers.put("Content-Type", contentType);
    }

    public void setAuthorization(String authorization) {
        headers.put("Authorization", authorization);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * "1.1" or "2"; the client's own choice when unset.
     */
    public void setHttpVersion(String version) {
        this.httpVersion = version;
    }
}
