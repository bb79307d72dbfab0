package com.caldalor.player.core;

/**
 * Reports state changes and the video's size, frame rate and bitrate.
 */
public interface PlayStatusListener {
    void onStateChanged(int transformState);

    void onVideoSizeChanged(int width, int height, int fps, int bitrate);

}
