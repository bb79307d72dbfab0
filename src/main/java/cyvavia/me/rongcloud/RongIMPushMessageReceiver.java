package cyvavia.me.rongcloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.rong.push.PushType;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public final class RongIMPushMessageReceiver extends PushMessageReceiver {
    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        Log.w("RongIMPushMessageReceiver", " onNotificationMessageClicked");
        if (pushNotificationMessage != null) {
            String appData = pushNotificationMessage.getPushData();  //获取推送附加信息。
            if (appData != null && !appData.isEmpty()) {
                try {
                    Log.w("RongIMPushMessageReceiver", " onNotificationMessageClicked, appData: " + pushNotificationMessage.getPushData());
                /*跳转消息会话列表*/
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is set because the context here need not be an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("rong://" + context.getPackageName() + "/conversationlist?isFromPush=true&"
                            + pushNotificationMessage.getPushData()));
                    context.startActivity(intent);
                    // true marks the click as handled here; the failure path and the missing-data
                    // cases return false.
                    return true;
                } catch (Exception e) {
                    Log.w("RongIMPushMessageReceiver", " error:" + e.toString());
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onThirdPartyPushState(PushType pushType, String action, long resultCode) {
        // Only forwards to the parent; no extra handling happens here.
        super.onThirdPartyPushState(pushType, action, resultCode);
    }
}
