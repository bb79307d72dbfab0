/*
 * Turns a Huawei notification tap that arrives as an activity launch into a PushDispatcher click
 * under "huawei", reading the payload from the "message" extra and finishing at once with no UI.
 */
package com.ixnorix.flutter_banban_push.huawei;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ixnorix.flutter_banban_push.PushDispatcher;
import com.ixnorix.flutter_banban_push.util.ClickThrottle;

public final class HuaWeiPushEmptyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(HuaWeiPushTokenProvider.TAG, "HuaWeiPushEmptyActivity.onCreate");
        if (ClickThrottle.isThrottled()) {
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        // A launch without extras is still reported as a click, with a null payload.
        String payload = extras == null ? null : extras.getString("message");
        PushDispatcher.getInstance().onNotificationClicked(payload, "huawei");
        Log.d(HuaWeiPushTokenProvider.TAG, "handlePushIntent huawei push message clicked");
        finish();
    }
}
