/*
 * A second play engine that queues its work on a main-looper handler instead of starting playback
 * inline. startSession packs cacheDir, url and property into PlayOptions and sends it as message
 * 1, and stop sends message 5. The PlayState field tracks the lifecycle in between. Display
 * binding routes surface and first-frame events to playEvents, and key events go through
 * KeyCodeMapper to a NativePlayerWrapper. The stopped flag makes surfaces created after a stop be
 * ignored.
 */
package com.caldalor.player.core;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Surface;

import com.caldalor.player.core.config.PlayOptions;
import com.caldalor.player.core.decoder.VideoDecoder;
import com.caldalor.player.core.view.SWPlayerView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SWPlayEngineAlt extends BasePlayEngine
        implements KeyEventListener {

    private static final Logger LOG = Logger.getLogger("SWPlayEngine2");

    static {
        // Catching Throwable lets the class load even when native setup throws an Error.
        try {
            NativePlayer.initGlobal();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The tag is the class's simple name, read once when the class loads.
        DEBUG_LOG = Logger.isLoggable(SWPlayEngineAlt.class.getSimpleName(), Log.DEBUG);

        // map MSG_ constants to their names for debug output
        msgNames = new SparseArray<>();
        if (SWPlayEngineAlt.DEBUG_LOG) {
            try {
                // Only static int fields whose names start with MSG_ are collected. getInt(null)
                // reads a static field's value, and msgNames stays empty when DEBUG_LOG is off.
                for (Field f : SWPlayEngineAlt.class.getDeclaredFields()) {
                    if (f.getType() == int.class && f.getName().startsWith("MSG_")) {
                        SWPlayEngineAlt.msgNames.put(f.getInt(null), f.getName());
                    }
                }
            } catch (Exception e) {
                LOG.warn("init msg error " + e.getMessage());
            }
        }
    }

    /**
     * Every transition is logged with its old and new state. The old state is null before the
     * first transition.
     */
    private void setState(final PlayState newState) {
        LOG.info("setState: " + state + "->" + newState);
        state = newState;
    }

    @Override
    public void stop() {
        // stopped is set before the state check, so even a released engine ignores later surface
        // callbacks. Otherwise the state becomes STOPPING and message 5 is queued.
        stopped.set(true);

        if (PlayState.RELEASED == state) {
            return;
        }

        setState(PlayState.STOPPING);
        engineHandler.sendEmptyMessage(5);
    }

    @Override
    public PlayFragment getFragment() {
        return renderer;
    }

    @Override
    public void onKeyUp(int keycode, KeyEvent event) {
        if (keyEventsEnabled) {
            sendKeyEvent(true, keycode, event);
        }
    }

    public SWPlayerView getPlayerView() {
        return playerView;
    }

    /**
     * Forwards whatever the engine state is. The back key and null events are skipped, and -1 from
     * KeyCodeMapper means no mapping and returns false.
     */
    public boolean sendKeyEvent(boolean up, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK && event != null) {
            int newCode = KeyCodeMapper.mapKeyCode(keyCode);
            if (newCode != -1) {
                return playerWrapper.sendKeyCode(up ? 1 : 0, newCode, event.getMetaState());
            }
        }
        return false;
    }

    @Override
    public void setEngineCallback(EngineCallback engineCallback) {
    }

    @Override
    public void setEventListener(PlayEventListener listener) {
        this.playEvents.setEventListener(listener);
    }

    @Override
    public void setStatusListener(PlayStatusListener statusListener) {
    }

    @Override
    public void bindDisplay(Object view) {
        if (view instanceof PlayFragment) {
            bindRenderer((PlayFragment) view);
        } else if (view instanceof SWPlayerView) {
            bindPlayerView((SWPlayerView) view);
        }
    }

    @Override
    public boolean start(String cacheDir, String url, SWPlayProperty property) {
        return startSession(cacheDir, url, null, null, null, property);
    }

    /**
     * Only cacheDir, url and property go into PlayOptions. Always
     * returns true; the start itself happens when engineHandler takes message 1.
     */
    @Override
    public boolean startSession(String cacheDir, String url, String packageName, String activityName, Map<String, String> extras, SWPlayProperty property) {

        // 记录启动信息
        PlayOptions.Builder builder = new PlayOptions.Builder();
        builder.setCacheDir(cacheDir);
        builder.setUrl(url);
        builder.setProperty(property);

        PlayOptions opt = builder.build();
        LOG.info("start: " + opt);

        // 修改状态
        setState(PlayState.STARTING);
        // Cleared so surfaces created after this start are handled again.
        stopped.set(false);

        // 发送消息
        engineHandler.obtainMessage(1, opt).sendToTarget();
        return true;
    }

    @Override
    public void onKeyDown(int keycode, KeyEvent event) {
        if (keyEventsEnabled) {
            sendKeyEvent(false, keycode, event);
        }
    }

    @Deprecated
    private void bindRenderer(PlayFragment fragment) {
        this.renderer = fragment;
        renderer.setTextureCallback(new PlayFragment.TextureCallback() {
            @Override
            public void onTextureUpdated(SurfaceTexture surface) {
                if (videoDecoder != null) {
                    videoDecoder.setSurfaceTexture(surface);
                }
            }

            @Override
            public void onSurfaceReady() {
                LOG.info("onSurfaceCreated");

                try {
                    playEvents.onSurfaceCreated();
                } catch (Exception e) {
                    LOG.info("videoPlayer init error", e);
                    try {
                        audioPlayer = new AudioPlayer(AudioPlayer.createAacFormat());
                        audioPlayer.open();
                        audioPlayer.play();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void onFirstFrame() {
                playEvents.onStarted();
            }
        });

        fragment.setStreamListeners(this, sampleCallback);
        playEvents.bindRenderer(renderer);
    }

    private void bindPlayerView(SWPlayerView view) {
        playerView = view;

        view.createPlayerView(new SWPlayerView.SurfaceCallback() {
            // Each createPlayerView call gets its own flag. getAndSet lets exactly one frame
            // report onStarted, and that first frame's texture is not passed to the decoder.
            private final AtomicBoolean firstFrameDrawn = new AtomicBoolean(false);

            @Override
            public void onFrameUpdated(SurfaceTexture surface) {

                if (!firstFrameDrawn.getAndSet(true)) {
                    playEvents.onStarted();    //首帧回调
                } else if (videoDecoder != null) {
                    videoDecoder.setSurfaceTexture(surface);
                }
            }

            @Override
            public void onSurfaceCreated(SurfaceTexture surface) {
                // A surface that arrives after stop() is ignored, so no surface message is queued
                // for a stopped session.
                if (stopped.get()) {
                    LOG.info("user call stop before start");
                    return;
                }

                LOG.info("onSurfaceCreated");
                try {
                    playEvents.onSurfaceCreated();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure, the texture is wrapped in a new Surface and sent to the handler
                    // as message 4.
                    engineHandler.obtainMessage(4, new Surface(surface)).sendToTarget();
                }
            }
        });

        view.setPlayEventHandler(this, sampleCallback);
    }

    /**
     * Every method body is empty, so each call made through playEvents has no effect.
     */
    static class StubPlayEvents implements PlayEventListener {

        @Override
        public void onStarted() {
        }

        @Override
        public void onSurfaceCreated() {
        }

        @Override
        public void onReady(boolean autoReady) {
        }

        @Override
        public void onError(int status, int errorFrom, int errorCode, String errorMessage) {
        }

        @Override
        public void onReconnecting(int retryCount, int status, int errorFrom, int errorCode, String errorMessage) {
        }

        @Override
        public void onReconnected() {
        }

        public void bindRenderer(PlayFragment fragment) {
        }

        public void setEventListener(PlayEventListener listener) {
        }
    }

    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final StubPlayEvents playEvents = new StubPlayEvents();
    @Deprecated
    private PlayFragment renderer;
    private SWPlayerView playerView;
    private final NativePlayerWrapper playerWrapper = new NativePlayerWrapper();
    private VideoDecoder videoDecoder;
    private AudioPlayer audioPlayer;
    private final EngineHandler engineHandler = new EngineHandler();
    private SampleCallback sampleCallback;
    private boolean keyEventsEnabled;
    private static final boolean DEBUG_LOG;
    private static SparseArray<String> msgNames;

    public enum PlayState {NONE, STARTING, STARTED, STOPPING, STOPPED, RELEASED, ERROR}

    /**
     * Bound to the main looper, so messages sent from any thread are handled on the main thread in
     * the order they were sent.
     */
    private class EngineHandler extends Handler {
        EngineHandler() {
            super(Looper.getMainLooper());
        }
    }

    /**
     * Null until startSession or stop first sets it.
     */
    private PlayState state;
}
