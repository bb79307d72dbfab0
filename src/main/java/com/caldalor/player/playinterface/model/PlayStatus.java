package com.caldalor.player.playinterface.model;

/**
 * A plain holder with no validation, so the setters accept any value. priority starts at -1, the
 * other ints at 0, and both enabled flags at false until set.
 */
public class PlayStatus {
    private int decoderType;
    private int bitrate;
    private int resolutionLevel;
    private int priority = -1;
    private int reconnectCount;

    private int frameRate;

    private boolean videoEnabled;

    private boolean audioEnabled;

    public int getDecoderType() {
        return decoderType;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getResolutionLevel() {
        return resolutionLevel;
    }

    public int getPriority() {
        return priority;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setDecoderType(int decoderType) {
        this.decoderType = decoderType;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setReconnectCount(int reconnectCount) {
        this.reconnectCount = reconnectCount;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }
}
