/*
 * Counts uncaught crashes against the currently loaded patch and deletes that patch's directory
 * from the third crash on. It then passes each crash to the handler that was in place before.
 * install must run before any crash, because uncaughtException relies on the context it stores.
 */
package com.chenenyu.dfa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chenenyu.dfa.model.PatchInfo;

/**
 * Patch 崩溃处理
 *
 * 崩溃达到指定次数后会将补丁清除
 */
public class PatchCrashHandler implements Thread.UncaughtExceptionHandler {
    private static PatchCrashHandler instance;
    private Context context;
    @Nullable
    private Thread.UncaughtExceptionHandler previousHandler;

    private PatchCrashHandler() {
    }

    /**
     * The single instance is created lazily, and synchronized keeps concurrent first calls from
     * creating two.
     */
    public synchronized static PatchCrashHandler getInstance() {
        if (instance == null) {
            instance = new PatchCrashHandler();
        }
        return instance;
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        PatchInfo patchInfo = DfaLoader.loadLoadedPatch(context);
        if (patchInfo != null) {
            SharedPreferences pref = DfaLoader.getPreferences(context);
            // For app version code 5 and patch version 2 the key is "5_2_crash_counter", so each
            // new patch or app version counts from zero.
            String key = patchInfo.getAppVersionCode() + "_" + patchInfo.getVersion() + "_crash_counter";
            int crashCounter = pref.getInt(key, 0);
            Log.w("Dfa.CrashHandler", "uncaughtException: crashCounter=" + crashCounter);
            // commit writes synchronously, so the new count is stored before the dying process
            // exits.
            pref.edit().putInt(key, ++crashCounter).commit();
            if (crashCounter >= 3) {
                Log.w("Dfa.CrashHandler", "uncaughtException: deletePatch");
                DfaLoader.deletePatch(patchInfo);
            }
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }

    public void install(Context context) {
        if (context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        // The earlier handler is kept so every crash still reaches it after counting. Only the
        // calling thread gets this handler, so crashes on other threads are not counted.
        this.previousHandler = Thread.currentThread().getUncaughtExceptionHandler();
        if (previousHandler == null) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.currentThread().setUncaughtExceptionHandler(this);
    }
}
