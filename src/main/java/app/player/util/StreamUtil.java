package app.player.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * 流关闭
 */
public class StreamUtil {

    /**
     * Closes a stream that may be null, ignoring the failure (as HttpTask.closeQuietly does).
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
