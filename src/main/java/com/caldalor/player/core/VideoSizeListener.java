/*
 * Callback given the new video width and height when they change.
 */
package com.caldalor.player.core;

public interface VideoSizeListener {
    void onSizeChanged(int newWidth, int newHeight);
}
