// Stand-in for a phone vendor's push SDK (com.vivo.push): this device's registration id is the
// system property vivo.regId, "" where none.
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static final PushClient INSTANCE = new PushClient();

    public static PushClient getInstance(Context context) {
        return INSTANCE;
    }

    public String getRegId() {
        return System.getProperty("vivo.regId", "");
    }
}
