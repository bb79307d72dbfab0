// Stand-in for a phone vendor's push SDK (com.huawei.hms): the base receiver that turns the push
// service's broadcasts (actions below, extras as the bundle) into the callbacks the app overrides.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.hms.support.api.push.intent.TOKEN";
    public static final String ACTION_MESSAGE = "com.huawei.hms.support.api.push.intent.MESSAGE";
    public static final String ACTION_STATE = "com.huawei.hms.support.api.push.intent.STATE";
    public static final String ACTION_EVENT = "com.huawei.hms.support.api.push.intent.EVENT";

    public enum Event {NOTIFICATION_OPENED}

    /** TOKEN: "token"; MESSAGE: "message" (bytes); STATE: "pushState"; EVENT: "event" (an Event name). */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        switch (String.valueOf(intent.getAction())) {
            case ACTION_TOKEN:
                onToken(context, extras.getString("token"), extras);
                break;
            case ACTION_MESSAGE:
                onPushMsg(context, extras.getByteArray("message"), extras);
                break;
            case ACTION_STATE:
                onPushState(context, extras.getBoolean("pushState"));
                break;
            case ACTION_EVENT:
                onEvent(context, Event.valueOf(extras.getString("event")), extras);
                break;
            default:
                break;
        }
    }

    public void onToken(Context context, String token, Bundle bundle) {
    }

    public boolean onPushMsg(Context context, byte[] bytes, Bundle bundle) {
        return false;
    }

    public void onPushState(Context context, boolean pushState) {
    }

    public void onEvent(Context context, Event event, Bundle bundle) {
    }
}
