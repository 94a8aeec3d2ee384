/*
 * Sends one HTTP request with HttpURLConnection and returns its status, headers and body text as
 * an HttpResponse. All requests made in the same UrlSource session share one cookie map. Callers
 * set headers and a body before calling execute(). execute() sends the session's cookies, writes
 * the body, then copies each Set-Cookie pair back into the session so later requests on it carry
 * them. The cookie map is locked on each read and write, so requests on several threads can share
 * a session.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One call to the library service's servers, made in the session of a UrlSource. */
public final class HttpRequest {
    private final HttpMethod method;
    private final String url;
    private final UrlSource session;
    /**
     * Keeps headers in the order they were set; setting a name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Null means no body, so execute() opens no output stream.
     */
    private String body = null;

    public HttpRequest(HttpMethod method, String url, UrlSource session) {
        this.method = method;
        this.url = url;
        this.session = session;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public HttpResponse execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx comes back to the caller with its own headers,
            // and any cookies it sets are still stored below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // Builds one header from the session's cookies, for example "sid=abc; lang=en"; an
            // empty session sends no Cookie header.
            synchronized (session.cookies) {
                StringBuilder cookie = new StringBuilder();
                for (Map.Entry<String, String> c : session.cookies.entrySet()) {
                    cookie.append(cookie.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
                }
                if (cookie.length() > 0) {
                    conn.setRequestProperty("Cookie", cookie.toString());
                }
            }
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                // The length counts UTF-8 bytes, not characters: "é" counts as 2.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = conn.getResponseCode();
            Map<String, String> responseHeaders = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // The status line comes back under a null key and is skipped.
                if (header.getKey() == null) {
                    continue;
                }
                // Only the first value of a repeated header reaches the response.
                responseHeaders.put(header.getKey(), header.getValue().get(0));
                if (header.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String c : header.getValue()) {
                        // Only the part before the first ";" is kept: "sid=abc; Path=/; HttpOnly"
                        // stores sid as abc and drops the attributes. A pair with no "=" or an
                        // empty name is skipped.
                        String pair = c.split(";", 2)[0];
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            synchronized (session.cookies) {
                                session.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                            }
                        }
                    }
                }
            }
            // From status 400 up the body is read from the error stream; a null stream gives an
            // empty body.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new HttpResponse(status, responseHeaders, in != null ? StreamUtil.readText(in) : "");
        } finally {
            conn.disconnect();
        }
    }
}
