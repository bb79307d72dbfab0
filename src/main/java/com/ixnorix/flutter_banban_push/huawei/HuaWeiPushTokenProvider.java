/*
 * Serves the Huawei token cached by HuaWeiPushReceiver, so it reflects only tokens seen since the
 * process started.
 */
package com.ixnorix.flutter_banban_push.huawei;

import android.content.Context;

import com.ixnorix.flutter_banban_push.RegistrationIdProvider;

public final class HuaWeiPushTokenProvider implements RegistrationIdProvider {

    public static final String TAG = "a";

    /**
     * The last token that HuaWeiPushReceiver.onToken received.
     */
    static String token = "";

    @Override
    public String getRegistrationId(Context context) {
        // Empty until the first onToken.
        return token;
    }
}
