/*
 * Gives the registration ID for a given Context.
 */
package com.ixnorix.flutter_banban_push;

import android.content.Context;

public interface RegistrationIdProvider {
    String getRegistrationId(Context context);
}
