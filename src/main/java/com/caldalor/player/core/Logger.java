/*
 * Gives each name one shared Logger whose tag gets a "[PC]" prefix, and sends every message
 * through a single process-wide, replaceable LogSink. The default sink prints to logcat, and when
 * a throwable is given it writes the stack trace as a second entry at the same priority.
 */
package com.caldalor.player.core;

import android.util.Log;

import androidx.annotation.RestrictTo;

import java.util.HashMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Logger {


    public interface LogSink {
        void write(int priority, String tag, String message,Throwable throwable);
    }

    /**
     * Name-to-instance cache; reads and writes happen only while holding the Logger.class lock in
     * getLogger.
     */
    private static final HashMap<String, Logger> loggers = new HashMap<String, Logger>();
    /**
     * Volatile, so a sink swapped by setLogSink on one thread is seen by loggers on others.
     */
    private static volatile LogSink sink = new LogSink() {
        @Override
        public void write(int priority, String tag, String message,Throwable throwable) {
            android.util.Log.println(priority,tag,message);
            if(throwable != null)
                android.util.Log.println(priority,tag, Log.getStackTraceString(throwable));


        }
    };

    /**
     * Built once in the constructor, e.g. getLogger("PlayFragment") yields the tag
     * "[PC]PlayFragment".
     */
    private final String tag;

    private Logger(String tag) {
        this.tag = String.format("[%s]%s", "PC", tag);
    }

    /**
     * Returns the same instance for repeated calls with one name, so per-instance state such as
     * lastEveryTime is shared by all its users.
     */
    public static Logger getLogger(String name) {
        synchronized (Logger.class) {
            Logger logger = loggers.get(name);
            if (logger != null) {
                return logger;
            }
            logger = new Logger(name);
            loggers.put(name, logger);
            return logger;
        }
    }

    /**
     * info writes at Log.DEBUG, not Log.INFO.
     */
    public void info(String message) {
        if(Logger.sink != null)
            Logger.sink.write(Log.DEBUG,this.tag,message,null);
    }

    public void error(String message) {
        if(Logger.sink != null)
            Logger.sink.write(Log.ERROR,this.tag,message,null);
    }

    public void warn(String message) {
        if(Logger.sink != null)
            Logger.sink.write(Log.WARN,this.tag,message,null);
    }
    /**
     * The format is applied with String.format only when a sink is set, so a malformed pattern
     * throws only then.
     */
    public void info(String message,Object... args) {
        if(Logger.sink != null)
            Logger.sink.write(Log.DEBUG,this.tag,String.format(message,args),null);
    }

    public void warn(String message,Throwable throwable) {
        if(Logger.sink != null)
            Logger.sink.write(Log.WARN,this.tag,message,throwable);
    }

    public void infoIf(boolean condition, String message, Object... args) {
        if (condition) {
            info(message, args);
        }
    }

    /**
     * Checks the platform log level for "SWPC." plus the tag; it does not look at the sink or at
     * the "[PC]" tags this class writes.
     */
    public static boolean isLoggable(String tag,int level) {
        return Log.isLoggable("SWPC." + tag,level);
    }

    /**
     * Passing null silences every logger, since each write method skips a null sink.
     */
    public static void setLogSink(LogSink value)
    {
        Logger.sink = value;
    }


    /**
     * Starts at 0, so the first infoEveryMS call always writes.
     */
    private long lastEveryTime;

    /**
     * Writes at most once a second for this logger, unless always is set.
     */
    public void infoEveryMS(boolean always, String message, Object... args) {
        long now = System.currentTimeMillis();
        // E.g. writes at t, skips t+500 ms, writes at t+1200 ms; a call with always set writes and
        // restarts the one-second window.
        if (always || now - lastEveryTime >= 1000) {
            lastEveryTime = now;
            info(message, args);
        }
    }

    public void error(String message, Throwable t) {
        if(Logger.sink != null)
            Logger.sink.write(Log.ERROR,this.tag,message,t);
    }
}
