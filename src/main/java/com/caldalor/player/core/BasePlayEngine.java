/*
 * Gives IPlayEngine no-op key handlers, a null play info, and an encryptionEnabled flag for
 * subclasses.
 */
package com.caldalor.player.core;

public abstract class BasePlayEngine implements IPlayEngine {
    protected boolean encryptionEnabled;


    @Override
    public void sendBackKey() {

    }

    @Override
    public PlaySessionInfo getPlayInfo() {
        return null;
    }

    @Override
    public void sendHomeKey() {

    }
}
