/*
 * Posts Flutter MethodChannel replies onto the main thread, so code running on any thread can
 * answer a channel call. Both reply methods share one Handler bound to the main Looper, which is
 * created on first use.
 */
package com.bb.bbim;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

// 在主线程回调 MethodChannel.Result
public class ResultPoster {
    private static Handler mainHandler;
    private static void ensureMainHandler() {
        if (mainHandler == null) {
            synchronized (ResultPoster.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
    }

    public static void replySuccess(final MethodChannel.Result result, final Object value) {
        // A null result is dropped silently, and nothing is posted.
        if (result == null) return;
        ensureMainHandler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs later on the main thread, so the reply is delivered after replySuccess
                // has already returned.
                result.success(value);
            }
        });
    }

    public static void replyError(final MethodChannel.Result result,
                                  final String code,
                                  final String message,
                                  final Object details) {
        if (result == null) return;
        ensureMainHandler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                result.error(code, message, details);
            }
        });
    }
}
