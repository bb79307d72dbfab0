/*
 * Delivers Flutter method-channel results on the main thread. It posts them through one lazily
 * created Handler bound to the main looper. releaseHandler drops that Handler, and the next reply
 * creates a new one.
 */
package cyvavia.me.rongcloud;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

public class MainThreadPoster {
    private static Handler handler;

    /**
     * Both callers already hold the class lock, so the inner synchronized block re-enters it.
     */
    private static void ensureHandler() {
        if (handler == null) {
            synchronized (MainThreadPoster.class) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
    }

    /**
     * Only the reference is dropped: runnables already posted still run, and the next reply builds
     * a fresh Handler.
     */
    public static synchronized void releaseHandler() {
        if (handler != null) {
            handler = null;
        }
    }

    public static synchronized void replySuccess(final MethodChannel.Result result, final Object value) {
        // A null result is ignored, and nothing is posted.
        if (result == null) return;
        ensureHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                result.success(value);
            }
        });
    }

    public static synchronized void replyError(final MethodChannel.Result result, final String errorCode, final String errorMessage, final Object errorDetails) {
        if (result == null) return;
        ensureHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                result.error(errorCode, errorMessage, errorDetails);
            }
        });
    }
}
