/*
 * Receives Huawei push SDK callbacks. A new token is cached in HuaWeiPushTokenProvider and
 * forwarded to PushDispatcher, and a notification-opened event has its first message pulled from
 * the pushMsg JSON and reported as a click. Taps share the static ClickThrottle state with
 * HuaWeiPushEmptyActivity, so a tap within 500 ms of the last accepted one from either path is
 * dropped.
 */
package com.ixnorix.flutter_banban_push.huawei;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.ixnorix.flutter_banban_push.PushDispatcher;
import com.ixnorix.flutter_banban_push.util.ClickThrottle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HuaWeiPushReceiver extends PushReceiver {

    @Override
    public void onToken(Context context, String token, Bundle bundle) {
        // The base class handles the token before it is kept and forwarded under "huawei".
        super.onToken(context, token, bundle);
        // Stored before dispatch so getRegistrationId already returns the new token while the
        // dispatcher handles it.
        HuaWeiPushTokenProvider.token = token;
        Log.d(HuaWeiPushTokenProvider.TAG, "onToken token=" + token + ", belongId=" + bundle.getString("belongId"));
        PushDispatcher.getInstance().onTokenReceived(context, token, "huawei");
    }

    @Override
    public boolean onPushMsg(Context context, byte[] bytes, Bundle bundle) {
        Log.d(HuaWeiPushTokenProvider.TAG, "onPushMsg");
        return super.onPushMsg(context, bytes, bundle);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        Log.d(HuaWeiPushTokenProvider.TAG, "onPushState pushState=" + pushState);
    }

    @Override
    public void onEvent(Context context, Event event, Bundle bundle) {
        Log.d(HuaWeiPushTokenProvider.TAG, "onEvent event=" + event);
        switch (event) {
            case NOTIFICATION_OPENED:
                if (ClickThrottle.isThrottled()) {
                    break;
                }
                String payload = parseFirstMessage(bundle.getString("pushMsg"));
                PushDispatcher.getInstance().onNotificationClicked(payload, "huawei");
                Log.d(HuaWeiPushTokenProvider.TAG, "handlePushIntent huawei push message clicked");
                break;
            default:
                break;
        }
        // Reached for every event, including a throttled open, so the base class sees each one.
        super.onEvent(context, event, bundle);
    }

    /**
     * Returns the first non-empty "message" string among the array's object entries, or null if
     * the text isn't a JSON array or no entry has one; for [3, {"a":1}, {"message":"hi"}] the
     * number and the object without the key are skipped and "hi" is returned.
     */
    private String parseFirstMessage(String payloadStr) {
        JSONArray payloadArray = null;
        try {
            payloadArray = new JSONArray(payloadStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (payloadArray == null) {
            return null;
        }

        for (int i = 0, size = payloadArray.length(); i < size; i++) {
            JSONObject payloadObject = payloadArray.optJSONObject(i);
            if (payloadObject == null) {
                continue;
            }

            String value = payloadObject.optString("message");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}
