/*
 * Static device-identity getters. Most forward to app.play.device.DeviceInfo; the Android ID comes
 * from Settings.Secure, the serial from Build.SERIAL regardless of the context given, and the
 * Wi-Fi MAC from WifiManager. The lint suppression covers the permission and hardware-ID checks
 * these calls would raise. PlayController.reportStats uses the resolution getter.
 */
package app.player.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import app.play.device.DeviceInfo;

/**
 * 设备信息; most values come from app.play.device.DeviceInfo.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceInfoUtil {

    public static String getDeviceImei(Context context) {
        return DeviceInfo.getImei(context);
    }

    public static String getDeviceAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceSerial(Context context) {
        return Build.SERIAL;
    }

    public static String getDeviceResolution(Context context) {
        return DeviceInfo.getResolution(context);
    }

    public static String getDeviceNetMac(Context context) {
        return DeviceInfo.getNetMac(context);
    }

    /**
     * null when the Wi-Fi service can't tell.
     */
    public static String getDeviceWifiMac(Context context) {
        try {
            // A missing Wi-Fi service or connection info throws here and is caught, which gives
            // the null.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static int getDeviceOperator(Context context) {
        return DeviceInfo.getOperator(context);
    }
}
