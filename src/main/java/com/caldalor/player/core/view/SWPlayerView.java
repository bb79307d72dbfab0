/*
 * Hosts one PlaySurfaceView and links its texture to the decoder and the engine. createPlayerView
 * builds the GL view, takes its SurfaceTexture and wraps it in the Surface that getSurface hands
 * out. Each new frame is reported through SurfaceCallback and then triggers a render. The events
 * field is read each time a callback fires, so setPlayerViewEvents can swap or detach the receiver
 * at any time. setPlayEventHandler needs createPlayerView to have run first.
 */
package com.caldalor.player.core.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.caldalor.player.core.KeyEventListener;
import com.caldalor.player.core.PlaySurfaceView;
import com.caldalor.player.core.SampleCallback;

/**
 * View-based display host, the counterpart of PlayFragment: holds the GL player view whose
 * texture the decoder renders into, and reports new frames and surfaces to the engine.
 */
public class SWPlayerView extends RelativeLayout {

    public interface SurfaceCallback {
        void onFrameUpdated(SurfaceTexture surface);

        void onSurfaceCreated(SurfaceTexture surface);
    }

    private PlaySurfaceView surfaceView;
    private SurfaceTexture texture;
    private Surface surface;
    /**
     * Read each time a callback fires, so whatever value is current at that moment gets the event.
     */
    private SurfaceCallback events;
    /**
     * Kept so that a view built later by createPlayerView gets the same touch size.
     */
    private Point videoSize;
    private boolean firstFrameDrew;

    public SWPlayerView(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier GL view; the new one starts with its first-frame flag cleared.
     */
    public void createPlayerView(SurfaceCallback callback) {
        if (surfaceView != null) {
            removeView(surfaceView);
            surfaceView.release();
        }
        events = callback;
        firstFrameDrew = false;
        surfaceView = new PlaySurfaceView(getContext());
        // The size is set before the view is added, so touches can be scaled from the first event.
        surfaceView.setSurfaceSize(videoSize);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        texture = surfaceView.getSurfaceTexture();
        // Each frame is reported to the engine first; then requestRender makes the GL view latch
        // and draw it.
        texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                if (events != null) {
                    events.onFrameUpdated(surfaceTexture);
                }
                if (surfaceView != null) {
                    surfaceView.requestRender();
                }
            }
        });
        // The decoder renders into this Surface; it feeds the texture that the renderer draws.
        surface = new Surface(texture);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (events != null) {
                    // Reports the texture, not the Surface, when the GL view's surface comes up.
                    events.onSurfaceCreated(texture);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    public Surface getSurface() {
        // Null until the first createPlayerView.
        return surfaceView == null ? null : surface;
    }

    public boolean isFirstFrameDrew() {
        return firstFrameDrew;
    }

    /**
     * Only this setter sets the flag; createPlayerView clears it.
     */
    public void setFirstFrameDrew(boolean firstFrameDrew) {
        this.firstFrameDrew = firstFrameDrew;
    }

    /**
     * Touches are scaled into this size before they reach the sample callback.
     */
    public void setVideoSize(Point size) {
        videoSize = size;
        if (surfaceView != null) {
            surfaceView.setSurfaceSize(size);
        }
    }

    public void setPlayEventHandler(KeyEventListener keyListener, SampleCallback sampleCallback) {
        // Throws if createPlayerView has not yet built the GL view.
        surfaceView.setKeyEventListener(keyListener);
        surfaceView.setSampleCallback(sampleCallback);
    }

    /**
     * A null callback detaches the engine from new frames and surfaces.
     */
    public void setPlayerViewEvents(SurfaceCallback callback) {
        events = callback;
    }
}
