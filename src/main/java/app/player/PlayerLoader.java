/*
 * Process-wide static settings for the play SDK. init stores the credentials on every call and
 * probes the native player only until a probe succeeds; the getters hand the stored values to
 * callers, and the version getters ask SWPlayEngine each time. Apart from init, nothing is
 * synchronized, and the setters change one value without touching the ready state.
 */
package app.player;

import com.caldalor.player.core.SWPlayEngine;

import java.util.Map;

/**
 * 播放SDK入口: the app's key, secret, channel and user for the play SDK's requests, and the
 * versions they report.
 */
public class PlayerLoader {
    private static final PlayLogger log = PlayLogger.getDefaultLogger("PlayerLoader");
    /**
     * This interface's own version, separate from the engine's SDK and native versions.
     */
    private static final String VERSION = "1.0.0";
    private static final int VERSION_CODE = 1;

    private static String appKey;
    private static String appSecret;
    private static String channel;
    private static String userId;
    /**
     * Extra header values and the token for each request; this app sets none.
     */
    private static Map<String, Object> extras;
    private static String extraInfo;
    /**
     * Once true it stays true; a failed probe is tried again on the next init.
     */
    private static boolean ready;

    /**
     * True once the native player library is loaded (with the engine's first use, once).
     */
    public static synchronized boolean init(String appKey, String appSecret, String channel, String userId) {
        // Stored before the probe, so the values are replaced even when init then returns false.
        PlayerLoader.appKey = appKey;
        PlayerLoader.appSecret = appSecret;
        PlayerLoader.channel = channel;
        PlayerLoader.userId = userId;
        if (!ready) {
            try {
                // Both checks must pass; Throwable is caught so that a native library that fails
                // to load, which raises an Error, gives false instead of a crash.
                ready = SWPlayEngine.isSupported() && SWPlayEngine.getNativeVersionName() != null;
            } catch (Throwable e) {
                log.warn("native player not loaded", e);
            }
        }
        return ready;
    }

    /**
     * Forwards to PlayLogger's own switch.
     */
    public static void setLogEnabled(boolean enabled) {
        PlayLogger.setEnabled(enabled);
    }

    public static String getAppKey() {
        return appKey;
    }

    /**
     * Replaces only the key; the other values and ready stay as they are.
     */
    public static void setAppKey(String appKey) {
        PlayerLoader.appKey = appKey;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static void setAppSecret(String appSecret) {
        PlayerLoader.appSecret = appSecret;
    }

    /**
     * Nothing here assigns extras, so this returns null unless set elsewhere, and a map it returns
     * is shared, not copied.
     */
    public static Map<String, Object> getExtras() {
        return extras;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getChannel() {
        return channel;
    }

    /**
     * Likewise never assigned in this class.
     */
    public static String getExtraInfo() {
        return extraInfo;
    }

    /**
     * The engine's SDK version.
     */
    public static String getSdkVersionName() {
        return SWPlayEngine.getSdkVersionName();
    }

    public static int getSdkVersionCode() {
        return SWPlayEngine.getSdkVersionCode();
    }

    /**
     * The native player's version.
     */
    public static String getCoreVersionName() {
        return SWPlayEngine.getNativeVersionName();
    }

    public static int getCoreVersionCode() {
        return SWPlayEngine.getNativeVersionCode();
    }

    /**
     * This play interface's own version.
     */
    public static String getVersion() {
        return VERSION;
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }
}
