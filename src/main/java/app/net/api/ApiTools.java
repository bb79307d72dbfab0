/*
 * Shared mutable signing values for ApiClient and SignInterceptor, plus an info-level log helper.
 */
package app.net.api;

import app.play.device.Logger;

/**
 * The values that sign the game API's requests: the SDK's appId, the user's token and the session
 * that joinChannel gave.
 */
public class ApiTools {
    /**
     * Volatile because they are written on one thread and read on HTTP worker threads.
     */
    public static volatile String appId;
    public static volatile String token;
    public static volatile String sessionId;

    public static void logEvent(String packageName, String uid) {
        Logger.info("ApiTools", "init packageName: " + packageName + ", uid: " + uid);
    }
}
