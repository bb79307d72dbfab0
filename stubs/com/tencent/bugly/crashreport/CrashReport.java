// Stand-in for the Bugly crash report SDK (not on Maven Central): it logs the app id it is
// started with; there is no report server to send crashes to.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        // Only writes a log line; the real SDK sets up crash capture and reporting at this call.
        Log.i("CrashReport", "initCrashReport: appId=" + appId + ", debug=" + isDebug);
    }
}
