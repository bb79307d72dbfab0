/*
 * Runs one cloud-pad play session. startPlay sends a ConnectTask; onConnected stores the play and
 * session ids, creates the engine, binds the view, starts it, reports session start and schedules
 * keepalive on the main-looper handler. stop sets stopped, cancels pending keepalives, stops the
 * engine, uploads its stats and disconnects. Listeners and the view are read when the connect
 * succeeds, so set them before startPlay; the stopped flag covers a connect that completes after
 * stop.
 */
package app.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.caldalor.player.core.PlayEventListener;
import com.caldalor.player.core.PlaySessionInfo;
import com.caldalor.player.core.SWPlayEngine;
import com.caldalor.player.core.SWPlayProperty;
import com.caldalor.player.core.view.SWPlayerView;
import com.caldalor.player.playinterface.model.BaseEvent;
import com.caldalor.player.playinterface.model.PlaySdkV2Event;
import com.caldalor.player.playinterface.model.PlaySessionStats;
import com.caldalor.player.playinterface.model.PlayStatus;

import java.util.ArrayList;
import java.util.List;

import app.player.util.DeviceInfoUtil;
import app.player.util.NetworkTypeUtil;
import player.sdk.net.ConnectTask;
import player.sdk.net.DisconnectTask;
import player.sdk.net.KeepAliveTask;
import player.sdk.net.NetworkTask;
import player.sdk.net.ReportTask;
import stream.remote.player.engine.EngineCallback;
import stream.remote.player.engine.EngineStateCallback;

/**
 * 播放控制: connects a cloud pad (connectDevice), plays it with SWPlayEngine into the view, keeps
 * the play alive and reports it, and disconnects on stop.
 */
public class PlayController {
    private static final PlayLogger log = PlayLogger.getDefaultLogger("PlayController");

    /**
     * The play-time countdown's listener; this app sets none.
     */
    public interface TimerListener {
    }

    /**
     * Only keepalive posts use it, which lets stop cancel them all with
     * removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayReporter reporter = new PlayReporter();
    private PlayerEventListener playerEventListener;
    private EngineStateCallback engineStateCallback;
    private EngineCallback engineCallback;
    private TimerListener timerListener;
    private SWPlayerView view;
    private Context context;
    private SWPlayEngine engine;
    private String playId;
    private String sessionId;
    private int tryPlayTime;
    private long startTime;
    /**
     * Set by stop and never cleared, so after stop any connect result is disconnected at once and
     * a connect failure is only logged.
     */
    private boolean stopped;

    /**
     * Only errors, reconnects and the first start act: errors go to engineCallback, reconnects are
     * reported with their code and message, and onStarted passes tryPlayTime to onFirstFrame.
     */
    private final PlayEventListener engineEvents = new PlayEventListener() {
        @Override
        public void onReady(boolean exchange) {
        }

        @Override
        public void onError(int status, int from, int code, String message) {
            if (engineCallback != null) {
                engineCallback.onError(status, from, code, message);
            }
        }

        @Override
        public void onReconnecting(int retry, int status, int from, int code, String message) {
            reporter.reportEventWithMessage(context, code, message);
        }

        @Override
        public void onSurfaceCreated() {
        }

        @Override
        public void onReconnected() {
        }

        @Override
        public void onStarted() {
            if (engineStateCallback != null) {
                engineStateCallback.onFirstFrame(tryPlayTime);
            }
        }
    };

    public void setPlayerEventListener(PlayerEventListener listener) {
        this.playerEventListener = listener;
    }

    public void setEngineStateCallback(EngineStateCallback callback) {
        this.engineStateCallback = callback;
    }

    /**
     * Also applied to a running engine; otherwise onConnected gives it to the engine it creates.
     */
    public void setEngineCallback(EngineCallback callback) {
        this.engineCallback = callback;
        if (engine != null) {
            engine.setEngineCallback(callback);
        }
    }

    public void setTimerListener(TimerListener listener) {
        this.timerListener = listener;
    }

    /**
     * Must be set before the connect succeeds, since onConnected binds whatever view is set at
     * that moment.
     */
    public void setView(SWPlayerView view) {
        this.view = view;
    }

    /**
     * Asks the server for padCode; a refused connect reaches onError.
     */
    public void startPlay(Context context, String padCode, String packageName, long onlineTime, String channelId) {
        // The application context is kept instead of the caller's, and later serves keepalive,
        // reporting and disconnect.
        this.context = context.getApplicationContext();
        ConnectTask task = new ConnectTask(null, packageName, false, null, padCode, onlineTime, channelId);
        task.setCallback(new NetworkTask.Callback() {
            @Override
            public void onSuccess(@NonNull NetworkTask task) {
                onConnected((ConnectTask) task);
            }

            @Override
            public void onFailure(@NonNull NetworkTask task, @NonNull String message) {
                log.warn("connect failed " + message);
                // A connect failure is reported with -1 for status and from, plus the task's
                // status code.
                if (!stopped && engineCallback != null) {
                    engineCallback.onError(-1, -1, task.getStatusCode(), message);
                }
            }
        });
        task.startRequest(this.context);
    }

    /**
     * Runs on a successful connect and turns it into a running engine.
     */
    private void onConnected(ConnectTask task) {
        // The ids are stored before the stopped check, so disconnect has a playId to release when
        // stop came first.
        playId = task.getPlayId();
        sessionId = task.getSessionId();
        tryPlayTime = task.getTryPlayTime();
        if (stopped) {
            disconnect();
            return;
        }
        if (playerEventListener != null) {
            playerEventListener.onEvent(task.getPadCode(), task.getResultInfo());
        }
        reporter.parseConnectInfo(playId, task.getPackageName(), task.getPadCode(), task.getResultInfo());
        // A fresh engine per connect; listener, callback and view are attached before start so no
        // early event is missed.
        engine = new SWPlayEngine();
        engine.setEventListener(engineEvents);
        engine.setEngineCallback(engineCallback);
        engine.bindDisplay(view);
        // Start of the play duration that reportStats measures.
        startTime = System.currentTimeMillis();
        // the engine takes the package name as its session url
        if (!engine.start(task.getPackageName(), task.getResultInfo(), buildProperty(task.getPlayConfigs()))) {
            // A failed start takes the same error path as engine errors, with -1 codes; no session
            // start is reported and no keepalive is scheduled, but engine stays set so stop still
            // stops it.
            engineEvents.onError(-1, -1, -1, "engine start failed");
            return;
        }
        reporter.reportEvent(context, PlayReporter.TYPE_SESSION_START);
        keepAlive(task.getRenewKeepTime());
    }

    /**
     * The default conf (isdef) or else the first, read by the conf keys' meaning.
     */
    private static SWPlayProperty buildProperty(List<PlayStatus> configs) {
        SWPlayProperty property = new SWPlayProperty();
        if (configs == null || configs.isEmpty()) {
            return property;
        }
        PlayStatus conf = configs.get(0);
        for (PlayStatus config : configs) {
            if (config.isDefaultConf()) {
                conf = config;
                break;
            }
        }
        property.setEnableAudio(conf.isAudioEnabled());         // c_audio
        property.setBitrate(conf.getBitrate());                 // c_bitrate
        property.setMaxIdr(conf.getGop());                      // c_gop
        property.setFps(conf.getMaxFps());                      // c_maxfps
        property.setResolutionLevel(conf.getResolutionLevel()); // c_devlevel
        property.setQualityLevel(conf.getQualityLevel());       // c_level
        property.setEncodeType(conf.getEncodeType());           // c_encodetype
        return property;
    }

    /**
     * Sends keepalive every renewKeepTime seconds until stop.
     */
    private void keepAlive(final int seconds) {
        // Zero or a negative period turns keepalive off.
        if (seconds <= 0) {
            return;
        }
        // The first keepalive is sent one period after start and each run reposts itself, so 30
        // gives a request every 30000 ms; failures are logged and reported but do not end the
        // loop, which stops only when stop clears the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeepAliveTask task = new KeepAliveTask(playId);
                task.setCallback(new NetworkTask.Callback() {
                    @Override
                    public void onSuccess(@NonNull NetworkTask task) {
                    }

                    @Override
                    public void onFailure(@NonNull NetworkTask task, @NonNull String message) {
                        log.warn("keepalive failed " + message);
                        reporter.reportEvent(context, PlayReporter.TYPE_KEEP_ALIVE_CHECK);
                    }
                });
                task.startRequest(context);
                handler.postDelayed(this, seconds * 1000L);
            }
        }, seconds * 1000L);
    }

    /**
     * The pad's BACK key.
     */
    public void sendBackKey() {
        // Ignored before the connect succeeds and after stop, while engine is null.
        if (engine != null) {
            engine.sendBackKey();
        }
    }

    /**
     * The pad's HOME key.
     */
    public void sendHomeKey() {
        if (engine != null) {
            engine.sendHomeKey();
        }
    }

    /**
     * Stops the engine, reports the session's stats and disconnects the play.
     */
    public void stop() {
        // stopped is set first so a pending connect sees it; the handler is cleared so no
        // keepalive follows the disconnect.
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        if (engine != null) {
            engine.stop();
            // Stats are read after the engine stops and before the reference is dropped.
            reportStats(engine.getPlayInfo());
            engine = null;
        }
        disconnect();
    }

    /**
     * playId is cleared after sending, so repeated calls send at most one disconnect per play; the
     * task has no callback, so its result is not checked.
     */
    private void disconnect() {
        if (playId != null) {
            DisconnectTask task = new DisconnectTask(playId);
            task.setSessionId(sessionId);
            task.startRequest(context);
            playId = null;
        }
    }

    /**
     * A null info uploads nothing; otherwise one event carrying session and device stats is sent.
     */
    private void reportStats(PlaySessionInfo info) {
        if (info == null) {
            return;
        }
        PlaySessionStats stats = new PlaySessionStats();
        stats.fillFrom(info);
        stats.setPackageName(context.getPackageName());
        stats.setPhoneModel(Build.MODEL);
        stats.setPhoneOsVersionCode(String.valueOf(Build.VERSION.SDK_INT));
        stats.setPhoneOsVersionName(Build.VERSION.RELEASE);
        stats.setPhoneResolution(DeviceInfoUtil.getDeviceResolution(context));
        stats.setPhoneNetType(NetworkTypeUtil.getNetworkType(context));
        // Any orientation other than landscape, undefined included, is reported as "portrait".
        stats.setPhoneScreenOrientation(context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        // Whole seconds since the engine start, truncated: 125400 ms gives 125.
        stats.setPlayDuration((int) ((System.currentTimeMillis() - startTime) / 1000));
        PlaySdkV2Event event = new PlaySdkV2Event();
        event.setData(stats);
        List<BaseEvent> records = new ArrayList<>();
        records.add(event);
        new ReportTask(records).startUpload(context);
    }
}
