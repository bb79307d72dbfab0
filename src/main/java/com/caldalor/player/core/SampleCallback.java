package com.caldalor.player.core;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface SampleCallback {
    void onFrame(int code, int count, int[] keys, int[] values, float[] floatValues);
}
