// Stand-in for the carrier one-key sign-in SDK (obfuscated name kept as the plug-in calls it):
// the answer to the local-number check (code, JSON text with the token).
package com.chuanglan.shanyan_sdk.f;

public interface c_2 {
    void a(int code, String result);
}
