// Stand-in for a phone vendor's push SDK (com.meizu.cloud.pushsdk): the push id this device was
// registered under (kept by MzPushMessageReceiver), "" before any.
package com.meizu.cloud.pushsdk;

import android.content.Context;

public class PushManager {
    static String pushId;

    public static String getPushId(Context context) {
        return pushId == null ? "" : pushId;
    }
}
