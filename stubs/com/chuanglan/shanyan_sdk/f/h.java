// Stand-in for the carrier one-key sign-in SDK (obfuscated name kept as the plug-in calls it):
// the answer to opening the auth page (code, JSON text).
package com.chuanglan.shanyan_sdk.f;

public interface h {
    void a(int code, String result);
}
