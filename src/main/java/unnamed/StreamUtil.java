package unnamed;

import java.io.Closeable;

public final class StreamUtil {
    /**
     * Closes a stream, reader or connection body without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
