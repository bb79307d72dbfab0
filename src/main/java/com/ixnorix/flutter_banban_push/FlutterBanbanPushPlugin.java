/*
 * Connects push tokens and clicks to Dart. When attached, it registers the method channel for
 * getRegistrationId and points the event channel at the shared PushDispatcher. The dispatcher
 * outlives any one engine. It is marked as not listening both before a new engine subscribes and
 * when an engine detaches, so events are held until the new engine's Dart listens. Registration
 * ids come from a provider picked by device manufacturer, built fresh for each call.
 */
package com.ixnorix.flutter_banban_push;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.ixnorix.flutter_banban_push.huawei.HuaWeiPushTokenProvider;
import com.ixnorix.flutter_banban_push.meizu.MeizuPushTokenProvider;
import com.ixnorix.flutter_banban_push.oppo.HeyTapPushTokenProvider;
import com.ixnorix.flutter_banban_push.util.DeviceManufacturer;
import com.ixnorix.flutter_banban_push.vivo.VivoPushTokenProvider;
import com.ixnorix.flutter_banban_push.xiaomi.XiaomiRegIdProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Dart listens on "flutter_banban_push/events" for PushDispatcher's tokens and clicks, and asks
 * "flutter_banban_push" for getRegistrationId, this device's id from its vendor's push ("" where
 * none).
 */
public class FlutterBanbanPushPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private MethodChannel channel;
    private EventChannel events;
    private Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_banban_push");
        channel.setMethodCallHandler(this);
        // Until this engine's Dart listens, events are kept.
        PushDispatcher.getInstance().onCancel(null);
        events = new EventChannel(binding.getBinaryMessenger(), "flutter_banban_push/events");
        events.setStreamHandler(PushDispatcher.getInstance());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        PushDispatcher.getInstance().onCancel(null);
        // Clearing both handlers stops the detached engine's messages from reaching this plugin.
        events.setStreamHandler(null);
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("getRegistrationId".equals(call.method)) {
            RegistrationIdProvider provider = providerOfDevice();
            String id = provider == null ? null : provider.getRegistrationId(context);
            // A missing provider and a null id both reply with "", so Dart always gets a String.
            result.success(id == null ? "" : id);
        } else {
            result.notImplemented();
        }
    }

    /** The provider of the device's vendor, or null for a vendor without one. */
    private static RegistrationIdProvider providerOfDevice() {
        // The Huawei and Xiaomi checks run before the manufacturer switch, so they take
        // precedence.
        if (DeviceManufacturer.isHuawei()) {
            return new HuaWeiPushTokenProvider();
        }
        if (DeviceManufacturer.isXiaomi()) {
            return new XiaomiRegIdProvider();
        }
        // String.valueOf turns a null manufacturer into "null", which falls to the default case.
        switch (String.valueOf(Build.MANUFACTURER).toLowerCase()) {
            case "meizu":
                return new MeizuPushTokenProvider();
            case "vivo":
                return new VivoPushTokenProvider();
            case "oppo":
                return new HeyTapPushTokenProvider();
            default:
                return null;
        }
    }
}
