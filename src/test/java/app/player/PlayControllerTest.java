/*
 * Robolectric tests that run PlayController, ConnectTask, PlayReporter and PlayLogger against
 * PlaySdkServerStandIn. Listener callbacks are recorded as short strings in events. Server-side
 * effects are read from PlaySdkServerStandIn.calls and its decoded events, and key traffic from
 * the "NativePlayer" log tag. Every asynchronous step is awaited through waitFor, which pumps the
 * paused main looper while background work runs.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.caldalor.player.core.view.SWPlayerView;

import dartside.Calls;
import dartside.PlaySdkServerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import player.sdk.net.ConnectTask;

/** A play session as GamePlayer drives it, against the play-SDK and log stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlayControllerTest {
    /**
     * Synchronized because listeners may add to it while the test thread polls it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    /**
     * Holds the last data given to the player event listener: JSON text that carries the
     * sessionId.
     */
    private String connectInfo;

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds. Each round moves the main looper 50 ms of virtual time and
        // sleeps 20 ms of real time for worker threads, which is about 15 s of looper time and 6 s
        // of sleep before the final assert fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The data of the events that the log server decoded, of that name and play or session. */
    private static List<JSONObject> logged(String name, String playId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : PlaySdkServerStandIn.events) {
            JSONObject data = event.optJSONObject("eventData");
            // optString with a fallback: an event without "playId" is matched by its
            // "playSession", so the stats event keyed by session id is found the same way as one
            // keyed by play id.
            if (event.optString("eventName").equals(name) && playId.equals(data.optString("playId", data.optString("playSession")))) {
                found.add(data);
            }
        }
        return found;
    }

    private PlayController controller() {
        PlayController controller = new PlayController();
        // Each listener appends a tagged string such as "first 300" or "error 403 ...", so tests
        // can wait on the strings or compare them in order.
        controller.setPlayerEventListener((padCode, data) -> {
            connectInfo = data;
            events.add("event " + padCode);
        });
        controller.setEngineStateCallback(time -> events.add("first " + time));
        controller.setEngineCallback((status, from, code, message) -> events.add("error " + code + " " + message));
        controller.setView(new SWPlayerView(app));
        return controller;
    }

    @Before
    public void start() {
        // Built only for its side effects; the instance is discarded.
        new Calls();
        app = RuntimeEnvironment.getApplication();
        // init must succeed with three empty strings and user "user1"; the app key and secret then
        // come from PlaySdkServerStandIn.
        assertTrue(PlayerLoader.init("", "", "", "user1"));
        PlayerLoader.setAppKey(PlaySdkServerStandIn.APP_KEY);
        PlayerLoader.setAppSecret(PlaySdkServerStandIn.APP_SECRET);
    }

    @Test
    public void playsAPadFromConnectToDisconnect() throws Exception {
        PlayController controller = controller();
        controller.startPlay(app, "padA", "com.example.game", 300, "channel1");
        // The first frame reports the tryPlayTime that startPlay was given, 300.
        waitFor(() -> events.contains("first 300"));
        assertEquals("event padA", events.get(0));
        // At this point the latest server call is the connect, so stripping "connectDevice "
        // leaves the play id used for keepalive and disconnect.
        String connect = PlaySdkServerStandIn.calls.get(PlaySdkServerStandIn.calls.size() - 1);
        String playId = connect.substring("connectDevice ".length());
        waitFor(() -> PlaySdkServerStandIn.calls.contains("keepalive " + playId));

        controller.sendBackKey();
        controller.sendHomeKey();
        controller.stop();
        waitFor(() -> PlaySdkServerStandIn.calls.contains("disconnect " + playId));
        List<String> keys = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativePlayer")) {
            if (item.msg.startsWith("key")) {
                keys.add(item.msg);
            }
        }
        // Each key gives two log entries, first with 1 and then with 0; the back key's entries
        // carry 158 and the home key's carry 172, in call order.
        assertEquals("[key 1 158, key 0 158, key 1 172, key 0 172]", keys.toString());
        // the start report and the session's stats, as the log server decoded them
        String sessionId = new JSONObject(connectInfo).getString("sessionId");
        waitFor(() -> logged("playv2", playId).size() == 1 && logged("playsdkv2", sessionId).size() == 1);
        assertEquals(1003, logged("playv2", playId).get(0).getInt("action"));
        JSONObject stats = logged("playsdkv2", sessionId).get(0);
        assertEquals("padA", stats.getString("padCode"));
        // The stats report must count both video and audio packets.
        assertTrue(stats.getInt("videoCount") > 0 && stats.getInt("audioCount") > 0);
    }

    @Test
    public void refusedConnectsReachOnError() throws Exception {
        // With a tryPlayTime of 0, the connect fails and reaches the engine callback as code 403.
        controller().startPlay(app, "padA", "com.example.game", 0, "channel1");
        waitFor(() -> events.size() == 1);
        assertTrue(events.get(0), events.get(0).startsWith("error 403 connectDevice network error"));
        // A wrong secret gives an HTTP 401, reported with code -1.
        PlayerLoader.setAppSecret("other");
        controller().startPlay(app, "padA", "com.example.game", 300, "channel1");
        waitFor(() -> events.size() == 2);
        assertEquals("error -1 http status error:401", events.get(1));

        // without a tryPlayTime the rest of the answer still counts
        PlayerLoader.setAppSecret(PlaySdkServerStandIn.APP_SECRET);
        ConnectTask task = new ConnectTask("app1", "com.example.game", false, null, null, 0, null);
        task.startRequest(app);
        // Polled until both the play id and the result info are set, because startRequest returns
        // before the answer arrives.
        waitFor(() -> task.getPlayId() != null && task.getResultInfo() != null);
        // Joining the two values into one string checks both in a single assert: tryPlayTime 600
        // and renewKeepTime 5, read from the server's answer.
        assertEquals(600 + " " + 5, task.getTryPlayTime() + " " + task.getRenewKeepTime());
    }

    @Test
    public void reportsEachEventAsItWasAndLogsByLevel() throws Exception {
        PlayReporter reporter = new PlayReporter();
        reporter.parseConnectInfo("reported", "com.example.game", "padA", "{}");
        // both tasks are sent only after both reports were made
        List<Runnable> tasks = new ArrayList<>();
        // Replacing the AsyncTask executor with the list's add holds each report's task instead of
        // running it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        reporter.reportEvent(app, PlayReporter.TYPE_SCREEN_RESIZE);
        reporter.reportEvent(app, PlayReporter.TYPE_SCREEN_ROTATE);
        // Each held task then runs on its own thread, so the two reports race.
        tasks.forEach(task -> new Thread(task).start());
        waitFor(() -> logged("playv2", "reported").size() == 2);
        List<Integer> actions = new ArrayList<>();
        for (JSONObject event : logged("playv2", "reported")) {
            actions.add(event.getInt("action"));
        }
        // Sorted because the two threads may finish in either order.
        Collections.sort(actions);
        assertEquals("[1013, 1014]", actions.toString());

        PlayLogger.setEnabled(true);
        PlayLogger.getDefaultLogger("Shown").warn("warn");
        // A logger created with level ERROR drops warn, while the default logger prints it; both
        // tags get the "[PI]" prefix.
        PlayLogger.getLogger("Hidden", Log.ERROR).warn("warn");
        assertEquals(1, ShadowLog.getLogsForTag("[PI]Shown").size());
        assertEquals(0, ShadowLog.getLogsForTag("[PI]Hidden").size());
    }
}
