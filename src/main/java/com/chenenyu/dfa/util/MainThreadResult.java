/*
 * Wraps a Flutter method result so that replies are made on the main looper. success and error go
 * through MainThreadPoster, and notImplemented posts to the main looper itself.
 */
package com.chenenyu.dfa.util;

import android.os.Handler;
import android.os.Looper;

import cyvavia.me.rongcloud.MainThreadPoster;

import io.flutter.plugin.common.MethodChannel;

/**
 * A Result that answers on the main looper, whichever thread replies.
 */
public class MainThreadResult implements MethodChannel.Result {
    private final MethodChannel.Result result;

    public MainThreadResult(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void success(Object value) {
        MainThreadPoster.replySuccess(result, value);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        MainThreadPoster.replyError(result, errorCode, errorMessage, errorDetails);
    }

    @Override
    public void notImplemented() {
        // post always queues the reply, so even on the main thread it is sent after the current
        // message finishes.
        new Handler(Looper.getMainLooper()).post(result::notImplemented);
    }
}
