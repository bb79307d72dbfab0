/*
 * Drops clicks that arrive within 500 ms of the last accepted one.
 */
package com.ixnorix.flutter_banban_push.util;

import android.os.SystemClock;

public final class ClickThrottle {

    private static final long THROTTLE_MS = 500L;
    private static long lastClickTime = 0L;

    public static boolean isThrottled() {
        long currentTime = SystemClock.elapsedRealtime();
        // Accepted at 1000 and checked at 1300: 300 < 500, so throttled, and the window is not
        // extended.
        if (currentTime - lastClickTime < THROTTLE_MS) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }
}
