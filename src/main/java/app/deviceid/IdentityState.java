/*
 * Holds process-wide flags: a one-way initialized marker and a freely writable enabled switch.
 */
package app.deviceid;

public final class IdentityState {
    private static boolean initialized;
    public static boolean enabled;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void markInitialized() {
        initialized = true;
    }
}
