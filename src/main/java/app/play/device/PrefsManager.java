/*
 * Holds one process-wide SharedPreferences file, "sw_play_sdk", used by DeviceInfo for its cached
 * values. The first context given to getInstance opens it, and later contexts are ignored.
 */
package app.play.device;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager
{
    public static PrefsManager instance = null;

    public SharedPreferences prefs;

    public PrefsManager(Context context) {
        prefs = context.getSharedPreferences("sw_play_sdk", Context.MODE_PRIVATE);
    }

    public static PrefsManager getInstance(Context context) {
        synchronized (PrefsManager.class) {
            if (instance == null) {
                instance = new PrefsManager(context);
            }
            return instance;
        }
    }
}
