/*
 * Returns the registration id that MiPushClient holds for the given context, through the shared
 * RegistrationIdProvider interface.
 */
package com.ixnorix.flutter_banban_push.xiaomi;

import android.content.Context;

import com.ixnorix.flutter_banban_push.RegistrationIdProvider;
import com.xiaomi.mipush.sdk.MiPushClient;

public final class XiaomiRegIdProvider implements RegistrationIdProvider {
  @Override
  public String getRegistrationId(Context context) {
    return MiPushClient.getRegId(context);
  }
}
