// The stand-ins that the start brings up beside the app: servers on loopback and the device's
// services (see README). Each issue that adds one starts it here.
package dartside;

import android.app.Application;

import java.io.File;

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
            PlaySdkServerStandIn.start(rtmpPort, delayPort);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        GameServerStandIn.start();
    }

    /** The device's own services, which each app start sees. */
    public static void onAppStarted(Application app) {
        DeviceIdServiceStandIn.install(app);
        DeviceDecoderStandIn.install();
    }
}
