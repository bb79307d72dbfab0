// The stand-ins that the start brings up beside the app: servers on loopback and the device's
// services (see README). Each issue that adds one starts it here.
package dartside;

import android.app.Application;

public final class StandIns {
    private static boolean started;

    /** Servers, started once per process. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        GameServerStandIn.start();
    }

    /** The device's own services, which each app start sees. */
    public static void onAppStarted(Application app) {
        DeviceIdServiceStandIn.install(app);
    }
}
