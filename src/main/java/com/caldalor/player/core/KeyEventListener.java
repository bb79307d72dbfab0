/*
 * Callback pair for key presses and releases, each given the key code and its KeyEvent.
 */
package com.caldalor.player.core;

import android.view.KeyEvent;

public interface KeyEventListener {
    public void onKeyDown(int keyCode, KeyEvent event);
    public void onKeyUp(int keyCode, KeyEvent event);
}
