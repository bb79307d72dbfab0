/*
 * Runs the process start-up steps in order: Flutter's loader initialization, then DfaLoader, then
 * a main-looper task that triggers the first OAID read through AppInfo.
 */
package com.ixnorix.plugin.default_plugin.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chenenyu.dfa.DfaLoader;

import io.flutter.FlutterInjector;

// 进程启动时需要初始化的 SDK
public class SdkInitializer {
    public void start(Context context) {
        FlutterInjector.instance().flutterLoader().startInitialization(context);
        // Before any engine is built, so that it loads an installed patch's library.
        DfaLoader.load(context);
        // Starts the OAID read once the main loop runs, so that it is done before anyone asks.
        new Handler(Looper.getMainLooper()).post(() -> AppInfo.getOaid(context));
    }
}
