/*
 * Names the active network type for stats reports.
 */
package app.player.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * 网络类型
 */
public class NetworkTypeUtil {

    /**
     * "wifi", "mobile" etc. for the active network, "none" without one.
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one not connected, counts as "none".
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // Locale.US keeps the lower-casing the same on every device locale, so "WIFI" always
            // becomes "wifi".
            return info.getTypeName().toLowerCase(Locale.US);
        } catch (Exception e) {
            // Any failure, such as a missing service, is also reported as "none".
            return "none";
        }
    }
}
