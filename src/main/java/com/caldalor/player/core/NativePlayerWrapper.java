package com.caldalor.player.core;

import androidx.annotation.Keep;

public final class NativePlayerWrapper extends NativePlayer {
    private static final Logger log = Logger.getLogger("NativePlayerWrapper");
    @Keep private PlayerListener listener;

    public void setListener(PlayerListener listener){
        this.listener = listener;
        super.setListener(this.listener);
    }
    /**
     * Drops the listener reference first, then lets NativePlayer.finalize release the native
     * handle.
     */
    protected void finalize() throws Throwable{
        try {
            this.listener = null;
        }finally {
            super.finalize();
        }
    }
    public boolean startEx(String padJson, String url, String appData, SWPlayProperty property) {
        log.info("start");
        return super.startEx(padJson,url,appData, property);
    }
    public void stop() {
        log.info("stop");
        super.stop();
    }
}
