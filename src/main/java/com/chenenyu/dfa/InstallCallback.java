/*
 * With one abstract method, it can be passed as a lambda.
 */
package com.chenenyu.dfa;

/**
 * Told once a patch install ends: null on success, else what made it fail.
 */
public interface InstallCallback {
    void onComplete(Throwable throwable);
}
