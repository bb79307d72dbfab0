/*
 * Returns the Vivo push registration ID from the SDK client obtained with the application context,
 * so any passed context works.
 */
package com.ixnorix.flutter_banban_push.vivo;

import android.content.Context;

import com.ixnorix.flutter_banban_push.RegistrationIdProvider;
import com.vivo.push.PushClient;

public class VivoPushTokenProvider implements RegistrationIdProvider {
    @Override
    public String getRegistrationId(Context context) {
        return PushClient.getInstance(context.getApplicationContext()).getRegId();
    }
}
