package com.caldalor.player.core;

/**
 * Subclasses implement open and close; sessionId and listener stay null until a subclass sets them.
 */
public abstract class Player {
    private String sessionId;

    
    private PlayerListener listener;
    /**
     * DelayClient calls onDelay at most once a second with avgValue + avgDelay + 60.
     */
    public interface PlayerListener {
        void onNetSpeed(int videoFrames, int videoBytes, int audioFrames, int audioBytes);
        void onVideoSize(int width, int height);
        void onData(int channel, byte[] data, int type);
        void onResult(boolean unexpected, Exception exception);
        void onDelay(int delay);
        void onOpened();
    }

    public abstract boolean open();
    public abstract boolean close();

    protected void setListener(PlayerListener listener) {
        this.listener = listener;
    }
    protected PlayerListener getListener() {
    	return listener;
    }

    protected String getSessionId() {
        return sessionId;
    }

    protected void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

}
