/*
 * Reads the Meizu push ID from the SDK's PushManager on each call instead of keeping a cached
 * copy.
 */
package com.ixnorix.flutter_banban_push.meizu;

import android.content.Context;

import com.ixnorix.flutter_banban_push.RegistrationIdProvider;
import com.meizu.cloud.pushsdk.PushManager;

public class MeizuPushTokenProvider implements RegistrationIdProvider {

    @Override
    public String getRegistrationId(Context context) {
        return PushManager.getPushId(context);
    }
}
