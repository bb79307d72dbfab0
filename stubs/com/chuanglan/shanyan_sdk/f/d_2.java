// Stand-in for the carrier one-key sign-in SDK (obfuscated name kept as the plug-in calls it):
// the answer to the phone-number pre-fetch (code, JSON text).
package com.chuanglan.shanyan_sdk.f;

public interface d_2 {
    void a(int code, String result);
}
