/*
 * Converts a hex string to bytes and checks that the caller is on the Android main thread.
 */
package com.caldalor.player.core.h264;

import android.os.Looper;

public final class PlayerUtils {

    /**
     * Each pair of hex digits becomes one byte, for example "0A1F" gives 0x0A, 0x1F; a trailing
     * odd character is ignored.
     */
    public static byte[] hexToBytes(String str) {

        int length = str.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) ((Character.digit(str.charAt(2 * i), 16) << 4)
                    + Character.digit(str.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    /**
     * Compares the current thread's looper with the main looper and throws RuntimeException
     * otherwise, including on threads with no looper.
     */
    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("this method must be call on main thread");
        }
    }
}
