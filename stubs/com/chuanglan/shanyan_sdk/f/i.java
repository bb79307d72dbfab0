// Stand-in for the carrier one-key sign-in SDK (obfuscated name kept as the plug-in calls it):
// a click on a custom view of the auth page.
package com.chuanglan.shanyan_sdk.f;

import android.content.Context;
import android.view.View;

public interface i {
    void a(Context context, View view);
}
