/*
 * Returns the HeyTap registration ID held by the SDK's PushManager singleton; the passed context
 * is not used.
 */
package com.ixnorix.flutter_banban_push.oppo;

import android.content.Context;

import com.heytap.mcssdk.PushManager;
import com.ixnorix.flutter_banban_push.RegistrationIdProvider;

public class HeyTapPushTokenProvider implements RegistrationIdProvider {
    @Override
    public String getRegistrationId(Context context) {
        return PushManager.getInstance().getRegisterID();
    }
}
