// Stand-in for the carrier one-key sign-in SDK (obfuscated name kept as the plug-in calls it):
// the actions on the auth page (type, code, message).
package com.chuanglan.shanyan_sdk.f;

public interface a {
    void a(int type, int code, String message);
}
