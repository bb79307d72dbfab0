/*
 * Detects Huawei or Xiaomi devices from Build.MANUFACTURER.
 */
package com.ixnorix.flutter_banban_push.util;

import android.os.Build;

public final class DeviceManufacturer {

    public static boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER;
        // Matches only all-upper or all-lower case, so "Huawei" returns false.
        return manufacturer != null && (manufacturer.contains("HUAWEI") || manufacturer.contains("huawei"));
    }

    public static boolean isXiaomi() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) return false;
        if (manufacturer.contains("Xiaomi")) return true;
        // Catches case variants such as "XIAOMI" that the case-sensitive contains check missed.
        return manufacturer.equalsIgnoreCase("Xiaomi");
    }
}
