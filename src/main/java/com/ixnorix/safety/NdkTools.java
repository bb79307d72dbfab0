/*
 * Loads the "sbox" native library when the class initializes and exposes two native string
 * functions.
 */
package com.ixnorix.safety;

public class NdkTools {

    static {
        System.loadLibrary("sbox");
    }

    public native static String hFunc(String data);
    public native static String decrypt(String decryptStr);
}
