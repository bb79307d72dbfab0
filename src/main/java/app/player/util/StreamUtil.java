/*
 * Delegates closing to HttpTask.closeQuietly.
 */
package app.player.util;

import app.play.http.HttpTask;

import java.io.Closeable;

/**
 * 流关闭
 */
public class StreamUtil {

    public static void close(Closeable closeable) {
        HttpTask.closeQuietly(closeable);
    }
}
