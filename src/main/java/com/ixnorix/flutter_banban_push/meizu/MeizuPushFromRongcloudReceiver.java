package com.ixnorix.flutter_banban_push.meizu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ixnorix.flutter_banban_push.PushDispatcher;

public class MeizuPushFromRongcloudReceiver extends BroadcastReceiver {

    private static final String TAG = MeizuPushFromRongcloudReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        //获取PushId
        if (TextUtils.equals(action, "com.imbbb.flutter_banban_push"
                + ".MESSAGE_MEIZU_TOKEN_RECEIVED")) {
            String pushId = intent.getStringExtra("pushId");
            Log.d(TAG, "pushId = " + pushId);
            PushDispatcher.getInstance().onTokenReceived(context, pushId, "meizu");
        }

        //消息被点击 (a Vivo click is opened the same way)
        if (TextUtils.equals(action, "com.imbbb.flutter_banban_push.MEIZU_MESSAGE_CLICKED")
                || TextUtils.equals(action, "com.imbbb.flutter_banban_push.VIVO_MESSAGE_CLICKED")) {
            String pushParams = intent.getStringExtra("pushParams");
            Log.d(TAG, "pushParams = " + pushParams);
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                // Required because a receiver's context is not an activity, and starting an
                // activity from it without a new task fails.
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uriData = Uri.parse("rong://"
                        + context.getPackageName()
                        + "/conversationlist"
                        + "?isFromPush=true"
                        + "&" + pushParams);
                viewIntent.setData(uriData);
                context.startActivity(viewIntent);
            } catch (Exception e) {
                Log.w(TAG, " error:" + e.toString());
            }
        }
    }
}
