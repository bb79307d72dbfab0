/*
 * Holds playback settings as plain fields with defaults and is passed as is to the native start
 * calls. Every field carries @Keep, so shrinking tools neither remove nor rename it. Every setter
 * stores its argument unchanged, with no range checks.
 */
package com.caldalor.player.core;

import androidx.annotation.Keep;

/**
 * 播放参数定义类
 */
public class SWPlayProperty {
    @Keep
    private static boolean sEnableLog;
    @Keep
    private String exInfo;
    /**
     * 视频编码类型
     **/
    @Keep
    private int encodeType = 0x0;
    /**
     * 分辨率等级
     **/
    @Keep
    private int resolutionLevel = 0;
    /**
     * 码率
     **/
    @Keep
    private int bitrate = 0x0;
    /**
     * 质量等级
     **/
    @Keep
    private int qualityLevel = 0x0;
    /**
     * Audio and video both start enabled, while the numeric settings start at 0.
     */
    @Keep
    private boolean enableAudio = true;
    @Keep
    private boolean enableVideo = true;
    @Keep
    private int fps = 0;
    /**
     * The only numeric field that starts at -1 rather than 0.
     */
    @Keep
    private int maxIdr = -1;
    @Keep
    private boolean enableAVDetail = true;
    @Keep
    private boolean enableShowDelay = true;
    /**
     * 设置视频编码类型
     **/
    public void setEncodeType(int encodeType) {
        // Stored as given; the same value is returned by getEncodeType.
        this.encodeType = encodeType;
    }


    public int getEncodeType() {
        return encodeType;
    }

    /**
     * 设置视频帧率
     */
    public void setFps(int fps) {
        this.fps = fps;
    }

    /**
     * 最大关键帧间隔
     */
    public void setMaxIdr(int maxIdr) {
        this.maxIdr = maxIdr;
    }

    /**
     * 质量等级
     */
    public void setQualityLevel(int qualityLevel) {
        this.qualityLevel = qualityLevel;
    }

    /**
     * 设置分辨率等级
     */
    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    /**
     * 设置码率
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
    public int getResolutionLevel() {return resolutionLevel;}

    /**
     * The two detail flags default to true, so these setters matter only to turn them off.
     */
    public void setEnableShowDelay(boolean enableShowDelay) {
        this.enableShowDelay = enableShowDelay;
    }

    public void setEnableAVDetail(boolean enableAVDetail) {
        this.enableAVDetail = enableAVDetail;
    }

    public void setEnableAudio(boolean enableAudio) {
        this.enableAudio = enableAudio;
    }


}
