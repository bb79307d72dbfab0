/*
 * Static logging gate over android.util.Log; each method compares the shared level with its own
 * priority.
 */
package app.play.device;

import android.util.Log;

/**
 * 游戏SDK日志: one static logger for the game client, its channel and its player. A message of
 * priority p prints when level <= p.
 */
public class Logger {
    /**
     * Android priorities rise from DEBUG (3) to INFO (4) to WARN (5); at the default INFO, d()
     * prints nothing, and setting DEBUG lets all three print.
     */
    public static int level = Log.INFO;

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }
}
