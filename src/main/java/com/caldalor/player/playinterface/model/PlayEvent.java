/*
 * A flat record of app, SDK, device, OS and play-session values that toJson writes as one JSON
 * object with one key per field. Callers fill it through setters. traceId is fixed at
 * construction, and reset clears only the error part, so one instance can be reported again with
 * fresh error data while the identity and device values are kept.
 */
package com.caldalor.player.playinterface.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayEvent implements BaseEvent.EventData{

    private String uuid;
    private String appPackageName;
    private String appChannel;
    private String appVersionName;
    private int appVersionCode;
    private String playSdkPlatform;
    private String playSdkVersion;
    private int playSdkVersionCode;
    private String playCoreVersion;
    private int playCoreVersionCode;
    private String deviceManufacturer;
    private String deviceBrand;
    private String deviceModel;
    private String deviceImei;
    private String deviceAndroidId;
    private String deviceSerial;
    private String deviceResolution;
    private String deviceNetType;
    private String deviceNetMac;
    private int deviceOperator;
    private String osVersionName;
    private int osVersionCode;
    /**
     * toJson writes ticks as a long, with no unit applied.
     */
    private long ticks;
    private int action;
    private String traceId;
    private String playId;
    private String playAppId;
    private String playPackageName;
    private String playPadCode;
    private String playSessionId;
    private String playControlCode;
    private String playControlIp;
    private String playControlPort;
    private boolean playVideoReceived;
    /**
     * The three error codes start at -100, and reset restores that value, so an event serialized
     * without a setter call since the last reset shows -100 for each of them.
     */
    private int playErrorStatus = -100;
    private int playErrorFrom = -100;
    private int playErrorCode = -100;
    private String playErrorMessage;
    private int playRetryCount;

    /**
     * traceId has no setter, so every JSON made from this instance carries the same trace id.
     */
    public PlayEvent(String traceId) {
        this.traceId = traceId;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public void setDeviceAndroidId(String deviceAndroidId) {
        this.deviceAndroidId = deviceAndroidId;
    }

    public void setPlayCoreVersionCode(int playCoreVersionCode) {
        this.playCoreVersionCode = playCoreVersionCode;
    }

    public void setPlayErrorCode(int playErrorCode) {
        this.playErrorCode = playErrorCode;
    }

    public void setPlayErrorFrom(int playErrorFrom) {
        this.playErrorFrom = playErrorFrom;
    }

    public void setPlayErrorStatus(int playErrorStatus) {
        this.playErrorStatus = playErrorStatus;
    }

    public void setPlaySdkVersionCode(int playSdkVersionCode) {
        this.playSdkVersionCode = playSdkVersionCode;
    }

    public void setDeviceNetType(String deviceNetType) {
        this.deviceNetType = deviceNetType;
    }

    public void setDeviceResolution(String deviceResolution) {
        this.deviceResolution = deviceResolution;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setOsVersionName(String osVersionName) {
        this.osVersionName = osVersionName;
    }

    public void setPlayControlCode(String playControlCode) {
        this.playControlCode = playControlCode;
    }

    public void setPlayControlIp(String playControlIp) {
        this.playControlIp = playControlIp;
    }

    public void setPlayControlPort(String playControlPort) {
        this.playControlPort = playControlPort;
    }

    public void setPlayCoreVersion(String playCoreVersion) {
        this.playCoreVersion = playCoreVersion;
    }

    public void setPlayErrorMessage(String playErrorMessage) {
        this.playErrorMessage = playErrorMessage;
    }

    public void setPlayId(String playId) {
        this.playId = playId;
    }

    public void setPlayPackageName(String playPackageName) {
        this.playPackageName = playPackageName;
    }

    public void setPlayPadCode(String playPadCode) {
        this.playPadCode = playPadCode;
    }

    public void setPlaySdkPlatform(String playSdkPlatform) {
        this.playSdkPlatform = playSdkPlatform;
    }

    public void setPlaySdkVersion(String playSdkVersion) {
        this.playSdkVersion = playSdkVersion;
    }

    public void setPlaySessionId(String playSessionId) {
        this.playSessionId = playSessionId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setPlayVideoReceived(boolean playVideoReceived) {
        this.playVideoReceived = playVideoReceived;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setDeviceOperator(int deviceOperator) {
        this.deviceOperator = deviceOperator;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public void setDeviceImei(String deviceImei) {
        this.deviceImei = deviceImei;
    }


    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceNetMac(String deviceNetMac) {
        this.deviceNetMac = deviceNetMac;
    }

    public void setOsVersionCode(int osVersionCode) {
        this.osVersionCode = osVersionCode;
    }

    public void setTicks(long ticks) {
        this.ticks = ticks;
    }

    /**
     * Only the error status, source, code, message and retry count are cleared. Device, app and
     * session fields survive.
     */
    public void reset() {
        this.playErrorStatus = -100;
        this.playErrorFrom = -100;
        this.playErrorCode = -100;
        this.playErrorMessage = null;
        this.playRetryCount = 0;
    }


    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("appPackageName", appPackageName);
            json.put("appChannel", appChannel);
            json.put("appVersionName", appVersionName);
            json.put("appVersionCode", appVersionCode);
            json.put("playSdkPlatform", playSdkPlatform);
            json.put("playSdkVersion", playSdkVersion);
            json.put("playSdkVersionCode", playSdkVersionCode);
            json.put("playCoreVersion", playCoreVersion);
            json.put("playCoreVersionCode", playCoreVersionCode);
            json.put("deviceManufacturer", deviceManufacturer);
            json.put("deviceBrand", deviceBrand);
            json.put("deviceModel", deviceModel);
            json.put("deviceImei", deviceImei);
            json.put("deviceAndroidId", deviceAndroidId);
            json.put("deviceSerial", deviceSerial);
            json.put("deviceResolution", deviceResolution);
            json.put("deviceNetType", deviceNetType);
            json.put("deviceNetMac", deviceNetMac);
            // The key written is "deviceOprator", which differs from the field name. Anything
            // reading this JSON must use this spelling.
            json.put("deviceOprator", deviceOperator);
            json.put("osVersionName", osVersionName);
            json.put("osVersionCode", osVersionCode);
            json.put("ticks", ticks);
            json.put("action", action);
            json.put("traceId", traceId);
            json.put("playId", playId);
            json.put("playAppId", playAppId);
            json.put("playPackageName", playPackageName);
            json.put("playPadCode", playPadCode);
            json.put("playSessionId", playSessionId);
            json.put("playControlCode", playControlCode);
            json.put("playControlIp", playControlIp);
            json.put("playControlPort", playControlPort);
            json.put("playVideoReceived", playVideoReceived);
            json.put("playErrorStatus", playErrorStatus);
            json.put("playErrorFrom", playErrorFrom);
            json.put("playErrorCode", playErrorCode);
            json.put("playErrorMessage", playErrorMessage);
            json.put("playRetryCount", playRetryCount);
        } catch (JSONException e) {
            // Any JSONException is only printed, and the partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }
}
