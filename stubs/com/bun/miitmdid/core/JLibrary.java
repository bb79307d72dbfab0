// Stand-in for the MSA device-id SDK (com.bun.miitmdid, not on Maven Central): its start-up entry
// point. The ids themselves are read through the vendor services in app.deviceid.
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {
    public static void InitEntry(Context context) {
        Log.i("JLibrary", "InitEntry: " + context.getPackageName());
    }
}
