/*
 * Base type for video decoders: it holds the size listener, the per-decoder counters and the
 * latest average decode latency. Subclasses implement configure, start, decodeNal, release and the
 * started query. onReady and onVideoSizeChanged are empty hooks that subclasses may override.
 */
package com.caldalor.player.core.decoder;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.caldalor.player.core.Logger;
import com.caldalor.player.core.VideoSizeListener;

import org.json.JSONObject;

public abstract class VideoDecoder {
    static {
        Logger.getLogger("AbstractVideoDecoder");
    }

    protected VideoSizeListener callback;
    /**
     * Subclasses in this package increment the counters directly; getStats hands out this same
     * live object.
     */
    protected DecoderStats stats = new DecoderStats();
    /**
     * Average milliseconds from feeding a unit to its output, written by subclasses.
     */
    protected float decodeLatency;

    /**
     * The surface argument is ignored here; subclasses keep their own reference.
     */
    VideoDecoder(Surface surface) {
    }

    public final DecoderStats getStats() {
        return stats;
    }

    public float getDecodeLatency() {
        return decodeLatency;
    }

    public abstract void setSurfaceTexture(SurfaceTexture texture);

    public void setCallback(VideoSizeListener callback) {
        this.callback = callback;
    }

    public abstract void configure(JSONObject decode);

    public void onReady(boolean ready) {
    }

    public abstract void decodeNal(byte[] buffer, int offset, int length, int type);

    public abstract boolean isStarted();

    public abstract void release();

    public void onVideoSizeChanged(int width, int height) {
    }

    /**
     * Starts decoding.
     *
     * @throws IllegalStateException wrong state
     */
    public abstract void start() throws IllegalStateException;

}
