/*
 * Fragment that builds a transparent FrameLayout holding a PlaySurfaceView and wraps the view's
 * SurfaceTexture in a Surface that getSurface hands out. Surface size, key listener and touch
 * listener set beforehand are applied when the view is created; only setSurfaceSize also updates
 * an existing view. Holder callbacks report readiness once, on the first surfaceChanged after
 * surfaceCreated. Each texture frame is forwarded to the TextureCallback, the first frame is
 * reported once more, and a render is requested.
 */
package com.caldalor.player.core;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/** 播放界面
 *
 */
public class PlayFragment extends Fragment implements SurfaceHolder.Callback {
    private static final Logger logger = Logger.getLogger("PlayFragment");
    /**
     * May still be null when the view is created; it is passed to the view as is.
     */
    private Point surfaceSize;
    private final ViewGroup.LayoutParams surfaceLayoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Null before onCreateView and after onDestroyView; getSurface and the frame and layout
     * listeners check it.
     */
    private PlaySurfaceView surfaceView;
    /**
     * Released in onDestroyView but the field is kept; getSurface returns null once surfaceView is
     * cleared.
     */
    private Surface surface;
    /**
     * Last container size seen by the layout listener; both start at 0, so the first real layout
     * always resizes.
     */
    private int fragmentWidth;
    private int fragmentHeight;
    /**
     * Cleared in createSurfaceView and by setFirstFrameDrawn(false); while false, the next frame
     * fires onFirstFrame.
     */
    private boolean firstFrameDrawn = false;
    private Activity activity;
    /**
     * These two are only stored by setStreamListeners and reach the view in createSurfaceView, so
     * later changes skip an existing view.
     */
    private KeyEventListener keyListener;
    private TextureCallback textureCallback;
    private SampleCallback touchListener;
    private boolean keepEglContext = false;
    /**
     * Neither flag is ever reset, so onSurfaceReady fires at most once per fragment instance, even
     * if the view is recreated.
     */
    private boolean surfaceReady = false;
    private boolean surfaceConfigured = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // Without an activity no view is built, so surfaceView stays null and getSurface returns
        // null.
        if (activity == null) {
            return null;
        } else {
            FrameLayout layout = new FrameLayout(activity);
            layout.setLayoutParams(surfaceLayoutParams);
            layout.setBackgroundColor(Color.parseColor("#00000000"));
            createSurfaceView(layout);
            return layout;
        }
    }

    @Override
    public void onDestroyView() {
        if (surfaceView != null) {
            // Undoes the true set in createSurfaceView and detaches the key listener before the
            // view is released.
            surfaceView.setPreserveEGLContextOnPause(false);
            surfaceView.setKeyEventListener(null);
            surfaceView.release();
            surfaceView = null;
        }
        // Released after the view; the reference stays set.
        if (surface != null) {
            surface.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (surfaceView != null) {
            surfaceView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (surfaceView != null) {
            surfaceView.onResume();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // surfaceCreated must come first; a change without it throws.
        if (!surfaceReady) {
            throw new IllegalStateException("Surface changed before creation!");
        } else if (!surfaceConfigured) {
            // only the first change after creation is reported
            surfaceConfigured = true;
            if (textureCallback != null) {
                textureCallback.onSurfaceReady();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Passing false makes the next available frame report onFirstFrame again.
     */
    public void setFirstFrameDrawn(boolean firstFrameDrawn) {
        this.firstFrameDrawn = firstFrameDrawn;
    }

    Surface getSurface() {
        if (surfaceView == null) {
            return null;
        } else {
            return surface;
        }
    }

    /**
     * Stored as well, so a view created later gets the same size.
     */
    void setSurfaceSize(Point size) {
        surfaceSize = size;
        if (surfaceView != null) {
            surfaceView.setSurfaceSize(size);
        }
    }

    void setTextureCallback(TextureCallback listener) {
        textureCallback = listener;
    }


    void setStreamListeners(KeyEventListener keyListener, SampleCallback touchListener) {
        this.keyListener = keyListener;
        this.touchListener = touchListener;
    }

    private void createSurfaceView(ViewGroup container) {
        surfaceView = new PlaySurfaceView(activity);
        surfaceView.setKeepEglContext(keepEglContext);
        surfaceView.setSurfaceSize(surfaceSize);
        surfaceView.setPreserveEGLContextOnPause(true);

        // Detect layout changes
        surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Acts only when the container size differs from the last one seen, e.g. 0x0 to
                // 1080x1920 sets the view to those pixel sizes; equal sizes do nothing.
                if (surfaceView != null && (fragmentWidth != container.getWidth() || fragmentHeight != container.getHeight())) {
                    fragmentWidth = container.getWidth();
                    fragmentHeight = container.getHeight();
                    logger.info("onGlobalLayout mFragmentWidth=" + fragmentWidth + ", mFragmentHeight=" + fragmentHeight);
                    ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                    params.width = fragmentWidth;
                    params.height = fragmentHeight;
                    surfaceView.setLayoutParams(params);
                }
            }
        });

        surfaceView.setKeyEventListener(keyListener);
        surfaceView.setSampleCallback(touchListener);
        // Added at MATCH_PARENT; the layout listener then pins explicit pixel sizes.
        container.addView(surfaceView, surfaceLayoutParams);

        // reset firstFrameDrawn
        firstFrameDrawn = false;

        // The frame listener is attached before the Surface is made from this texture.
        SurfaceTexture texture = surfaceView.getSurfaceTexture();
        texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                // On the first frame onTextureUpdated runs before onFirstFrame; later frames only
                // get onTextureUpdated.
                if (textureCallback != null) {
                    textureCallback.onTextureUpdated(texture);
                }
                if (!firstFrameDrawn) {
                    logger.info("FirstFrameDrew");
                    firstFrameDrawn = true;
                    if (textureCallback != null) {
                        textureCallback.onFirstFrame();
                    }
                }
                // Guarded because frames can still arrive after onDestroyView has cleared
                // surfaceView.
                if (surfaceView != null) {
                    surfaceView.requestRender();
                }
            }
        });
        surface = new Surface(texture);
        surfaceView.getHolder().addCallback(this);
    }


    /**
     * Callbacks come from the holder and texture listeners wired in createSurfaceView.
     */
    interface TextureCallback {
        void onTextureUpdated(SurfaceTexture texture);
        void onSurfaceReady();
        void onFirstFrame();
    }
}
