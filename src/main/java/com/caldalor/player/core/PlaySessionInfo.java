package com.caldalor.player.core;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 本次播放会话信息，可通过{@link IPlayEngine#getPlayInfo()}获取
 *
 *
 */
public class PlaySessionInfo {


    /**
     * Setters and record methods are package-private and only add to or replace values. The public
     * getters expose the results.
     */
    private int eventType0Count;

    private int eventType1Count;

    private int eventType2Count;

    private int eventType3Count;

    /**
     * eventCount and eventValueSum cover every event type, so the per-type counters always add up
     * to eventCount.
     */
    private int eventCount;

    private long eventValueSum;

    private int maxDelay;

    /**
     * Starts at Integer.MAX_VALUE so that any first delay is lower.
     */
    private int minDelay = Integer.MAX_VALUE;

    private int delayCount;

    private int delaySum;

    private int reconnectCount;

    private int errorCount;

    private String extraInfo;

    private String sessionId;

    private String serverHost;

    private String serverUrl;

    private String streamUrl;

    private String padCode;

    private String padVersionCode;

    private String controlCode;

    private String cdnHost;

    private int sessionPriority;

    private int networkLevel;

    private int streamType;

    private int startCount;

    private int stallCount;

    private int width;

    private int height;

    private int bitrate;

    private int fps;

    private int frameDropCount = 0;

    private int encodeType = 0;

    private String protocol;
    private int errorType;
    private long startTimestamp;

    private long sampleTotal;

    private int sampleCount;

    private String rtmpUrl;

    private String pushUrl;

    /**
     * 0 means no latency has been recorded yet.
     */
    private int maxLatency = 0;

    private int minLatency = 0;

    private long totalLatency;

    private int lastLatency;

    private int latencySampleCount;

    private String sessionToken;

    private int eventTypeOtherCount;

    private int bucket0To60;

    private int bucket61To120;

    private int bucket121To180;

    private int bucket181To360;
    private int bucketOver360;

    void setReconnectCount(int _reconnectCount)
    {
        reconnectCount = _reconnectCount;
    }

    void setExtraInfo(String extraInfoStr)
    {
        extraInfo = extraInfoStr;
    }

    void setCdnHost(String cdnHost){
        this.cdnHost = cdnHost;
    }

    public int getStreamType() {
        return streamType;
    }

    public int getLastLatency() {
        return lastLatency;
    }

    public String getPadCode() {
        return padCode;
    }

    public String getControlCode() {
        return controlCode;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getPadVersionCode(){
        return this.padVersionCode;
    }

    public String getStreamUrl(){
        return streamUrl;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getServerUrl() { return  serverUrl;}

    public int getStartCount() {
        return startCount;
    }

    public int getStallCount() {
        return stallCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getCdnHost() {
        return cdnHost;
    }

    public int getEventCount(){
        return eventCount;
    }

    public int getEventType0Count() {
        return eventType0Count;
    }

    public int getEventTypeOtherCount() {
        return eventTypeOtherCount;
    }

    public int getEventType1Count() {
        return eventType1Count;
    }

    public int getEventType3Count() {
        return eventType3Count;
    }

    public int getEventType2Count() {
        return eventType2Count;
    }


    /** 视频平均延迟
     */
    public int getAverageLatency() {
        if (delayCount == 0)
            return 0;
        // Computed in float and then truncated. For example, a delaySum of 250 over 3 samples
        // gives 83. Zero samples give 0.
        return (int)(delaySum * 1.0f / delayCount);
    }

    /** 播放期间延迟数据统计个数
     */
    public int getDelayCount() {
        return delayCount;
    }

    /** 最大延迟值
     */
    public int getMaxDelay() {
        return maxDelay;
    }

    /** 最小延迟值
     */
    public int getMinDelay()
    {
        return minDelay;
    }

    /** 重连次数
     */
    public int getReconnectCount() {return reconnectCount;}

    /** 错误次数
     */
    public int getErrorCount()
    {
        return errorCount;
    }

    /** 获取额外的数据
     */
    public String getExtraInfo()
    {
        return extraInfo;
    }

    void setSessionToken(String token)
    {
        sessionToken = token;
    }

    public long getEventValueSum() {
        return eventValueSum;
    }

    void recordStall()
    {
        ++stallCount;
    }

    public int getNetworkLevel()
    {
        return networkLevel;
    }

    /**
     * True for both null and "".
     */
    boolean isSessionTokenEmpty()
    {
        return TextUtils.isEmpty(sessionToken);
    }

    /**
     * Takes sessionId and the codes of the first pad only. protocol becomes "rtmp" only if the
     * first rtmpServers entry has a non-empty rtmpUrl, and is "cs" otherwise. On a JSONException,
     * fields set before the failure keep their new values.
     */
    void parseSessionResponse(String info)
    {
        try {
            JSONObject object = new JSONObject(info);
            // optString yields "" for a missing key.
            sessionId = object.optString("sessionId");
            JSONArray array = object.optJSONArray("padList");
            if (array != null) {
                if (array.length() > 0) {
                    JSONObject padObject = array.optJSONObject(0);
                    padCode = padObject.optString("padCode");
                    padVersionCode = padObject.optString("padVersionCode");
                    controlCode = padObject.optString("controlCode");
                }
            }
            protocol = "cs";

            JSONArray servers = object.optJSONArray("rtmpServers");
            if (servers != null && servers.length() > 0) {
                JSONObject server = servers.optJSONObject(0);
                // getString throws when the key is missing, so protocol stays "cs". The URL is
                // only tested, not stored in the rtmpUrl field.
                String rtmpUrl = server.getString("rtmpUrl");
                if (!TextUtils.isEmpty(rtmpUrl))
                    protocol = "rtmp";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bucket upper bounds are inclusive: 60 counts as 0To60, 61 as 61To120, 360 as 181To360 and
     * 361 as Over360. Negative values land in 0To60.
     */
    void recordLatency(int latency)
    {
        ++latencySampleCount;
        lastLatency = latency;
        totalLatency = totalLatency + latency;
        if(minLatency == 0 || minLatency > latency)
            minLatency = latency;
        if(maxLatency == 0 || maxLatency < latency)
            maxLatency = latency;

        if(latency <= 60)
            ++bucket0To60;
        else if(latency <=120)
            ++bucket61To120;
        else if(latency <=180)
            ++bucket121To180;
        else if(latency <=360)
            ++bucket181To360;
        else
            ++bucketOver360;
    }

    public int getPriority() {
        return sessionPriority;
    }

    void setServerUrl(String url)
    {
        serverUrl = url;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getWidth() {
        return width;
    }

    public int getEncodeType() {
        return encodeType;
    }

    public int getFrameDropCount() {
        return frameDropCount;
    }

    public int getErrorType() {
        return errorType;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public int getLatencySampleCount() {
        return latencySampleCount;
    }

    public int getBucket61To120() {
        return bucket61To120;
    }

    public int getBucket121To180() {
        return bucket121To180;
    }

    public int getBucket181To360() {
        return bucket181To360;
    }

    public int getBucket0To60() {
        return bucket0To60;
    }

    public int getBucketOver360() {
        return bucketOver360;
    }

    public int getMaxLatency() {
        return maxLatency;
    }

    public int getMinLatency() {
        return minLatency;
    }

    public long getTotalLatency() {
        return totalLatency;
    }

    /**
     * Every call counts once and adds its value. Types 0 to 3 have their own counters and all
     * others share one. For example, types 0, 1 and 7 give eventCount 3 and one each in type0,
     * type1 and other.
     */
    void recordEvent(int eventType,int value)
    {
        ++eventCount;
        eventValueSum += value;

        switch (eventType)
        {
            case 0:++eventType0Count;break;
            case 1: ++eventType1Count;break;
            case 2: ++eventType2Count;break;
            case 3: ++eventType3Count;break;
            default:++eventTypeOtherCount;break;
        }
    }

    /**
     * Stores into rtmpUrl, not pushUrl, despite the parameter name.
     */
    void setRtmpUrl(String _pushUrl)
    {
        rtmpUrl = _pushUrl;
    }
    void setErrorCount(int _errorCount){errorCount = _errorCount;}

    void setPushUrl(String _pushUrl)
    {
        pushUrl = _pushUrl;
    }


    void setNetworkLevel(int level)
    {
        networkLevel = level;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    void recordSample(int value)
    {
        ++sampleCount;
        sampleTotal += value;
    }

    public long getSampleTotal() {
        return sampleTotal;
    }

    void setStreamUrl(String url){
        streamUrl = url;
    }

    void setServerHost(String host) {
        serverHost = host;
    }

    /**
     * Start and stall counts only grow, since no method here resets them.
     */
    void recordStart()
    {
        ++startCount;
    }
}
