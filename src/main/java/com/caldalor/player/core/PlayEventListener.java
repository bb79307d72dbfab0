package com.caldalor.player.core;

/**
 * 播放事件监听
 */
public interface PlayEventListener {
    /**
     * Playback lifecycle callbacks: ready, error, reconnecting, surface created, reconnected and started.
     */
    void onReady(boolean autoReady);

    void onError(int status, int errorFrom, int errorCode, String errorMessage);

    void onReconnecting(int retryCount, int status, int errorFrom, int errorCode, String errorMessage);

    void onSurfaceCreated();

    void onReconnected();

    void onStarted();
}
