/*
 * Receives one touch action with per-pointer x, y and pressure arrays.
 */
package com.caldalor.player.core;

public interface SampleCallback {
    void onTouch(int action, int pointerCount, int[] xs, int[] ys, float[] pressures);
}
