package unnamed;

import android.content.Context;
import android.content.ServiceConnection;

import java.net.HttpURLConnection;

/** Releases service bindings and connections without letting a failure escape. */
public final class ServiceBinder {
    private ServiceBinder() {
    }

    /** Unbinding a connection that is not bound (any more) is ignored. */
    public static void unbind(Context context, ServiceConnection connection) {
        if (context != null && connection != null) {
            try {
                // unbindService throws for a connection that isn't bound; that failure is
                // swallowed here.
                context.unbindService(connection);
            } catch (Exception e) {
                // not bound
            }
        }
    }

    /**
     * Null, or a connection already closed, is ignored; disconnect failures never reach the
     * caller.
     */
    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
