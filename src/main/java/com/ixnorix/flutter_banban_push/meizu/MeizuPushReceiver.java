/*
 * Receives Meizu push SDK callbacks. Its overrides log registration, arrival, click and
 * register-status events, leave the unregister, switch, tag and alias status callbacks empty, and
 * none of them forwards a token or click to PushDispatcher.
 */
package com.ixnorix.flutter_banban_push.meizu;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class MeizuPushReceiver extends MzPushMessageReceiver {

    private static final String TAG = MeizuPushReceiver.class.getSimpleName();

    @Override
    public void onRegister(Context context, String deviceRegId) {
        // Logs under a fixed literal tag rather than TAG, and neither logs nor keeps deviceRegId.
        Log.d("MeiZuReceiver", "onRegister");
    }

    /**
     * 消息到达的回调
     */
    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        // toString is called on the message directly, so the SDK must pass a non-null message here
        // and in onNotificationClicked.
        Log.d(TAG, "onNotificationArrived message: " + mzPushMessage.toString());
    }

    /**
     * 消息被点击的回调
     */
    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        Log.d(TAG, "onNotificationClicked message: " + mzPushMessage.toString());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Hands the broadcast to the SDK base class, which decides which of the callbacks in this
        // class runs.
        super.onReceive(context, intent);
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        Log.d(TAG, "onRegisterStatus registerStatus = " + registerStatus);
    }

    @Override
    public void onUnRegister(Context context, boolean success) {

    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {

    }


    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }
}
