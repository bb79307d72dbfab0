/*
 * Carries one set of stream settings that callers fill with setters and read back with getters. No
 * value is derived from another, and no combination is checked.
 */
package com.caldalor.player.playinterface.model;

/**
 * A plain holder with no validation, so the setters accept any value. gop starts at -1, the
 * other ints at 0, and both flags at false until set.
 */
public class PlayStatus {
    private int bitrate;
    private int resolutionLevel;
    private int encodeType;
    private int gop = -1;
    private int maxFps;

    private int qualityLevel;

    /**
     * Reads true only after setAudioEnabled(true), with no link to encodeType or bitrate.
     */
    private boolean audioEnabled;

    /**
     * Only the setter changes this flag; nothing here sets it from the other values.
     */
    private boolean defaultConf;

    public int getBitrate() {
        return bitrate;
    }

    public int getResolutionLevel() {
        return resolutionLevel;
    }

    public int getEncodeType() {
        return encodeType;
    }

    public int getGop() {
        return gop;
    }

    public int getMaxFps() {
        return maxFps;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isDefaultConf() {
        return defaultConf;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public void setEncodeType(int encodeType) {
        this.encodeType = encodeType;
    }

    public void setGop(int gop) {
        this.gop = gop;
    }

    public void setMaxFps(int maxFps) {
        this.maxFps = maxFps;
    }

    public void setQualityLevel(int qualityLevel) {
        this.qualityLevel = qualityLevel;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setDefaultConf(boolean defaultConf) {
        this.defaultConf = defaultConf;
    }
}
