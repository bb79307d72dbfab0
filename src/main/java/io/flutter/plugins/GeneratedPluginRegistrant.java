/*
 * Adds each plug-in to the given engine in the listed order; four of them use the embedding's
 * plug-in API directly.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with the engine; FlutterActivity calls it by reflection.
 */
@Keep
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.chenenyu.dfa.DfaPlugin());
        flutterEngine.getPlugins().add(new com.ixnorix.onekey.ShanyanPlugin());
        flutterEngine.getPlugins().add(new com.ixnorix.flutter_banban_push.FlutterBanbanPushPlugin());
        // This plug-in takes the registrar-style registerWith, so a ShimPluginRegistry on the same
        // engine adapts it, keyed by the plug-in's class name.
        cyvavia.me.rongcloud.RongCloudPlugin.registerWith(new io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry(flutterEngine).registrarFor("cyvavia.me.rongcloud.RongCloudPlugin"));
        flutterEngine.getPlugins().add(new com.caldalor.interactive_game_sdk.GameClientPlugin());
    }
}
