/*
 * Collects per-session statistics for reporting. fillFrom copies the stream, latency and decode
 * figures out of a PlaySessionInfo, the setters add phone and app details, and toJson writes every
 * field under a key named like the field. The source getter for each field does not always share
 * its name, so trace a reported value through fillFrom and not by name. The two groups are
 * independent: fillFrom overwrites only its own fields, and the setters touch only theirs.
 */
package com.caldalor.player.playinterface.model;

import com.caldalor.player.core.PlaySessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaySessionStats implements BaseEvent.EventData {

    private String playPackageName;
    private String playSession;
    private String padCode;
    private String padVersionCode;
    private String padMediaType;
    private String padControlCode;
    private String startTime;
    private String endTime;
    private String firstFrameReceivedTime;
    private String firstFrameDrewTime;
    private int playReconnectCount;
    private int playReconnectSuccessCount;
    private String playEndReconnectErrorMsg;
    private String playEndErrorMsg;
    private int delayCount;
    private int delayCountRangeIn60;
    private int delayCountRangeIn120;
    private int delayCountRangeIn180;
    private int delayCountRangeIn360;
    private int delayCountRangeOut360;
    private int delayMin;
    private int delayMax;
    private double delayAvg;
    private int lastDelay;
    private int frameDelayCount;
    private int frameDelayCountIn60;
    private int frameDelayCountIn120;
    private int frameDelayCountIn180;
    private int frameDelayCountIn360;
    private int frameDelayCountOut360;
    private int frameDelayMin;
    private int frameDelayMax;
    private double frameDelayAvg;
    private int lastFrameDelay;
    private int videoCount;
    private int videoCountSPS;
    private int videoCountPPS;
    private int videoCountI;
    private int videoCountP;
    private int videoCountOther;
    private long videoSize;
    private String videoResolution;
    private int videoToDecode;
    private int videoDecoded;
    private int videoRender;
    private int audioCount;
    private long audioSize;
    private int videoDecCount;
    private int videoDecMin;
    private int videoDecMax;
    private int videoDecAvg;
    private String packageName;
    private String phoneModel;
    private String phoneOsVersionCode;
    private String phoneOsVersionName;
    private String phoneResolution;
    private String phoneNetType;
    private String phoneScreenOrientation;
    private int playDuration;

    /**
     * Each call overwrites every session-derived field with the current values, so calling it
     * again later reports a newer snapshot. A null sessionInfo throws a NullPointerException at
     * the first getter.
     */
    public void fillFrom(PlaySessionInfo sessionInfo) {
        this.playPackageName = sessionInfo.getServerUrl();
        this.playSession = sessionInfo.getSessionId();
        this.padCode = sessionInfo.getPadCode();
        this.padVersionCode = sessionInfo.getPadVersionCode();
        this.padMediaType = sessionInfo.getProtocol();
        this.padControlCode = sessionInfo.getControlCode();
        this.startTime = sessionInfo.getStartTime();
        this.endTime = sessionInfo.getEndTime();
        this.firstFrameReceivedTime = sessionInfo.getFirstFrameReceivedTime();
        this.firstFrameDrewTime = sessionInfo.getFirstFrameDrewTime();
        this.playReconnectCount = sessionInfo.getReconnectCount();
        this.playReconnectSuccessCount = sessionInfo.getReconnectSuccessCount();
        this.playEndReconnectErrorMsg = sessionInfo.getReconnectErrorMsg();
        this.playEndErrorMsg = sessionInfo.getEndErrorMsg();
        this.delayCount = sessionInfo.getPriority();
        this.delayCountRangeIn60 = sessionInfo.getWidth();
        this.delayCountRangeIn120 = sessionInfo.getHeight();
        this.delayCountRangeIn180 = sessionInfo.getFps();
        this.delayCountRangeIn360 = sessionInfo.getBitrate();
        this.delayCountRangeOut360 = sessionInfo.getEncodeType();
        this.delayMin = sessionInfo.getErrorType();
        this.delayMax = sessionInfo.getFrameDropCount();
        // The division runs in double and is truncated toward zero to two decimals. For 1000 over
        // a count of 3, 333.333… becomes 33333 and then 333.33. A count of 0 with a nonzero total
        // gives infinity, which the int cast clamps to Integer.MAX_VALUE, so the result is
        // 21474836.47. Zero over zero gives NaN, which casts to 0, so the result is 0.0. The count
        // used is the delayCount just assigned above, so this line must stay after it.
        this.delayAvg = (int) (sessionInfo.getStartTimestamp() * 1.0 / this.delayCount * 100.0) / 100.0;
        this.lastDelay = sessionInfo.getStreamType();
        this.frameDelayCount = sessionInfo.getLatencySampleCount();
        this.frameDelayCountIn60 = sessionInfo.getBucket0To60();
        this.frameDelayCountIn120 = sessionInfo.getBucket61To120();
        this.frameDelayCountIn180 = sessionInfo.getBucket121To180();
        this.frameDelayCountIn360 = sessionInfo.getBucket181To360();
        this.frameDelayCountOut360 = sessionInfo.getBucketOver360();
        this.frameDelayMin = sessionInfo.getMinLatency();
        this.frameDelayMax = sessionInfo.getMaxLatency();
        // Uses the same two-decimal truncation with getTotalLatency over the frameDelayCount
        // assigned just above. For example, a total of 250 over 4 samples gives 62.5, and 0
        // samples with a nonzero total give 21474836.47.
        this.frameDelayAvg = (int) (sessionInfo.getTotalLatency() * 1.0 / this.frameDelayCount * 100.0) / 100.0;
        this.lastFrameDelay = sessionInfo.getLastLatency();
        this.videoCount = sessionInfo.getVideoCount();
        this.videoCountSPS = sessionInfo.getVideoCountSps();
        this.videoCountPPS = sessionInfo.getVideoCountPps();
        this.videoCountI = sessionInfo.getVideoCountI();
        this.videoCountP = sessionInfo.getVideoCountP();
        this.videoCountOther = sessionInfo.getVideoCountOther();
        this.videoSize = sessionInfo.getVideoSize();
        this.videoResolution = sessionInfo.getVideoResolution();
        this.videoToDecode = sessionInfo.getVideoToDecode();
        this.videoDecoded = sessionInfo.getVideoDecoded();
        this.videoRender = sessionInfo.getVideoRendered();
        this.audioCount = sessionInfo.getAudioCount();
        this.audioSize = sessionInfo.getAudioSize();
        this.videoDecCount = sessionInfo.getDelayCount();
        this.videoDecMin = sessionInfo.getMinDelay();
        this.videoDecMax = sessionInfo.getMaxDelay();
        this.videoDecAvg = sessionInfo.getAverageLatency();
    }

    /**
     * These phone and app setters are separate from fillFrom, and their fields stay null or 0
     * unless they are called.
     */
    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public void setPhoneNetType(String phoneNetType) {
        this.phoneNetType = phoneNetType;
    }

    public void setPhoneOsVersionCode(String phoneOsVersionCode) {
        this.phoneOsVersionCode = phoneOsVersionCode;
    }

    public void setPhoneOsVersionName(String phoneOsVersionName) {
        this.phoneOsVersionName = phoneOsVersionName;
    }

    public void setPhoneResolution(String phoneResolution) {
        this.phoneResolution = phoneResolution;
    }

    public void setPhoneScreenOrientation(String phoneScreenOrientation) {
        this.phoneScreenOrientation = phoneScreenOrientation;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPlayDuration(int playDuration) {
        this.playDuration = playDuration;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("playPackageName", playPackageName);
            json.put("playSession", playSession);
            json.put("padCode", padCode);
            json.put("padVersionCode", padVersionCode);
            json.put("padMediaType", padMediaType);
            json.put("padControlCode", padControlCode);
            json.put("startTime", startTime);
            json.put("endTime", endTime);
            json.put("firstFrameReceivedTime", firstFrameReceivedTime);
            json.put("firstFrameDrewTime", firstFrameDrewTime);
            json.put("playReconnectCount", playReconnectCount);
            json.put("playReconnectSuccessCount", playReconnectSuccessCount);
            json.put("playEndReconnectErrorMsg", playEndReconnectErrorMsg);
            json.put("playEndErrorMsg", playEndErrorMsg);
            json.put("delayCount", delayCount);
            json.put("delayCountRangeIn60", delayCountRangeIn60);
            json.put("delayCountRangeIn120", delayCountRangeIn120);
            json.put("delayCountRangeIn180", delayCountRangeIn180);
            json.put("delayCountRangeIn360", delayCountRangeIn360);
            json.put("delayCountRangeOut360", delayCountRangeOut360);
            json.put("delayMin", delayMin);
            json.put("delayMax", delayMax);
            json.put("delayAvg", delayAvg);
            json.put("lastDelay", lastDelay);
            json.put("frameDelayCount", frameDelayCount);
            json.put("frameDelayCountIn60", frameDelayCountIn60);
            json.put("frameDelayCountIn120", frameDelayCountIn120);
            json.put("frameDelayCountIn180", frameDelayCountIn180);
            json.put("frameDelayCountIn360", frameDelayCountIn360);
            json.put("frameDelayCountOut360", frameDelayCountOut360);
            json.put("frameDelayMin", frameDelayMin);
            json.put("frameDelayMax", frameDelayMax);
            // Both averages were truncated to finite values in fillFrom (or stay 0.0), so
            // put(double), which rejects NaN and infinity, does not fail here.
            json.put("frameDelayAvg", frameDelayAvg);
            json.put("lastFrameDelay", lastFrameDelay);
            json.put("videoCount", videoCount);
            json.put("videoCountSPS", videoCountSPS);
            json.put("videoCountPPS", videoCountPPS);
            json.put("videoCountI", videoCountI);
            json.put("videoCountP", videoCountP);
            json.put("videoCountOther", videoCountOther);
            json.put("videoSize", videoSize);
            json.put("videoResolution", videoResolution);
            json.put("videoToDecode", videoToDecode);
            json.put("videoDecoded", videoDecoded);
            json.put("videoRender", videoRender);
            json.put("audioCount", audioCount);
            json.put("audioSize", audioSize);
            json.put("videoDecCount", videoDecCount);
            json.put("videoDecMin", videoDecMin);
            json.put("videoDecMax", videoDecMax);
            json.put("videoDecAvg", videoDecAvg);

            // The keys from this point come from the setters. Any string left null is dropped from
            // the output by JSONObject.put.
            json.put("packageName", packageName);
            json.put("phoneModel", phoneModel);
            json.put("phoneOsVersionCode", phoneOsVersionCode);
            json.put("phoneOsVersionName", phoneOsVersionName);
            json.put("phoneResolution", phoneResolution);
            json.put("phoneNetType", phoneNetType);
            json.put("phoneScreenOrientation", phoneScreenOrientation);
            json.put("playDuration", playDuration);

        }catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
