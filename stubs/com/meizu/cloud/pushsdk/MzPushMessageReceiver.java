// Stand-in for a phone vendor's push SDK (com.meizu.cloud.pushsdk): the base receiver that turns
// the push service's broadcasts into the callbacks the app overrides. A registration keeps the
// push id as this device's (PushManager.getPushId).
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTER = "com.meizu.cloud.pushsdk.intent.REGISTER";
    public static final String ACTION_ARRIVED = "com.meizu.cloud.pushsdk.intent.NOTIFICATION_ARRIVED";
    public static final String ACTION_CLICKED = "com.meizu.cloud.pushsdk.intent.NOTIFICATION_CLICKED";

    /** REGISTER: "pushId"; ARRIVED and CLICKED: "content", the message's self-defined content. */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        if (action.equals(ACTION_REGISTER)) {
            String pushId = intent.getStringExtra("pushId");
            PushManager.pushId = pushId;
            onRegister(context, pushId);
            onRegisterStatus(context, new RegisterStatus(pushId));
        } else if (action.equals(ACTION_ARRIVED)) {
            onNotificationArrived(context, new MzPushMessage(intent.getStringExtra("content")));
        } else if (action.equals(ACTION_CLICKED)) {
            onNotificationClicked(context, new MzPushMessage(intent.getStringExtra("content")));
        }
    }

    public void onRegister(Context context, String pushId) {
    }

    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
    }

    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
    }

    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
    }

    /**
     * This stub's onReceive never calls this callback or the four below it, so overriding them has
     * no effect here; in the vendor's push SDK the receiver does deliver unregister, push-switch,
     * tag and alias results through them.
     */
    public void onUnRegister(Context context, boolean success) {
    }

    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
    }

    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
    }

    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
    }

    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
    }
}
