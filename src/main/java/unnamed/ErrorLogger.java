package unnamed;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's error log: each entry goes to the system log under "OMC" and is kept in a short
 * list (the newest 100) until clear() empties it.
 */
public final class ErrorLogger {
    private static final String TAG = "OMC";
    private static final int MAX_ENTRIES = 100;
    /**
     * Only touched under the class lock, in keep and clear.
     */
    private static final List<String> entries = new ArrayList<String>();

    private ErrorLogger() {
    }

    /** An error under its numeric code. */
    public static void log(int code, Throwable t) {
        // The system log gets the stack trace; the kept entry holds only the code and the
        // exception's text.
        Log.e(TAG, String.format("%d: %s", code, t), t);
        keep(String.format("%d: %s", code, t));
    }

    public static void log(String message) {
        // String.valueOf writes a null message as "null".
        Log.w(TAG, String.valueOf(message));
        keep(message);
    }

    public static void logHttpError(int responseCode, String url, String response) {
        log(String.format("HTTP %d %s %s", responseCode, url, response));
    }

    /**
     * The error body of a finished request ("HTTP nnn" when it has none), or "" when the server
     * answered 2xx or 3xx.
     */
    public static String getError(HttpURLConnection connection) {
        InputStream error = null;
        try {
            int code = connection.getResponseCode();
            // Redirect statuses count as no error too.
            if (code < 400) {
                return "";
            }
            error = connection.getErrorStream();
            String body = error != null ? StreamUtil.readText(error) : "";
            // A missing or empty error body gives text such as "HTTP 404".
            return body.length() > 0 ? body : "HTTP " + code;
        } catch (Exception e) {
            // When reading the response fails, its message is returned, or "null" when it has
            // none.
            return String.valueOf(e.getMessage());
        } finally {
            StreamUtil.closeQuietly(error);
        }
    }

    public static synchronized void clear() {
        entries.clear();
    }

    private static synchronized void keep(String entry) {
        entries.add(entry);
        // Dropping the oldest entry keeps at most 100.
        if (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
    }
}
