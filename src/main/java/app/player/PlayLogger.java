/*
 * Keeps one logger per name, each with a tag made of a fixed bracketed prefix plus the name and a
 * minimum level, and sends every message through one shared static printer that writes to the
 * Android log. When a Throwable is given, its stack trace is appended to the message. Nothing is
 * printed by any logger until package code calls setEnabled(true). After that, each call also
 * checks the logger's level against the message priority.
 */
package app.player;

import android.util.Log;

import java.util.HashMap;

/**
 * 播放器日志
 */
public class PlayLogger {
    /**
     * Cache keyed by the name passed to getLogger; it is read and written only under the class
     * lock.
     */
    private static final HashMap<String, PlayLogger> loggers = new HashMap<>();
    private final String tag;
    private final int level;
    private static boolean enabled = false;
    private static LogPrinter printer = new LogPrinter() {
        @Override
        public void println(int priority, String tag, String msg, Throwable t) {
            Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
        }
    };

    private PlayLogger(final String tag, final int level) {
        // add prefix
        this.tag = String.format("[%s]%s", "PI", tag);
        this.level = level;
    }

    /**
     * The first call for a name fixes the level. A later call with the same name and a different
     * level still gets the cached logger with its first level.
     */
    public static PlayLogger getLogger(String className, int level) {
        synchronized (PlayLogger.class) {
            PlayLogger logger = loggers.get(className);
            if (logger != null) {
                return logger;
            }
            // create new logger
            logger = new PlayLogger(className, level);

            // save it
            loggers.put(className, logger);
            return logger;
        }
    }

    /**
     * 获取指定Tag的Logger(默认DEBUG级别)
     *
     * @return 指定Tag的Logger
     */
    public static PlayLogger getDefaultLogger(String tag) {
        return getLogger(tag, Log.DEBUG);
    }

    public void warn(String msg) {
        // Prints only when logging is globally on and the minimum level is at or below WARN. For
        // example, a logger made with Log.ERROR drops this message.
        if (enabled && level <= Log.WARN && printer != null) {
            printer.println(Log.WARN, tag, msg, null);
        }
    }

    public void warn(String msg, Throwable t) {
        if (enabled && level <= Log.WARN && printer != null) {
            printer.println(Log.WARN, tag, msg, t);
        }
    }

    static void setEnabled(final boolean enabled) {
        PlayLogger.enabled = enabled;
    }

    public void debug(String msg) {
        if (enabled && level <= Log.DEBUG && printer != null) {
            printer.println(Log.DEBUG, tag, msg, null);
        }
    }

    public interface LogPrinter {

        void println(int priority, String tag, String msg, Throwable t);
    }
}
