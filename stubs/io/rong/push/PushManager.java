// Stand-in for the IM SDK's push part: hands a clicked notification on to the app's
// PushMessageReceiver as a broadcast inside the app.
package io.rong.push;

import android.content.Context;
import android.content.Intent;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage message) {
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_CLICKED).setPackage(context.getPackageName())
                .putExtra("pushType", pushType.name())
                .putExtra("targetId", message.getTargetId())
                .putExtra("pushContent", message.getPushContent())
                .putExtra("pushData", message.getPushData()));
    }
}
