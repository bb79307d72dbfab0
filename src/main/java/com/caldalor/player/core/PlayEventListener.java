package com.caldalor.player.core;

/**
 * 播放事件监听
 */
public interface PlayEventListener {
    /**
     * Playback lifecycle callbacks: ready, info, status, started, completed and stopped.
     */
    void onReady(boolean exchange);

    void onInfo(int eventType, int eventCode, int errorCode, String eventMsg);

    void onStatus(int retrylimit, int restime, int timesinteval, int country, String area);

    void onCompleted();

    void onStopped();

    void onStarted();
}
