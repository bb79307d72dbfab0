/*
 * Delivers push tokens and notification clicks to Dart through one process-wide StreamHandler
 * instance. Each event is a map whose "type" is "token" or "notificationClicked", plus the value
 * and the platform name. send, onListen and onCancel all lock the same instance, so an event
 * either joins the queue before a flush or goes straight to the live sink, and arrival order is
 * kept.
 */
package com.ixnorix.flutter_banban_push;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;

/**
 * Hands the vendor receivers' tokens and notification clicks on to Dart as events of the plug-in's
 * event channel; those that come while Dart isn't listening are kept and sent once it listens.
 */
public final class PushDispatcher implements EventChannel.StreamHandler {

    private static final PushDispatcher INSTANCE = new PushDispatcher();

    /**
     * Holds events that came while no listener was attached; it has no size limit and only
     * onListen empties it.
     */
    private final List<Map<String, Object>> pending = new ArrayList<>();
    private EventChannel.EventSink sink;

    public static PushDispatcher getInstance() {
        return INSTANCE;
    }

    public void onTokenReceived(Context context, String token, String platform) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", "token");
        event.put("token", token);
        event.put("platform", platform);
        send(event);
    }

    public void onNotificationClicked(String payload, String platform) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", "notificationClicked");
        event.put("payload", payload);
        event.put("platform", platform);
        send(event);
    }

    @Override
    public synchronized void onListen(Object arguments, EventChannel.EventSink events) {
        sink = events;
        // Flushes in arrival order before clearing, so queued events reach Dart before any new
        // one.
        for (Map<String, Object> event : pending) {
            sink.success(event);
        }
        pending.clear();
    }

    @Override
    public synchronized void onCancel(Object arguments) {
        // After a cancel, new events queue again until the next listen.
        sink = null;
    }

    private synchronized void send(Map<String, Object> event) {
        if (sink == null) {
            pending.add(event);
        } else {
            sink.success(event);
        }
    }
}
