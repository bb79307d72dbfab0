/*
 * Routes notification clicks from this push channel. Content that parses as a RongCloud push
 * message goes to the parent receiver, and anything else is broadcast inside the app with its skip
 * content as pushParams.
 */
package cyvavia.me.rongcloud;

import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

import io.rong.push.core.PushUtils;
import io.rong.push.platform.vivo.VivoPushMessageReceiver;

public class BanbanVivoMessageReceiver extends VivoPushMessageReceiver {

    private void broadcastMessageClicked(Context context, UPSNotificationMessage message) {
        try {
            Intent bundleIntent = new Intent();
            bundleIntent.setAction("com.imbbb.flutter_banban_push.VIVO_MESSAGE_CLICKED");
            bundleIntent.setPackage(context.getPackageName());
            bundleIntent.putExtra("pushParams", message.getSkipContent());
            context.sendBroadcast(bundleIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
        try {
            //保持对融云的兼容
            if (PushUtils.transformToPushMessage(upsNotificationMessage.getContent())!=null){
                super.onNotificationMessageClicked(context,upsNotificationMessage);
            }else {
                broadcastMessageClicked(context,upsNotificationMessage);
            }

        } catch (Exception e) {
            // Any exception from the parse or from either path is printed and swallowed, and the
            // click then goes unhandled.
            e.printStackTrace();
        }

    }

}
