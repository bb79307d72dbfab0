/*
 * Records each uncaught exception in a timestamped file under the crash log directory, then passes
 * it on to the handler that was installed before. Creating an instance saves the current default
 * handler and puts itself in its place. Each crash writes device and version details and the stack
 * trace, waits one second, then delegates.
 */
package com.ixnorix.banban.android;

import android.content.Context;
import android.os.Build;

import com.ixnorix.plugin.default_plugin.util.AppInfo;
import com.ixnorix.plugin.default_plugin.util.DateFormatter;
import com.ixnorix.plugin.default_plugin.util.Logger;
import com.ixnorix.plugin.default_plugin.util.StreamCloser;

import java.io.File;
import java.io.PrintWriter;

// 全局未捕获异常处理：将崩溃日志写入文件后交给原来的处理器
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    /**
     * This is the default handler captured at construction. It may be null, in which case the
     * exception is not passed any further.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context) {
        this.context = context;
        // This must be read before the next line replaces it, or the handler would chain to
        // itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private void handleUncaught(Thread t, Throwable e) {
        e.printStackTrace();
        writeCrashLog(e);
        // 休眠1秒后再交给原来的处理器
        try {
            Thread.sleep(1000);
        } catch (InterruptedException interruptedException) {
            // An interrupt only ends the wait early; the previous handler is still called
            // afterwards.
            interruptedException.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        handleUncaught(t, e);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    private void writeCrashLog(Throwable e) {
        long nowMills = System.currentTimeMillis();
        File logDir = Logger.getDir(context, "crash");
        // The file name starts with the epoch milliseconds, for example 1234567890123_crash.log,
        // so crashes in different milliseconds get separate files.
        File logFile = new File(logDir, nowMills + "_crash.log");
        String nowStr = DateFormatter.format("yyyy.MM.dd HH:mm:ss", nowMills);
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(logFile);
            pw.print("time:");
            pw.println(nowStr);
            pw.print("versionCode:");
            pw.println(AppInfo.getVersionCode(context));
            pw.print("manufacturer:");
            pw.println(Build.MANUFACTURER);
            pw.print("model:");
            pw.println(Build.MODEL);
            pw.print("os:");
            pw.println(Build.VERSION.RELEASE);
            e.printStackTrace(pw);
            pw.println();
            pw.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // pw is still null here if the file could not be opened.
            StreamCloser.close(pw);
        }
    }
}
