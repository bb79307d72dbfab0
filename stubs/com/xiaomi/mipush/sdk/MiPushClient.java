// Stand-in for a phone vendor's push SDK (com.xiaomi.mipush): this device's registration id is
// the system property xiaomi.regId, "" where none.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String getRegId(Context context) {
        return System.getProperty("xiaomi.regId", "");
    }
}
