/*
 * Holds the SDK's process-wide state: init stores the application context, sets the API app id,
 * logs an event and initializes PlayerLoader, and GameClient checks isInitialized before joining,
 * leaving or setting a game.
 */
package com.caldalor.player.interactivegame;

import android.content.Context;

import app.net.api.ApiTools;
import app.play.device.DeviceInfo;
import app.play.device.Logger;
import app.player.PlayerLoader;

public class GameSdk {
    public static Context context;
    public static boolean initialized;

    public static boolean init(Context context, String appId) {

        Logger.info("SWGameLib", " initapp Id::" + appId);
        // The application context is kept so this static field does not hold on to an Activity.
        GameSdk.context = context.getApplicationContext();
        String uid = DeviceInfo.getUid(context);
        String packageName = "";
        ApiTools.logEvent(packageName, uid);
        ApiTools.appId = appId;
        boolean result = PlayerLoader.init("", "", packageName, uid);
        initialized = result;
        return result;
    }

    public static void setDebugMode(boolean debug) {
        Logger.level = debug ? 1 : 8;
        PlayerLoader.setLogEnabled(debug);
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
