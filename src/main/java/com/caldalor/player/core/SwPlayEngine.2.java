package com.caldalor.player.core;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class SwPlayEngine implements IPlayEngine, NativePlayer.PlayerListener, PlayFragment.TextureCallback, KeyEventListener, Player.PlayerListener {
    static final boolean DEBUG;

    static {
        // Native global setup runs once at class load. A failure is only printed, so loading this
        // class never fails because of it.
        try {
            NativePlayer.initGlobal();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Logger.getLogger("SWPlayEngine");
        // DEBUG is read once at class load from the "PLAYSDK-DEBUG" log tag. Changing the tag's
        // level later has no effect until the process restarts.
        DEBUG = Log.isLoggable("PLAYSDK-DEBUG", Log.DEBUG);
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    }

    public static int getNativeVersionCode() {
        return NativePlayer.getVersionCode();
    }

    public static String getNativeVersionName() {
        return NativePlayer.getVersionName();
    }

    public static boolean isSupported() {
        return true;
    }

    public static int getSdkVersionCode() {
        return 19;
    }

    public static String getSdkVersionName() {
        return "1.0.32";
    }
}
