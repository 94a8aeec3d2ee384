package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers that read a stream to its end; readBytes and readText always close their input.
 */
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

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readBytes(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads chunks of at most 8192 bytes until read gives -1.
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            // The input is closed even when a read throws; that exception still reaches the
            // caller.
            closeQuietly(input);
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readText(InputStream input) throws IOException {
        // Bytes that aren't valid UTF-8 become replacement characters rather than an error.
        return new String(readBytes(input), "UTF-8");
    }
}
