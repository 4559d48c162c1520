package ObroVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * One exchange: the request, its body, and the headers and content of the response.
 */
public class HttpRequestEntity {
    final HttpRequest request;
    String body;
    byte[] content;
    final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public HttpRequestEntity(HttpRequest request) {
        this.request = request;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * The response headers, looked up without regard to case.
     */
    public Map<String, String> getHeaders() {
        return responseHeaders;
    }

    /**
     * The body of the response as it came.
     */
    public byte[] getContent() {
        return content;
    }

    public void close() {
        body = null;
    }
}
