/*
 * Closes any Closeable, returning quietly on null and swallowing any Exception thrown by close;
 * Errors still propagate.
 */
package com.ixnorix.plugin.default_plugin.util;

import java.io.Closeable;

public final class StreamCloser {
    /** Null-safe and quiet. */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
