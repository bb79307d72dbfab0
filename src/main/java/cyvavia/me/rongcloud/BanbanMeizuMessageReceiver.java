/*
 * Extends the RongCloud receiver for the parent push channel and relays two events to the app's
 * own components as package-scoped broadcasts. The first is a notification click whose custom
 * content carries a pushParams field. The second is the push id reported on registration. Clicks
 * without pushParams fall back to the parent's handling. On every click, the custom content is
 * also parsed into a RongCloud push message and, when that works, passed to PushManager.
 */
package cyvavia.me.rongcloud;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.core.PushUtils;
import io.rong.push.notification.PushNotificationMessage;
import io.rong.push.platform.meizu.MeiZuReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class BanbanMeizuMessageReceiver extends MeiZuReceiver {

    private void broadcastMessageClicked(Context context, String pushParams) {
        try {
            Intent bundleIntent = new Intent();
            bundleIntent.setAction("com.imbbb.flutter_banban_push.MEIZU_MESSAGE_CLICKED");
            // setPackage limits delivery to receivers in this app's own package, so the params and
            // token stay inside the app.
            bundleIntent.setPackage(context.getPackageName());
            bundleIntent.putExtra("pushParams", pushParams);
            context.sendBroadcast(bundleIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void broadcastTokenReceived(Context context, String token) {
        try {
            Intent bundleIntent = new Intent();
            bundleIntent.setAction("com.imbbb.flutter_banban_push.MESSAGE_MEIZU_TOKEN_RECEIVED");
            bundleIntent.setPackage(context.getPackageName());
            bundleIntent.putExtra("pushId", token);
            context.sendBroadcast(bundleIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        try {
            // Content that is not a JSON object throws JSONException. That skips both the
            // broadcast and the parent fallback, but not the PushManager step below.
            JSONObject jsonObject = new JSONObject(mzPushMessage.getSelfDefineContentString());
            // optString returns an empty string for a missing key, so an absent field and an empty
            // one both take the parent path.
            String pushParams = jsonObject.optString("pushParams");

            if (TextUtils.isEmpty(pushParams)) {
                super.onNotificationClicked(context, mzPushMessage);
            } else {
                broadcastMessageClicked(context, pushParams);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This runs after either branch. A click with pushParams can therefore both broadcast and
        // reach PushManager, when its content also parses as a push message.
        PushNotificationMessage message = PushUtils.transformToPushMessage(mzPushMessage.getSelfDefineContentString());
        if (message != null) {
            PushManager.getInstance().onNotificationMessageClicked(context, PushType.MEIZU, message);
        }


    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus status) {
        super.onRegisterStatus(context, status);
        // The parent handler runs first, and then the push id is broadcast as pushId, whatever its
        // value.
        broadcastTokenReceived(context, status.getPushId());
    }


}
