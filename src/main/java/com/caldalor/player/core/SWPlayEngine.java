/*
 * Runs one streaming play session: it starts a native player with a session JSON and a URL, may
 * open a separate connection parsed from that JSON, and feeds the audio and video that arrive
 * through listener callbacks into an AudioPlayer and a VideoDecoder drawing on a bound
 * PlayFragment or SWPlayerView. A display is bound through bindDisplay, whose surface callbacks
 * create or rebuild the decoder. start or startSession then begins playback, and stop tears it
 * down. Most listener notices are posted to a main-thread handler, which stop clears. Retryable
 * play errors restart the native player up to five times, and finished connections are reopened
 * after a delay, while a PlaySessionInfo records timings and counts.
 */
package com.caldalor.player.core;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;

import com.caldalor.player.core.decoder.AndroidVideoDecoder;
import com.caldalor.player.core.decoder.DecoderStats;
import com.caldalor.player.core.decoder.VideoDecoder;
import com.caldalor.player.core.decoder.VideoDecoderFactory;
import com.caldalor.player.core.view.SWPlayerView;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class SWPlayEngine
        implements
        IPlayEngine,
        NativePlayer.PlayerListener,
        PlayFragment.TextureCallback,
        KeyEventListener,
        Player.PlayerListener {

    private static final Logger LOG;
    private static final SimpleDateFormat TIME_FORMAT;

    /**
     * Most listener calls, restarts and the play-delay timer are posted here so they run on the
     * main thread. stop() drops every pending post with removeCallbacksAndMessages(null).
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        // Catching Throwable lets the class finish loading even when native setup throws an Error.
        // The failure is only printed.
        try {
            NativePlayer.initGlobal();
        } catch (Throwable e) {
            e.printStackTrace();
        }


        LOG = Logger.getLogger("SWPlayEngine1");
        // DEBUG_LOG gates the per-callback logging in onNetSpeed. It is read once, when the class
        // loads.
        DEBUG_LOG = Log.isLoggable("PLAYSDK-DEBUG", Log.DEBUG);
        // A fixed locale keeps the timestamps written into statistics in the same form on every
        // device.
        TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    }

    public static int getNativeVersionCode() {
        return NativePlayer.getVersionCode();
    }

    public static String getNativeVersionName() {
        return NativePlayer.getVersionName();
    }

    public static boolean isSupported() {
        return true;
    }

    public static int getSdkVersionCode() {
        return 19;
    }

    public static String getSdkVersionName() {
        return "1.0.32";
    }

    /**
     * Touches from the bound display reach the native player only while a session is playing.
     * Touches before start or after stop are dropped.
     */
    private final SampleCallback sampleCallback = new SampleCallback() {
        @Override
        public void onTouch(int action, int pointerCount, int[] xs, int[] ys, float[] pressures) {
            if (playing && nativePlayer != null) {
                nativePlayer.sendTouchEvent(action, pointerCount, xs, ys, pressures);
            }
        }
    };

    /**
     * Held while stopping and clearing audioPlayer in stopAudio.
     */
    private final Object audioLock = new Object();

    private NativePlayer nativePlayer;
    private PlayFragment renderer;
    private SWPlayerView playerView;

    private String sessionId;
    private String url;
    private String padJson;
    private SWPlayProperty playProperty;

    private PlayEventListener eventListener;
    private PlayStatusListener statusListener;
    private Player rtmpConnection;

    private boolean playing;
    /**
     * Set on the first video frame so onReady is posted once. Nothing in this class resets it, so
     * a later start on the same engine posts no second onReady.
     */
    private boolean readyNotified = false;
    private boolean autoReady = true;
    private boolean videoReady = false;

    private VideoDecoder videoDecoder;
    private JSONObject videoDecodeJson;
    /**
     * Tells whether videoDecodeJson has been given to the current decoder. It is cleared when the
     * decoder is rebuilt, so the new decoder is configured before its first frame.
     */
    private boolean configSent;
    private boolean audioEnabled = true;
    /**
     * While true, onAudioDataReceived drops audio. It is set from playDelayTime at start and
     * cleared when the delay timer in onFirstFrame fires.
     */
    private boolean playDelayed = false;
    private int playDelaySeconds = 0;

    private AudioPlayer audioPlayer = null;
    /**
     * Starts at 720x1280. The same Point object is handed to the display on binding and on every
     * size change, and updateVideoSize changes it in place.
     */
    private final Point videoSize = new Point(720, 1280);
    /**
     * Restarts tried since the last successful first frame. onPlayError stops retrying once it
     * reaches 5.
     */
    private int reconnectCount;

    static final boolean DEBUG_LOG;

    /**
     * Set by the first drawn frame and not cleared by stop. It splits onFirstFrame into a start
     * case and a reconnect case, and audio is held back until it is set.
     */
    private boolean firstFrameDrawn;

    private boolean statsEnabled = true;
    /**
     * Null while statsEnabled is false. Otherwise a fresh object is made on each start and
     * returned by getPlayInfo.
     */
    private volatile PlaySessionInfo statistics;

    /**
     * Counts reopen attempts of the separate connection since its last onOpened. After 10 attempts
     * the next finished connection ends the session through onPlayError.
     */
    private long retryCount;

    /**
     * Starts false, and while it is false onKeyDown and onKeyUp forward nothing.
     */
    private boolean keyEventsEnabled = false;


    /**
     * The native player is made here so its listener is attached before any start. restartPlay
     * later swaps in a fresh instance.
     */
    public SWPlayEngine() {
        nativePlayer = new NativePlayer();
        nativePlayer.setListener(this);
        playing = false;
        firstFrameDrawn = false;
        reconnectCount = 0;
    }

    /**
     * Shared by start and startSession. It rejects a start while already playing, or with a null
     * url, padJson or property. It then records statistics, reads sessionId, playDelayTime and the
     * decode config from padJson, opens the separate connection and starts the native player.
     * playing turns true only when the native start returns true.
     */
    private boolean startPlayInternal(final String url, final String padJson, String appData, SWPlayProperty property) {
        if (playing) {
            return false;
        }

        if (padJson == null || url == null || property == null) {
            return false;
        }

        // 初始化统计数据
        if (statsEnabled) {
            // A fresh PlaySessionInfo is made per start.
            statistics = new PlaySessionInfo();
            statistics.setStartTime(TIME_FORMAT.format(new Date()));
            statistics.setServerUrl(url);
            statistics.parseSessionResponse(padJson);
        }

        this.url = url;
        this.padJson = padJson;
        this.playProperty = property;

        try {
            JSONObject json = new JSONObject(this.padJson);
            sessionId = json.optString("sessionId");
            // playDelaySeconds takes playDelayTime, or 0 when the key is absent. For example, 3
            // sets playDelayed to true, so audio stays muted from the start until the timer armed
            // in onFirstFrame ends.
            playDelayed = ((playDelaySeconds = json.optInt("playDelayTime")) > 0);
            parseDecode(json.optJSONObject("decode"));
        } catch (Exception e) {
            LOG.error("sessionId not found in padList");
            return false;
        }

        // Runs before the native start and regardless of its result. It needs sessionId to be set
        // above, because sessionId is passed to the connection.
        connectRtmp();
        boolean ret;

        // TextUtils.isEmpty treats null as empty, so start(), which passes null appData, always
        // takes the start path.
        if (TextUtils.isEmpty(appData)) {
            ret = this.nativePlayer.start(padJson, url, property);
        } else {
            ret = this.nativePlayer.startEx(padJson, url, appData, property);
        }

        // playing gates stop's teardown, restartPlay, setResolution, and the forwarding of keys
        // and touches.
        if (ret) {
            playing = true;
        }

        LOG.info("[%8d] startPlay", hashCode());
        return ret;
    }

    /**
     * Builds a fixed AAC LC stereo format at 44100 Hz and 64 kbit/s for the AudioPlayer. Nothing
     * is read from the stream itself.
     */
    private MediaFormat createAacFormat() throws Exception {
        MediaFormat audioFormat = new MediaFormat();
        audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);

        // KEY_IS_ADTS set to 1 tells the codec that each input buffer carries an ADTS header.
        audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);

        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        // 2 bytes AudioSpecificConfig: AAC LC, 44100Hz, 2 channels
        audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));

        return audioFormat;
    }

    /**
     * A failing decoder release is only logged, so audio is still stopped. videoDecoder keeps its
     * reference, and stop() reads its stats afterwards.
     */
    private void releaseVideo() {
        try {
            if (videoDecoder != null) {
                videoDecoder.release();
            }
        } catch (Exception e) {
            LOG.warn("release failed " + e.getMessage());
        }
        stopAudio();
    }

    /**
     * The finally block clears audioPlayer even when stop() throws, so the next accepted audio
     * packet opens a fresh player.
     */
    private void stopAudio() {
        synchronized (audioLock) {
            try {
                if (audioPlayer != null) {
                    audioPlayer.stop();
                }
            } catch (Exception e) {
                LOG.error("mAudioPlayer.stop() error happened.", e);
            } finally {
                audioPlayer = null;
            }
        }
    }

    /**
     * Replaces the native player with a new instance started from the saved padJson, url and
     * playProperty. The appData from startSession is not sent again, and the start result is not
     * checked.
     */
    private void restartPlay() {
        if (!playing) {
            return;
        }

        // 重新打开视频
        nativePlayer.stop();
        // A new listener is attached because the old one was set on the discarded instance.
        nativePlayer = new NativePlayer();
        nativePlayer.setListener(this);
        nativePlayer.start(padJson, url, playProperty);
        LOG.info(String.format(Locale.getDefault(), "[%8d] startPlay (restart)", hashCode()));

        // 重置状态
        if (renderer != null) {
            // Clearing the display's first-frame flag lets the next drawn frame call onFirstFrame
            // again, where it counts as a reconnect. For SWPlayerView, the check that uses this
            // flag is in bindPlayerView.
            renderer.setFirstFrameDrawn(false);
        } else if (playerView != null) {
            playerView.setFirstFrameDrew(false);
        }
    }

    /**
     * The old connection's listener is detached before closing it, so its closing cannot reach
     * onResult and schedule another reopen. A null from RtmpConfigParser means the session has no
     * separate connection.
     */
    private void connectRtmp() {

        if (rtmpConnection != null) {
            rtmpConnection.setListener(null);
            rtmpConnection.close();
        }

        rtmpConnection = RtmpConfigParser.parse(padJson);

        if (rtmpConnection != null) {
            LOG.info("RTMP CONNECT");
            rtmpConnection.setSessionId(sessionId);
            rtmpConnection.setListener(this);
            rtmpConnection.open();
        }
    }

    /**
     * Runs for each new surface. On the first surface it creates the decoder. Later, an
     * AndroidVideoDecoder is released and rebuilt on the new surface, and its SPS, PPS and last
     * key frame are replayed. A decoder of any other type is left as it is.
     */
    @Override
    public void onSurfaceReady() {
        LOG.info("onSurfaceCreated");

        try {
            if (eventListener != null) {
                eventListener.onSurfaceCreated();
            }

            // The cached frames are cleared first, so a rebuild never replays frames saved for an
            // earlier surface.
            spsData = null;
            ppsData = null;
            lastKeyFrame = null;

            surface = null;
            if (renderer != null) {
                surface = renderer.getSurface();
            } else if (playerView != null) {
                surface = playerView.getSurface();
            }

            if (surface != null) {
                if (videoDecoder != null) {
                    // once the old decoder is released, rebuild it on the new surface and replay the cached frames
                    if (videoDecoder instanceof AndroidVideoDecoder) {
                        // While false, onVideoDataReceived drops every frame except type 0, which
                        // replaces lastKeyFrame. The replay then uses the newest key frame that
                        // arrived during the rebuild.
                        decoderReady = false;
                        spsData = ((AndroidVideoDecoder) videoDecoder).getSps();
                        ppsData = ((AndroidVideoDecoder) videoDecoder).getPps();
                        lastKeyFrame = ((AndroidVideoDecoder) videoDecoder).getKeyFrame();
                        // The rebuild runs from the release callback and is posted to the main
                        // thread. The listener is set before release() so it is in place for
                        // that release.
                        try {
                            ((AndroidVideoDecoder) videoDecoder).setReleaseListener(new AndroidVideoDecoder.ReleaseListener() {
                                @Override
                                public void onRelease() {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            videoDecoder = VideoDecoderFactory.create(null, null, surface, null);
                                            videoDecoder.onReady(videoReady);
                                            videoDecoder.start();
                                            decoderReady = true;
                                            // The new decoder gets the decode config before the
                                            // replayed frames.
                                            configSent = false;

                                            // SPS goes in as type 3 and PPS as type 2, ahead of
                                            // the key frame (type 0), so the new decoder has its
                                            // parameter sets before the picture. Because they pass
                                            // through onVideoDataReceived, these frames are
                                            // counted in statistics again.
                                            if (spsData != null && ppsData != null) {
                                                onVideoDataReceived(spsData, 3);
                                                onVideoDataReceived(ppsData, 2);
                                            }

                                            if (lastKeyFrame != null) {
                                                onVideoDataReceived(lastKeyFrame, 0);
                                            }

                                            ((AndroidVideoDecoder) videoDecoder).setWaitKeyFrame(false);

                                            spsData = null;
                                            ppsData = null;
                                            lastKeyFrame = null;
                                        }
                                    });
                                }
                            });
                            videoDecoder.release();

                            if (playProperty != null) {
                                // Sends the resolution level to the native player again.
                                // setResolution ignores it when not playing or when the level is
                                // outside 1 to 4.
                                setResolution(playProperty.getResolutionLevel());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LOG.warn("release failed " + e.getMessage());
                            // decoderReady is set back so onVideoDataReceived feeds the current
                            // decoder again instead of holding frames for a rebuild.
                            decoderReady = true;
                        }
                    }
                } else {
                    // The first surface gets the first decoder, with no frames to replay.
                    videoDecoder = VideoDecoderFactory.create(null, null, surface, null);
                    videoDecoder.onReady(videoReady);
                    videoDecoder.start();
                }
            }
        } catch (Exception e) {
            LOG.info("videoPlayer init error", e);
        }
    }

    /**
     * The first call reports onStarted, delayed by playDelaySeconds seconds when a delay is set. Any
     * later call comes after restartPlay() cleared the display's flag, so it marks a successful
     * reconnect: the retry counter resets and the listener gets onReconnected.
     */
    @Override
    public void onFirstFrame() {

        if (!firstFrameDrawn) {

            LOG.info("play onFirstFrameDrew");

            // A play delay is timed even without a listener, because it also unmutes audio.
            if (eventListener != null || playDelaySeconds > 0) {
                if (playDelaySeconds > 0) {
                    playDelayed = true;

                    LOG.info("play delay start: " + playDelaySeconds);
                    // A playDelaySeconds of 3 becomes a 3000 ms delay. stop() cancels the
                    // pending start through removeCallbacksAndMessages.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LOG.info("play delay finis");
                            playDelayed = false;
                            if (eventListener != null) {
                                eventListener.onStarted();
                            }
                        }
                    }, playDelaySeconds * 1000L);
                } else {
                    // Posted so onStarted runs on the main thread, and so a stop() made before it
                    // runs cancels it.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (eventListener != null) {
                                eventListener.onStarted();
                            }
                        }
                    });
                }
            }
            // Set on either branch, so the delay check above runs once per engine. Audio also
            // starts flowing from this point.
            firstFrameDrawn = true;
            if (statistics != null) {
                statistics.setFirstFrameDrewTime(TIME_FORMAT.format(new Date()));
            }
        } else {

            LOG.info("play reconnect success, retry count = " + reconnectCount);
            // Resetting gives the next error chain an immediate first restart and another five
            // tries.
            reconnectCount = 0;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onReconnected();
                    }
                }
            });

            if (statistics != null) {
                statistics.recordReconnectSuccess();
            }
        }
    }

    /**
     * Only sends native key 158 with action 1 and then 0, and only while playing.
     */
    @Override
    public void sendBackKey() {
        if (!playing) {
            return;
        }

        nativePlayer.sendKeyEvent(1, PadKey.BACK.value());
        nativePlayer.sendKeyEvent(0, PadKey.BACK.value());
    }

    @Override
    public PlayFragment getFragment() {
        return renderer;
    }

    @Override
    public void stop() {
        // Display callbacks are detached and the decoder and audio released even when not playing.
        // The statistics, the pending posts, the native player and the connection are handled only
        // for a playing session.
        LOG.info("[%8d] stopPlay %b", hashCode(), playing);

        if (renderer != null) {
            renderer.setTextureCallback(null);
        } else if (playerView != null) {
            playerView.setPlayerViewEvents(null);
        }
        releaseVideo();

        if (!playing) {
            return;
        }
        playing = false;

        // Only the first end of a session fills these fields; once the end time is set, later
        // writes are skipped.
        if (statistics != null && statistics.isEndTimeEmpty()) {
            if (videoDecoder != null) {
                DecoderStats stats = videoDecoder.getStats();
                statistics.setVideoToDecode(stats.getInputCount());
                statistics.setVideoDecoded(stats.getOutputCount());
                statistics.setVideoRendered(stats.getRendered());
            }
            statistics.setEndTime(TIME_FORMAT.format(new Date()));
        }

        // Cancels the pending onStarted, delayed restarts, connection reopens and listener posts,
        // so none of them fire after stop.
        mainHandler.removeCallbacksAndMessages(null);

        nativePlayer.stop();
        if (rtmpConnection != null) {
            rtmpConnection.setListener(null);
            rtmpConnection.close();
        }
    }

    @Override
    public void sendHomeKey() {
        if (!playing) {
            return;
        }

        nativePlayer.sendKeyEvent(1, PadKey.HOME.value());
        nativePlayer.sendKeyEvent(0, PadKey.HOME.value());
    }

    @Override
    public PlaySessionInfo getPlayInfo() {
        return statistics;
    }

    /**
     * Audio plays only after the first frame is drawn and any play delay has ended. The
     * AudioPlayer is made on the first accepted packet, and again after stopAudio cleared it.
     * Every packet, played or dropped, is counted in statistics.
     */
    public void onAudioDataReceived(byte[] data) {

        if (audioEnabled && firstFrameDrawn && !playDelayed) {
            try {
                if (playing) {
                    if (audioPlayer == null) {
                        // 初始化声音
                        this.audioPlayer = new AudioPlayer(createAacFormat());
                        this.audioPlayer.open();
                        this.audioPlayer.play();
                    }
                    this.audioPlayer.write(data);
                }
            } catch (Exception e) {
                LOG.warn("onAudioDataReceived error:" + e.getMessage());
            }
        }

        if (statistics != null) {
            statistics.recordAudio(data.length);
        }
    }

    /**
     * The resolution is recorded on every call. The decoder and display change only when w and h
     * differ from videoSize. For example, a first report of 720x1280 matches the default and
     * changes nothing.
     */
    public void updateVideoSize(int w, int h) {

        if (statistics != null) {
            statistics.setVideoResolution(w + "x" + h);
        }

        // 调整SurfaceSize
        if (w == videoSize.x && h == videoSize.y) {
            return;
        }
        videoSize.set(w, h);

        if (videoDecoder != null) {
            videoDecoder.onVideoSizeChanged(w, h);
        }

        // The display update reads videoSize when the post runs, so two quick changes both apply
        // the latest size.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.setSurfaceSize(videoSize);
                } else if (playerView != null) {
                    playerView.setVideoSize(videoSize);
                }
            }
        });
    }

    /**
     * 这里处理需要后台重连的
     */
    public void onPlayError(final int status, final int errorFrom, final int errorCode, final String errorMessage) {

        LOG.warn(String.format(Locale.getDefault(),
                "[%8d] onPlayError. status:%d errorFrom:%d errorCode:%d errorMessage:%s",
                hashCode(),
                status,
                errorFrom,
                errorCode,
                errorMessage));

        // 处理重连逻辑
        if (isRetryableError(errorFrom, errorCode) && reconnectCount < 5) {

            if (++reconnectCount == 1) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        restartPlay();
                        LOG.info("play reconnect start, retry count = " + reconnectCount);
                    }
                });

                if (statistics != null) {
                    statistics.setReconnectErrorMsg(TIME_FORMAT.format(new Date())
                            + "  status=" + status
                            + ", errorFrom=" + errorFrom
                            + ", errorCode=" + errorCode
                            + ", errorMessage=" + errorMessage);
                }
            } else {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartPlay();
                        LOG.info("play reconnect start, retry count = " + reconnectCount);
                    }
                }, 3000);
            }

            // reconnectCount has already been incremented, so the listener sees 1 on the first
            // retry.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onReconnecting(reconnectCount, status, errorFrom, errorCode, errorMessage);
                    }
                }
            });

            if (statistics != null) {
                statistics.recordReconnect();
            }

        } else {

            // The error is non-retryable or retries are used up: end the session, then report
            // onError (posted after stop(), which drops every pending post).
            stop();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onError(status, errorFrom, errorCode, errorMessage);
                    }
                }
            });

            // When stop() ran on a playing session it already stamped the end time, so this
            // block fills only when stop() returned early.
            if (statistics != null && statistics.isEndTimeEmpty()) {
                String stamp = TIME_FORMAT.format(new Date());
                statistics.setEndErrorMsg(stamp
                        + "  status=" + status
                        + ", errorFrom=" + errorFrom
                        + ", errorCode=" + errorCode
                        + ", errorMessage=" + errorMessage);
                statistics.setEndTime(stamp);
            }
        }
    }

    /**
     * Only levels 1 to 4 reach the native player, and only while playing. For example, 0 or 5 is
     * ignored.
     */
    public void setResolution(int level) {
        if (!playing) {
            return;
        }

        if (level > 4 || level < 1) {
            return;
        }

        this.nativePlayer.setProperty("resolution", level);
    }

    @Override
    public void onKeyUp(int keyCode, KeyEvent event) {
        if (keyEventsEnabled) {
            sendKeyEvent(true, keyCode, event);
        }
    }

    @Override
    public void onNetSpeed(int videoFrames, int videoBytes, int audioFrames, int audioBytes) {
        // Logs only the video figures, and only when DEBUG_LOG is set. All four values are still
        // passed on to the listener.
        LOG.infoIf(DEBUG_LOG, "video received:%8d %8d", videoFrames, videoBytes);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null) {
                    statusListener.onNetSpeed(videoFrames, videoBytes, audioFrames, audioBytes);
                }
            }
        });
    }

    /**
     * The reported value is delay plus the decoder's decode latency, truncated: delay 10 with 29.7
     * gives 39. The statistics value is computed now and the listener value when the post runs, so
     * the two can differ.
     */
    @Override
    public void onDelay(final int delay) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null && videoDecoder != null) {
                    statusListener.onLatencyChanged(delay + (int) videoDecoder.getDecodeLatency());
                }
            }
        });

        if (statistics != null && videoDecoder != null) {
            statistics.recordLatency(delay + (int) videoDecoder.getDecodeLatency());
        }
    }

    /**
     * Frames saved from the old AndroidVideoDecoder for replay into its replacement. They are
     * cleared once the replay is done.
     */
    byte[] spsData = null;
    byte[] ppsData = null;
    byte[] lastKeyFrame = null;

    Surface surface = null;
    /**
     * False from the release of an AndroidVideoDecoder until its replacement has started, and true
     * otherwise.
     */
    boolean decoderReady = true;

    /**
     * Takes each video NAL unit with its frame type. Units are ignored until a decoder exists, and
     * held back while one is being rebuilt. The first accepted unit posts onReady with autoReady.
     */
    public void onVideoDataReceived(byte[] nal, int type) {

        if (videoDecoder == null) {
            return;
        }

        if (!decoderReady) {
            // keep the latest key frame while the decoder is being rebuilt
            if (type == 0) {
                lastKeyFrame = nal;
            }
            return;
        }

        // 启动视频渲染
        if (!readyNotified) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onReady(autoReady);
                    }
                }
            });
            readyNotified = true;

            if (statistics != null) {
                statistics.setFirstFrameReceivedTime(TIME_FORMAT.format(new Date()));
            }
        }

        // Frames are fed only after the decoder reports started. The decode config goes in once
        // per decoder, before its first frame. Statistics count every frame that reaches this
        // point, whether decoded or not.
        if (videoDecoder.isStarted()) {
            if (!configSent) {
                videoDecoder.configure(videoDecodeJson);
                configSent = true;
            }
            videoDecoder.decodeNal(nal, 0, nal.length, type);
        }

        if (statistics != null) {
            statistics.recordVideo(type, nal.length);
        }
    }

    /**
     * The back key and null events are never forwarded here. Other codes go through KeyCodeMapper,
     * and a result of -1 means no mapping, which returns false. up true sends action 1 and false
     * sends 0, along with the event's meta state.
     */
    public boolean sendKeyEvent(boolean up, int keyCode, KeyEvent event) {
        if (!playing) {
            return false;
        }

        if (keyCode != KeyEvent.KEYCODE_BACK && event != null) {
            int newCode = KeyCodeMapper.mapKeyCode(keyCode);
            if (newCode != -1) {
                return nativePlayer.sendKeyCode(up ? 1 : 0, newCode, event.getMetaState());
            }
        }
        return false;
    }

    @Override
    public void setEngineCallback(EngineCallback engineCallback) {
    }

    @Override
    public void setEventListener(PlayEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void setStatusListener(PlayStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Only PlayFragment and SWPlayerView are handled. Any other object is ignored without notice.
     */
    @Override
    public void bindDisplay(Object view) {
        if (view instanceof PlayFragment) {
            bindRenderer((PlayFragment) view);
        } else if (view instanceof SWPlayerView) {
            bindPlayerView((SWPlayerView) view);
        }
    }

    @Override
    public boolean start(String url, String padJson, SWPlayProperty property) {
        return startPlayInternal(url, padJson, null, property);
    }

    /**
     * Builds appData JSON with packageName under "activity", activityName under "data" and extras
     * as a nested object. For example, a call with only packageName yields {"activity":
     * packageName}. With nothing set it falls back to start(), so the native start is used instead
     * of startEx.
     */
    @Override
    public boolean startSession(String url, String padJson, String packageName, String activityName, Map<String, String> extras, SWPlayProperty property) {
        boolean hasParams = false;

        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(packageName)) {
                json.put("activity", packageName);
                hasParams = true;
            }

            if (!TextUtils.isEmpty(activityName)) {
                json.put("data", activityName);
                hasParams = true;
            }

            if (extras != null && !extras.isEmpty()) {
                json.put("extras", new JSONObject(extras));
                hasParams = true;
            }
        } catch (final Exception e) {
            LOG.warn("parse app data failed " + e.getMessage());
        }

        if (hasParams) {
            return startPlayInternal(url, padJson, json.toString(), property);
        } else {
            return start(url, padJson, property);
        }
    }

    /**
     * Keeps only the "video" sub-object of decode. When decode is absent, videoDecodeJson keeps
     * any value from an earlier start.
     */
    private void parseDecode(JSONObject decode) {
        if (decode == null) {
            LOG.info("decode is null");
            return;
        }

        videoDecodeJson = decode.optJSONObject("video");
    }

    /**
     * Sizes the fragment, then routes its texture, surface and first-frame callbacks back into
     * this engine's own methods.
     */
    private void bindRenderer(PlayFragment fragment) {
        this.renderer = fragment;
        renderer.setSurfaceSize(videoSize);
        renderer.setStreamListeners(this, sampleCallback);
        renderer.setTextureCallback(new PlayFragment.TextureCallback() {
            @Override
            public void onTextureUpdated(SurfaceTexture surface) {
                SWPlayEngine.this.onTextureUpdated(surface);
            }

            @Override
            public void onSurfaceReady() {
                SWPlayEngine.this.onSurfaceReady();
            }

            @Override
            public void onFirstFrame() {
                SWPlayEngine.this.onFirstFrame();
            }
        });
        renderer.setStreamListeners(this, sampleCallback);
    }

    /**
     * The view's callback reports the first frame itself by checking the view's flag, which
     * restartPlay clears so that a frame after a restart counts as a reconnect. Every frame, the
     * first included, also passes its texture to the decoder.
     */
    private void bindPlayerView(SWPlayerView view) {
        playerView = view;
        playerView.setVideoSize(videoSize);
        playerView.createPlayerView(new SWPlayerView.SurfaceCallback() {
            @Override
            public void onFrameUpdated(final SurfaceTexture surface) {
                if (!playerView.isFirstFrameDrew()) {
                    onFirstFrame();//第一帧
                    playerView.setFirstFrameDrew(true);
                }
                onTextureUpdated(surface);
            }

            @Override
            public void onSurfaceCreated(SurfaceTexture surface) {
                onSurfaceReady();
            }
        });
        playerView.setPlayEventHandler(this, sampleCallback);
        // Called right away as well, so a decoder is made now if the view already has a surface
        // instead of waiting for onSurfaceCreated.
        onSurfaceReady();
    }

    ////////////////////////////////////////////////////////////////
    /// KeyEventListener, overide functions to send key event
    ////////////////////////////////////////////////////////////////

    @Override
    public void onKeyDown(int keycode, KeyEvent event) {
        if (keyEventsEnabled) {
            sendKeyEvent(false, keycode, event);
        }
    }

    ////////////////////////////////////////////////////////////////
    /// TextureCallback
    ////////////////////////////////////////////////////////////////
    @Override
    public void onTextureUpdated(SurfaceTexture st) {
        // Hands each updated texture to the current decoder. Textures that arrive before a decoder
        // exists are dropped.
        if (videoDecoder != null) {
            videoDecoder.setSurfaceTexture(st);
        }
    }

    ////////////////////////////////////////////////////////////////
    /// PlayerListener
    ////////////////////////////////////////////////////////////////
    @Override
    public void onOpened() {
        // A successful open restarts the budget of ten reopen attempts.
        retryCount = 0;
        LOG.info("onPlayConnected");
    }

    /**
     * Channel 1 carries audio and channel 2 carries video, with type used as the frame type; any
     * other channel is only logged.
     */
    @Override
    public void onData(int channel, byte[] data, int type) {
        switch (channel) {
            case 1:
                onAudioDataReceived(data);
                break;
            case 2:
                onVideoDataReceived(data, type);
                break;
            default:
                LOG.error("????");
                break;
        }
    }

    /**
     * Runs when the separate connection ends. While playing, a reopen is tried 2000 ms later. Once
     * retryCount has reached 10, the session fails through onPlayError with errorFrom 6, which
     * isRetryableError rejects, so the session stops.
     */
    @Override
    public void onResult(boolean unexpected, final Exception exception) {
        if (!playing) {
            LOG.info("seemly stopped by user");
            return;
        }

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because stop may have run during the 2000 ms wait.
                if (playing) {
                    if (retryCount++ < 10) {
                        connectRtmp();
                    } else {
                        onPlayError(1,
                                6,
                                -1,
                                exception == null ? null : exception.getMessage());
                    }
                }
            }
        }, 2000);

    }

    @Override
    public void onVideoSize(int width, int height) {
        this.updateVideoSize(width, height);
    }

    /**
     * Only errorFrom decides, and errorCode is not read. For example, 0 and 2 are retried, and the
     * 6 sent from onResult is not.
     */
    private boolean isRetryableError(int errorFrom, int errorCode) {
        return errorFrom == 0 || errorFrom == 2;
    }
}
