// Stand-in for the carrier one-key sign-in SDK (obfuscated name kept as the plug-in calls it):
// the answer to the one-key login on the auth page (code, JSON text with the token).
package com.chuanglan.shanyan_sdk.f;

public interface g_2 {
    void a(int code, String result);
}
