/*
 * Reports a push action's outcome: a push ID on success, or a code on failure.
 */
package com.ixnorix.flutter_banban_push;

public interface PushResultListener {

    void onSuccess(String action, String pushId);

    void onFailure(String action, String code);
}
