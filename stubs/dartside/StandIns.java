// The stand-ins that the start brings up beside the app: servers on loopback and the device's
// services (see README). Each is started here.
package dartside;

import android.app.Application;

import java.io.File;
import java.time.Duration;

import org.robolectric.shadows.ShadowSystemClock;

public final class StandIns {
    private static boolean started;
    /** The RTMP and delay stand-ins' ports on 127.0.0.1. */
    public static int rtmpPort;
    public static int delayPort;

    /** Servers, started once per process. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            rtmpPort = RtmpServerStandIn.start(new File("stubs/dartside/sample.flv"));
            delayPort = DelayServerStandIn.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            GameServerStandIn.start();
            PlaySdkServerStandIn.start(rtmpPort, delayPort);
        } catch (Exception e) {
            // Ports 8480 and 80 may be held by another run on this machine; only the game jobs need them.
            System.err.println("game or play-SDK stand-in not started: " + e);
        }
    }

    /** The device's own services, which each app start sees. */
    public static void onAppStarted(Application app) {
        // The device has been up a while (Robolectric's clock starts near 0 ms).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        DeviceIdServiceStandIn.install(app);
        DocumentPickerStandIn.install(app);
        DeviceDecoderStandIn.install();
        MediaStoreStandIn.install(app);
    }
}
