// Stand-in for the IM SDK's push part: its receiver of a phone vendor's push (com.vivo.push). A
// clicked notification (ACTION_CLICKED, extras content and skipContent) whose content is the IM's
// push is handed to PushManager.
package io.rong.push.platform.vivo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.core.PushUtils;
import io.rong.push.notification.PushNotificationMessage;

public class VivoPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_CLICKED = "com.vivo.push.intent.NOTIFICATION_CLICKED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CLICKED.equals(intent.getAction())) {
            onNotificationMessageClicked(context, new UPSNotificationMessage(
                    intent.getStringExtra("content"), intent.getStringExtra("skipContent")));
        }
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        PushNotificationMessage pushMessage = PushUtils.transformToPushMessage(message.getContent());
        if (pushMessage != null) {
            PushManager.getInstance().onNotificationMessageClicked(context, PushType.VIVO, pushMessage);
        }
    }
}
