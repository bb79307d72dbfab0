/*
 * Collects statistics for one play session. The engine side fills it through package-private
 * setters and record methods, and callers read it through public getters. recordVideo, recordAudio
 * and recordLatency accumulate counts, sizes, extremes and latency buckets. Reconnect attempts and
 * successes are counted separately. parseSessionResponse fills session and pad identifiers and
 * chooses the protocol from a JSON reply. The counters only grow, so totals build up for as long
 * as one instance is used.
 */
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
     * Per-type video counters, each raised by recordVideo for types 0 to 3 in turn.
     */
    private int videoCountI;

    private int videoCountP;

    private int videoCountPps;

    private int videoCountSps;

    /**
     * videoCount and videoSize cover every event type, so the per-type counters always add up
     * to videoCount.
     */
    private int videoCount;

    /**
     * Long sum of the value passed to recordVideo, so many int-sized values add up without int
     * overflow.
     */
    private long videoSize;

    /**
     * The four delay fields are read by getters and getAverageLatency but not written by any
     * method of this class.
     */
    private int maxDelay;

    /**
     * Initial value Integer.MAX_VALUE is what getMinDelay returns while it is unchanged.
     */
    private int minDelay = Integer.MAX_VALUE;

    private int delayCount;

    private int delaySum;

    private int videoDecoded;

    private int videoRendered;

    private String videoResolution;

    private String sessionId;

    private String reconnectErrorMsg;

    private String serverUrl;

    private String endErrorMsg;

    private String padCode;

    private String padVersionCode;

    private String controlCode;

    private String startTime;

    private int sessionPriority;

    private int videoToDecode;

    private int streamType;

    private int reconnectCount;

    private int reconnectSuccessCount;

    private int width;

    private int height;

    private int bitrate;

    private int fps;

    private int frameDropCount = 0;

    private int encodeType = 0;

    private String protocol;
    private int errorType;
    private long startTimestamp;

    private long audioSize;

    private int audioCount;

    private String firstFrameDrewTime;

    private String firstFrameReceivedTime;

    /**
     * 0 stands for no sample yet: recordLatency replaces a 0 min or max with the next sample.
     */
    private int maxLatency = 0;

    private int minLatency = 0;

    /**
     * Long sum of every recordLatency value; divide by latencySampleCount for a mean.
     */
    private long totalLatency;

    private int lastLatency;

    private int latencySampleCount;

    private String endTime;

    private int videoCountOther;

    /**
     * Bucket limits are inclusive upper bounds of 60, 120, 180 and 360; any value of 60 or less,
     * negatives included, lands in the first bucket.
     */
    private int bucket0To60;

    private int bucket61To120;

    private int bucket121To180;

    private int bucket181To360;
    private int bucketOver360;

    void setVideoDecoded(int count)
    {
        videoDecoded = count;
    }

    void setVideoResolution(String resolution)
    {
        videoResolution = resolution;
    }

    void setStartTime(String startTime){
        this.startTime = startTime;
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

    public String getEndErrorMsg(){
        return endErrorMsg;
    }

    public String getReconnectErrorMsg() {
        return reconnectErrorMsg;
    }

    public String getServerUrl() { return  serverUrl;}

    public int getReconnectCount() {
        return reconnectCount;
    }

    public int getReconnectSuccessCount() {
        return reconnectSuccessCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getVideoCount(){
        return videoCount;
    }

    public int getVideoCountI() {
        return videoCountI;
    }

    public int getVideoCountOther() {
        return videoCountOther;
    }

    public int getVideoCountP() {
        return videoCountP;
    }

    public int getVideoCountSps() {
        return videoCountSps;
    }

    public int getVideoCountPps() {
        return videoCountPps;
    }


    /** 视频平均延迟
     */
    public int getAverageLatency() {
        // Uses the delay fields, not the latency fields recordLatency fills; a zero count returns
        // 0 instead of dividing.
        if (delayCount == 0)
            return 0;
        // Float division truncated to int, e.g. delaySum 250 over delayCount 3 gives 83.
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

    /** 已解码的视频帧数
     */
    public int getVideoDecoded() {return videoDecoded;}

    /** 已渲染的视频帧数
     */
    public int getVideoRendered()
    {
        return videoRendered;
    }

    /** 视频分辨率
     */
    public String getVideoResolution()
    {
        return videoResolution;
    }

    void setEndTime(String time)
    {
        endTime = time;
    }

    public long getVideoSize() {
        return videoSize;
    }

    /**
     * Counted apart from recordReconnect, so successes can be compared with attempts.
     */
    void recordReconnectSuccess()
    {
        ++reconnectSuccessCount;
    }

    public int getVideoToDecode()
    {
        return videoToDecode;
    }

    boolean isEndTimeEmpty()
    {
        // True for both null and an empty string.
        return TextUtils.isEmpty(endTime);
    }

    void parseSessionResponse(String info)
    {
        try {
            // Malformed JSON throws here, is caught below, and leaves every field unchanged.
            JSONObject object = new JSONObject(info);
            sessionId = object.optString("sessionId");
            // Only the first padList entry is read; optString gives an empty string for a missing
            // key.
            JSONArray array = object.optJSONArray("padList");
            if (array != null) {
                if (array.length() > 0) {
                    JSONObject padObject = array.optJSONObject(0);
                    padCode = padObject.optString("padCode");
                    padVersionCode = padObject.optString("padVersionCode");
                    controlCode = padObject.optString("controlCode");
                }
            }
            // Set to "cs" on every parse that gets this far, before the server list is checked.
            protocol = "cs";

            JSONArray servers = object.optJSONArray("rtmpServers");
            if (servers != null && servers.length() > 0) {
                JSONObject server = servers.optJSONObject(0);
                // getString throws when the key is missing, so protocol stays "cs". The URL is
                // only tested, not stored.
                String rtmpUrl = server.getString("rtmpUrl");
                // Only a non-empty rtmpUrl in the first server entry switches the protocol to
                // "rtmp".
                if (!TextUtils.isEmpty(rtmpUrl))
                    protocol = "rtmp";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * E.g. samples 50 then 200 give min 50, max 200, total 250, last 200, count 2, and one each in
     * the 0-60 and 181-360 buckets.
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

    public String getEndTime() {
        return endTime;
    }

    public String getFirstFrameDrewTime() {
        return firstFrameDrewTime;
    }

    public String getFirstFrameReceivedTime() {
        return firstFrameReceivedTime;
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
     * others share one. For example, types 0, 1 and 7 give videoCount 3 and one each in type0,
     * type1 and other.
     */
    void recordVideo(int eventType,int value)
    {
        ++videoCount;
        // Each call adds its value once to the shared size total, whatever the event type.
        videoSize += value;

        switch (eventType)
        {
            case 0:++videoCountI;break;
            case 1: ++videoCountP;break;
            case 2: ++videoCountPps;break;
            case 3: ++videoCountSps;break;
            default:++videoCountOther;break;
        }
    }

    void setFirstFrameDrewTime(String time)
    {
        firstFrameDrewTime = time;
    }
    void setVideoRendered(int count){videoRendered = count;}

    void setFirstFrameReceivedTime(String time)
    {
        firstFrameReceivedTime = time;
    }


    void setVideoToDecode(int count)
    {
        videoToDecode = count;
    }

    public int getAudioCount() {
        return audioCount;
    }

    /**
     * Counts one audio event and adds its value to the long total.
     */
    void recordAudio(int value)
    {
        ++audioCount;
        audioSize += value;
    }

    public long getAudioSize() {
        return audioSize;
    }

    void setEndErrorMsg(String message){
        endErrorMsg = message;
    }

    void setReconnectErrorMsg(String message) {
        reconnectErrorMsg = message;
    }

    /**
     * Raised per attempt; successes go through recordReconnectSuccess.
     */
    void recordReconnect()
    {
        ++reconnectCount;
    }
}
