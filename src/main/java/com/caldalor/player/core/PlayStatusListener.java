package com.caldalor.player.core;

/**
 * Reports the latency and the net speed.
 */
public interface PlayStatusListener {
    void onLatencyChanged(int latency);

    void onNetSpeed(int videoFrames, int videoBytes, int audioFrames, int audioBytes);

}
