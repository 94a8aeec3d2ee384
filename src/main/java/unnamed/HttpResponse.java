package unnamed;

import java.util.Map;
import java.util.TreeMap;

/** A server's answer to an HttpRequest: its status, headers (any case) and body text. */
public final class HttpResponse {
    private final int statusCode;
    /**
     * Lookups ignore case, so getHeader("content-type") finds "Content-Type".
     */
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final String body;

    HttpResponse(int statusCode, Map<String, String> headers, String body) {
        this.statusCode = statusCode;
        this.headers.putAll(headers);
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns null when the server did not send the header.
     */
    public String getHeader(String name) {
        return headers.get(name);
    }

    public String getBody() {
        return body;
    }
}
