/*
 * Robolectric tests of the play engine's parts: SWPlayEngine sessions fed by StandIns' RTMP and
 * delay servers, the video decoders, PlaySurfaceView's key mapping, RtmpConnection,
 * SWPlayEngineAlt and DelayClient. Native player calls are read back as "NativePlayer" log
 * messages, decoder state through its stats text, and private output threads through
 * ReflectionHelpers. waitFor pumps the paused main looper in a step size chosen per test while
 * real threads run. The DelayClient tests talk to small one-client socket servers built here and
 * measure the client's CPU use with ThreadMXBean.
 */
package com.caldalor.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.caldalor.player.core.decoder.AndroidVideoDecoder;
import com.caldalor.player.core.decoder.MediaCodecDecoder;
import com.caldalor.player.core.view.SWPlayerView;

import dartside.Calls;
import dartside.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The engine as the play controller drives it: a session from a pad JSON, shown in an SWPlayerView. */
@RunWith(RobolectricTestRunner.class)
public class SWPlayEngineTest {
    /**
     * Filled by listener callbacks that may run on playback threads while the test thread polls.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private static void waitFor(long stepMs, BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds, each moving the main looper stepMs of virtual time and sleeping
        // 30 ms. A 1000 ms step allows up to 300 s of looper time, so long main-looper delays can
        // pass within the rounds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(30);
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> nativeCalls() {
        // Returns the messages under "NativePlayer" in the order they were logged; the tests
        // compare them as the native call sequence.
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativePlayer")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private SWPlayEngine engine(SWPlayerView view) {
        SWPlayEngine engine = new SWPlayEngine();
        // Only latency changes are recorded; net speed is ignored.
        engine.setStatusListener(new PlayStatusListener() {
            @Override
            public void onLatencyChanged(int latency) {
                events.add("latency");
            }

            @Override
            public void onNetSpeed(int videoFrames, int videoBytes, int audioFrames, int audioBytes) {
            }
        });
        engine.bindDisplay(view);
        return engine;
    }

    @Test
    public void playsAnRtmpSessionIntoThePlayerView() throws Exception {
        new Calls();
        AtomicInteger last = new AtomicInteger();
        AtomicBoolean smallerAfterLarger = new AtomicBoolean();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // compareAndSet from false can only set true, so the flag latches at the first audio
            // write shorter than the one before it, for example 120 bytes then 90; a sequence that
            // only grows leaves it false.
            smallerAfterLarger.compareAndSet(false, data.length < last.getAndSet(data.length));
        });
        SWPlayerView view = new SWPlayerView(RuntimeEnvironment.getApplication());
        SWPlayEngine engine = engine(view);
        // The pad JSON gives the session id, a play delay, and one RTMP server on StandIns' port,
        // along with its delay probe's address.
        assertTrue(engine.start("cs://pad", "{\"sessionId\":\"s1\",\"playDelayTime\":1,\"rtmpServers\":[{\"rtmpUrl\":"
                + "\"rtmp://127.0.0.1:" + StandIns.rtmpPort + "/live/s1\",\"delayIp\":\"127.0.0.1\",\"delayPort\":"
                + StandIns.delayPort + "}]}", new SWPlayProperty()));
        PlaySessionInfo info = engine.getPlayInfo();

        // sample.flv: 46 AAC packets, SPS, PPS, 2 key and 8 P frames of 120x90; audio plays once the
        // first frame is drawn and the play delay is over, with or without an event listener
        waitFor(50, () -> info.getFirstFrameDrewTime() != null && smallerAfterLarger.get());
        // Video counts every SPS, PPS, key and P frame: 1 + 1 + 2 + 8 = 12.
        waitFor(50, () -> info.getAudioCount() >= 46 && info.getVideoCount() >= 12);
        assertEquals(46, info.getAudioCount());
        assertEquals(4283, info.getAudioSize());
        assertEquals("1 1 2 8 7263", info.getVideoCountSps() + " " + info.getVideoCountPps() + " "
                + info.getVideoCountI() + " " + info.getVideoCountP() + " " + info.getVideoSize());
        assertEquals("120x90", info.getVideoResolution());
        // the delay probe's latency, then a reconnect once the stream has ended
        waitFor(50, () -> events.contains("latency") && info.getLatencySampleCount() > 0);
        // More than 46 audio packets means the file's packets arrived again through the reconnect.
        waitFor(50, () -> info.getAudioCount() > 46);

        engine.sendBackKey();
        engine.sendHomeKey();
        engine.setResolution(2);
        // Resolution 9 makes no native call; only the 2 appears as a property.
        engine.setResolution(9);
        View gl = view.getChildAt(0);
        // Laid out at 300x400 so the touch can be scaled to the 120x90 stream.
        gl.layout(0, 0, 300, 400);
        // (75, 100) scales to 75 × 120 / 300 = 30 and 100 × 90 / 400 = 22.5, which is kept as 22.
        gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 75, 100, 0));
        engine.stop();
        List<String> calls = nativeCalls();
        assertEquals("[start ok, key 1 158, key 0 158, key 1 172, key 0 172, property resolution 2, touch 0 1 30,22, stop]",
                calls.toString());
        assertTrue(info.getVideoToDecode() > 0 && info.getVideoRendered() > 0);
    }

    @Test
    public void reportsErrorsAfterItsRetries() throws Exception {
        new Calls();
        SWPlayEngine engine = engine(new SWPlayerView(RuntimeEnvironment.getApplication()));
        // Records restarts and the final error; onError is tagged with from and code, for example
        // "info 6 -1".
        engine.setEventListener(new PlayEventListener() {
            public void onReady(boolean autoReady) {}
            public void onError(int status, int from, int code, String msg) { events.add("info " + from + " " + code); }
            public void onReconnecting(int retry, int status, int from, int code, String msg) { events.add("retry " + retry); }
            public void onSurfaceCreated() {}
            public void onReconnected() {}
            public void onStarted() {}
        });
        // the native player refuses a pad JSON without a sessionId: five restarts, then the end
        engine.start("cs://pad", "{\"padList\":[]}", new SWPlayProperty());
        waitFor(1000, () -> events.contains("info 0 -1"));
        // Five earlier entries come before the final error, matching the five restarts.
        assertEquals(events.toString(), "info 0 -1", events.get(5));

        // an RTMP server that refuses: ten reconnects, then the session ends with errorFrom 6
        events.clear();
        int refused;
        // Binding port 0 takes a free port, and closing the socket releases it, so connects to
        // that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = socket.getLocalPort();
        }
        engine.start("cs://pad", "{\"sessionId\":\"s2\",\"rtmpServers\":[{\"rtmpUrl\":\"rtmp://127.0.0.1:" + refused + "/live\"}]}",
                new SWPlayProperty());
        waitFor(500, () -> events.contains("info 6 -1"));
        // Even the failed session ends with stop as the last native call.
        assertEquals("stop", nativeCalls().get(nativeCalls().size() - 1));
    }

    @Test
    public void waitsForAKeyFrameOnlyWhenAsked() {
        AndroidVideoDecoder decoder = new AndroidVideoDecoder(null);
        decoder.setWaitKeyFrame(true);
        // The same NAL is fed twice. While waiting for a key frame it is counted as received (net)
        // but not queued; once waiting is off it is queued, giving net=2, enq=1.
        decoder.decodeNal(new byte[]{0, 0, 0, 1, 0x41}, 0, 5, 1);
        decoder.setWaitKeyFrame(false);
        decoder.decodeNal(new byte[]{0, 0, 0, 1, 0x41}, 0, 5, 1);
        decoder.release();
        assertTrue(decoder.getStats().toString(), decoder.getStats().toString().contains("net=2, enq=1"));
    }

    @Test
    public void keyboardKeysReachTheListenerPressedThenReleasedAndMapped() {
        List<String> keys = new ArrayList<>();
        PlaySurfaceView view = new PlaySurfaceView(RuntimeEnvironment.getApplication());
        view.setKeyEventListener(new KeyEventListener() {
            public void onKeyDown(int keyCode, KeyEvent event) { keys.add("down " + KeyCodeMapper.mapKeyCode(keyCode)); }
            public void onKeyUp(int keyCode, KeyEvent event) { keys.add("up " + KeyCodeMapper.mapKeyCode(keyCode)); }
        });
        for (int code : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_SHIFT_LEFT,
                KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_NUMPAD_5, KeyEvent.KEYCODE_VOLUME_UP}) {
            // Each key is sent down then up, so the listener sees one pair per key, in loop order.
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // The pairs follow the loop order as KeyCodeMapper.mapKeyCode maps them: A 30, ESCAPE 1,
        // SHIFT_LEFT 42, PAGE_UP 104, NUMPAD_5 76, VOLUME_UP 115.
        assertEquals("[down 30, up 30, down 1, up 1, down 42, up 42, down 104, up 104, down 76, up 76, down 115, up 115]",
                keys.toString());
    }

    @Test
    public void aReplacedCodecsOutputThreadEnds() throws Exception {
        // a full input queue rebuilds the AndroidVideoDecoder's codec and output thread
        AndroidVideoDecoder decoder = new AndroidVideoDecoder(null);
        decoder.setWaitKeyFrame(false);
        decoder.start();
        decoder.decodeNal(new byte[]{0, 0, 0, 1, 0x41}, 0, 5, 1);
        // outputThread is private, so ReflectionHelpers reads it; this is the first codec's
        // thread.
        Thread first = ReflectionHelpers.getField(decoder, "outputThread");
        // These 200 further units fill the input queue and force the rebuild.
        for (int i = 0; i < 200; i++) {
            decoder.decodeNal(new byte[]{0, 0, 0, 1, 0x41}, 0, 5, 1);
        }
        assertNotSame(first, ReflectionHelpers.getField(decoder, "outputThread"));
        // The old output thread must finish within 2 s instead of living on beside the new one.
        first.join(2000);
        assertFalse(first.isAlive());
        decoder.release();

        // a second start sets the MediaCodecDecoder's codec and output thread up again
        MediaCodecDecoder codecDecoder = new MediaCodecDecoder(null);
        codecDecoder.start();
        // The MediaCodecDecoder sets outputThread after start returns, so the test polls for it.
        waitFor(50, () -> ReflectionHelpers.getField(codecDecoder, "outputThread") != null);
        Thread old = ReflectionHelpers.getField(codecDecoder, "outputThread");
        codecDecoder.start();
        waitFor(50, () -> ReflectionHelpers.getField(codecDecoder, "outputThread") != old);
        old.join(2000);
        assertFalse(old.isAlive());
        codecDecoder.release();
    }

    private static long logged(String tag, String msg) {
        // Counts the log items under the tag whose message equals msg exactly.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> msg.equals(item.msg)).count();
    }

    @Test
    public void givesTheDecodeConfigToTheDecoderRebuiltOnANewSurface() throws Exception {
        new Calls();
        SWPlayEngine engine = engine(new SWPlayerView(RuntimeEnvironment.getApplication()));
        // the display's surface is created before any video has come: the codec-less decoder is rebuilt
        engine.onSurfaceReady();
        // The decode block carries a video mediaFormat with "low-latency" set to 1 for the rebuilt
        // decoder.
        assertTrue(engine.start("cs://pad", "{\"sessionId\":\"s3\",\"decode\":{\"video\":{\"mediaFormat\":{\"low-latency\":1}}},"
                + "\"rtmpServers\":[{\"rtmpUrl\":\"rtmp://127.0.0.1:" + StandIns.rtmpPort + "/live/s3\"}]}", new SWPlayProperty()));
        // The message is logged once per rebuild, so after the second surface the count rises from
        // 1 to 2.
        waitFor(50, () -> logged("[PC]VideoPlayer2", "put 1 media vendor") == 1);
        // the display's surface is created again: the decoder is rebuilt on it
        engine.onSurfaceReady();
        waitFor(50, () -> logged("[PC]VideoPlayer2", "put 1 media vendor") == 2);
        engine.stop();
    }

    @Test
    public void rtmpConnectionOpensAgainAfterItsStreamEnded() throws Exception {
        // Starts the loopback servers whose RTMP port the connection uses.
        StandIns.start();
        AtomicInteger opened = new AtomicInteger();
        AtomicInteger ended = new AtomicInteger();
        RtmpConnection connection = new RtmpConnection("rtmp://127.0.0.1:" + StandIns.rtmpPort + "/live/s4", 1935);
        connection.setListener(new Player.PlayerListener() {
            public void onNetSpeed(int videoFrames, int videoBytes, int audioFrames, int audioBytes) {}
            public void onVideoSize(int width, int height) {}
            public void onData(int channel, byte[] data, int type) {}
            // onResult counts the stream's ends and onOpened counts opens, one of each per open.
            public void onResult(boolean unexpected, Exception exception) { ended.incrementAndGet(); }
            public void onDelay(int delay) {}
            public void onOpened() { opened.incrementAndGet(); }
        });
        connection.open();
        waitFor(50, () -> ended.get() == 1);
        // A second open on the same object after the end must open and end again.
        connection.open();
        waitFor(50, () -> ended.get() == 2);
        assertEquals(2, opened.get());
    }

    @Test
    public void altEngineStartsSendsKeysAndStops() {
        SWPlayEngineAlt engine = new SWPlayEngineAlt();
        engine.setEventListener(null);
        // start returns true even with a null event listener.
        assertTrue(engine.start("cache", "cs://pad", new SWPlayProperty()));
        engine.sendKeyEvent(false, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        engine.stop();
        // Only the key reaches the native log; stop adds no "NativePlayer" message for this
        // engine.
        assertEquals("[keycode 0 30 0]", nativeCalls().toString());
    }

    /**
     * A delay server on loopback: its first client's handshake gets the given answer; then it waits
     * up to 1 s for the client to end (-1), and ends the connection itself, with a reset if asked.
     */
    private static ServerSocket delayServer(byte[] answer, AtomicInteger clientEnd, boolean reset) throws Exception {
        // Listens on port 0 of the loopback address with a backlog of 50; the thread serves only
        // the first client.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                // Reads the handshake: one byte, then two blocks, each preceded by its int length.
                in.readByte();
                in.readFully(new byte[in.readInt()]);
                in.readFully(new byte[in.readInt()]);
                client.getOutputStream().write(answer);
                client.setSoTimeout(1000);
                // With linger on and a zero timeout, closing sends a reset instead of a normal
                // close.
                client.setSoLinger(reset, 0);
                // Records -1 when the client closes within the 1 s timeout; a timeout or any other
                // exception records -2.
                clientEnd.set(in.read());
            } catch (Exception e) {
                clientEnd.set(-2);
            }
        }).start();
        return server;
    }

    private static DelayClient delayClient(ServerSocket server) {
        DelayClient client = new DelayClient("127.0.0.1", server.getLocalPort());
        // The session id s5 is set before start.
        client.setSessionId("s5");
        client.start();
        return client;
    }

    @Test
    public void delayClientClosesTheConnectionOfAFailedHandshake() throws Exception {
        // clientEnd starts at -3, so the wait can tell when the server thread has recorded an end.
        AtomicInteger clientEnd = new AtomicInteger(-3);
        try (ServerSocket server = delayServer(new byte[]{2, 0, 0, 0, 0}, clientEnd, false)) {
            DelayClient client = delayClient(server);
            waitFor(50, () -> clientEnd.get() != -3);
            client.stop();
            // -1 shows that the client closed its side after the failed handshake, rather than the
            // read timing out.
            assertEquals(-1, clientEnd.get());
        }
    }

    @Test
    public void delayClientRestsOnceTheServerEndsItsConnection() throws Exception {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeByte(3);
        out.writeInt(9);
        out.write("127.0.0.1".getBytes());
        out.writeInt(8);
        out.writeLong(System.currentTimeMillis());
        // the server answers the handshake, then closes the connection, or resets it
        for (boolean reset : new boolean[]{false, true}) {
            AtomicInteger clientEnd = new AtomicInteger(-3);
            try (ServerSocket server = delayServer(reply.toByteArray(), clientEnd, reset)) {
                DelayClient client = delayClient(server);
                waitFor(50, () -> clientEnd.get() != -3);
                // The half-second pause lets the client react to the end before CPU time is
                // sampled.
                Thread.sleep(500);
                long cpu = delayClientCpuNanos();
                Thread.sleep(1000);
                cpu = delayClientCpuNanos() - cpu;
                client.stop();
                // Allows under 0.3 s of CPU across a 1 s window, so a client busy on the dead
                // connection fails the test.
                assertTrue("reset " + reset + ": busy for " + cpu + " ns", cpu < 300_000_000L);
            }
        }
    }

    /** CPU time used so far by the threads now running DelayClient code. */
    private static long delayClientCpuNanos() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long sum = 0;
        // Thread.getAllStackTraces gives a snapshot; a thread counts when any frame belongs to
        // DelayClient or one of its nested classes, because startsWith also matches names such as
        // DelayClient$1.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith(DelayClient.class.getName())) {
                    sum += threads.getThreadCpuTime(entry.getKey().getId());
                    // break makes sure each thread's CPU time is added only once.
                    break;
                }
            }
        }
        return sum;
    }
}
