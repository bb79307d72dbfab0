/*
 * Delegates closing to HttpTask.closeQuietly.
 */
package app.net.api;

import app.play.http.HttpTask;

import java.io.Closeable;

public class IoUtils {
    public static void closeQuietly(Closeable closeable) {
        HttpTask.closeQuietly(closeable);
    }
}
