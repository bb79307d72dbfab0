/*
 * Asks the SDK server for a streaming session and parses the reply into fields that the getters
 * expose. The constructor picks the endpoint: connectDevice when a pad code is given, connect
 * otherwise, and addParams sends the matching parameter set. On a reply with status 200,
 * handleSuccessResponse fills the play id, timing values, quality configs and connection details.
 * Each group is parsed in its own try block, so one malformed group does not stop the rest. On any
 * other status, handleErrorResponse reads queue info. The getters return null or defaults until
 * the task has finished.
 */
package player.sdk.net;

import android.text.TextUtils;

import com.caldalor.player.core.RtmpSupport;
import com.caldalor.player.playinterface.model.PlayQueueInfo;
import com.caldalor.player.playinterface.model.PlayStatus;

import app.player.PlayLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 连接请求(connect接口)
 */
public class ConnectTask extends NetworkTask {
    private static final PlayLogger log = PlayLogger.getDefaultLogger("ConnectTask");
    /**
     * 请求连接的设备
     */
    private final String requestedPadCode;
    /**
     * 应用ID
     */
    private final String appId;
    /**
     * 应用包名
     */
    private final String appPackage;
    /**
     * 是否支持排队连接
     */
    private boolean supportQueue;
    /**
     * 排队id
     */
    private String queuePlayId;

    /**
     * 解析结果 -> 实际连接的设备
     */
    private String padCode;

    /**
     * Sent as onlineTime only with the pad-code request.
     */
    private final long onlineTime;
    /**
     * Sent only with the pad-code request; it is also exposed by getChannelId.
     */
    private final String channelId;

    /**
     * 解析结果 -> 连接结果信息
     */
    private String resultInfo;

    /**
     * 解析结果 -> 返回的播放配置参数
     */
    private List<PlayStatus> playConfigs;
    /**
     * 解析结果 -> 播放ID
     */
    private String playId;

    /**
     * Read from isVipPlay; false when the key is absent.
     */
    private boolean vipPlay;
    private String packageName;
    /**
     * Taken from resultInfo's sessionId.
     */
    private String sessionId;

    /**
     * 解析结果 -> 试玩时间
     */
    private int tryPlayTime = 10 * 60;

    /**
     * 解析结果 -> 续费提示显示时间
     */
    private int renewTipsTime;

    /**
     * 解析结果 -> 续费保活时间
     */
    private int renewKeepTime;
    /**
     * Entries of playReportTime, in order; stays null when the reply has no such array.
     */
    private int[] reportTimes;
    /**
     * 解析结果 -> 排队信息
     */
    private PlayQueueInfo queueInfo;

    public ConnectTask(final String appId, final String appPackage,
                       final boolean supportQueue,
                       final String queuePlayId,
                       final String padCode,
                       final long onlineTime,
                       final String channelId) {
        // A null or empty padCode selects the connect endpoint, and anything else selects
        // connectDevice. NetworkTask uses the name as the last URL path segment.
        super(TextUtils.isEmpty(padCode) ? "connect" : "connectDevice");
        log.debug("connect mode " + getName());
        this.appId = appId;
        this.appPackage = appPackage;
        this.supportQueue = supportQueue;
        this.queuePlayId = queuePlayId;
        this.requestedPadCode = padCode;
        this.onlineTime = onlineTime;
        this.channelId = channelId;
    }

    /**
     * 连接参数
     */
    @Override
    protected void addParams(Map<String, Object> customParams) {
        // A non-empty queuePlayId is sent with either request form.
        if (!TextUtils.isEmpty(queuePlayId)) {
            customParams.put("queuePlayId", queuePlayId);
        }
        // The pad-code form sends appId as the string "0" together with the online time and
        // channel id. The other form sends the real appId and the queue flag.
        if (!TextUtils.isEmpty(requestedPadCode)) {
            customParams.put("padCode", requestedPadCode);
            customParams.put("onlineTime", onlineTime);
            customParams.put("appId", "0");
            customParams.put("appPkg", appPackage);
            customParams.put("channelId", channelId);
        } else {
            customParams.put("appId", appId);
            customParams.put("appPkg", appPackage);
            customParams.put("isSupportQueue", supportQueue);
        }
        try {
            // Any Throwable is caught, including linkage errors, so a failing RtmpSupport check
            // only leaves out the flag and the request still goes ahead.
            if (RtmpSupport.isSupported()) {
                customParams.put("rtmpSupport", "1");
            }
        } catch (Throwable ex) {
            log.debug("no rtmp support " + ex.getMessage());
        }
    }

    /**
     * 处理连接成功(200)返回的结果
     */
    @Override
    protected void handleSuccessResponse(JSONObject msgJson) throws Exception {
        // A missing data object or playId throws here. NetworkTask then reports the task as failed
        // with that exception's message.
        JSONObject dataJson = msgJson.getJSONObject("data");
        playId = dataJson.getString("playId");
        // 试玩配置信息
        try {
            // On failure, tryPlayTime keeps its default of 10 * 60 = 600.
            tryPlayTime = dataJson.getInt("tryPlayTime");
        } catch (Exception e) {
            log.warn("parse tryPlayTime failed " + e.getMessage());
        }
        // These reads use opt defaults and so do not throw for missing keys. A non-numeric element
        // in playReportTime makes getInt throw, which leaves the array allocated with the entries
        // from that point on at 0.
        try {
            // VIP账号
            vipPlay = dataJson.optBoolean("isVipPlay", false);
            renewTipsTime = dataJson.optInt("renewTipsTime", 0);
            renewKeepTime = dataJson.optInt("renewKeepTime", 0);
            JSONArray reportTimesJson = dataJson.optJSONArray("playReportTime");
            if (reportTimesJson != null) {
                reportTimes = new int[reportTimesJson.length()];
                for (int i = 0; i < reportTimesJson.length(); ++i) {
                    reportTimes[i] = reportTimesJson.getInt(i);
                }
            }
        } catch (Exception e) {
            log.warn("parse renew config failed " + e.getMessage());
        }
        // 解析画质配置信息
        try {
            // A missing conf array throws before the list is created, so playConfigs stays null. A
            // malformed entry stops the loop but keeps the entries added before it.
            JSONArray configs = dataJson.getJSONArray("conf");
            playConfigs = new ArrayList<>(configs.length());
            for (int i = 0; i < configs.length(); ++i) {
                JSONObject config = configs.getJSONObject(i);
                if (config != null) {
                    PlayStatus configInfo = new PlayStatus();
                    configInfo.setAudioEnabled(config.getBoolean("c_audio"));
                    configInfo.setBitrate(config.getInt("c_bitrate"));
                    configInfo.setGop(config.getInt("c_gop"));
                    configInfo.setMaxFps(config.getInt("c_maxfps"));
                    configInfo.setResolutionLevel(config.getInt("c_devlevel"));
                    configInfo.setQualityLevel(config.getInt("c_level"));
                    configInfo.setEncodeType(config.getInt("c_encodetype"));
                    // isdef is optional; when it is absent, PlayStatus keeps its own default.
                    if (config.has("isdef")) {
                        configInfo.setDefaultConf(config.getBoolean("isdef"));
                    }
                    playConfigs.add(configInfo);
                }
            }
        } catch (Exception e) {
            log.warn("parse playConfigInfo failed " + e.getMessage());
        }

        try {
            // An empty packageName from the server falls back to the package that was requested.
            packageName = dataJson.optString("packageName", "");
            if (TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(this.appPackage)) {
                // 使用传入的包名
                packageName = this.appPackage;
            }
            JSONObject connectInfo = dataJson.getJSONObject("connectInfo");
            // resultInfo is kept as JSON text, and its sessionId is read separately below. A
            // missing connectInfo, resultInfo or padCode leaves these fields null.
            this.resultInfo = connectInfo.getJSONObject("resultInfo").toString();
            this.padCode = connectInfo.getString("padCode");
            this.sessionId = connectInfo.getJSONObject("resultInfo").getString("sessionId");
            // A pad code that differs from the requested one is only logged; the returned value is
            // kept.
            if (this.requestedPadCode != null && !this.requestedPadCode.equals(this.padCode)) {
                log.warn("invalid PadCode. expect:" + this.requestedPadCode + " but got:" + this.padCode);
            }
        } catch (Exception e) {
            log.warn("parse connect failed " + e.getMessage());
        }
    }

    public String getChannelId() {
        return channelId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPadCode() {
        return padCode;
    }

    /**
     * 连接结果
     */
    public String getResultInfo() {
        return resultInfo;
    }

    /**
     * 播放配置信息
     */
    public List<PlayStatus> getPlayConfigs() {
        return playConfigs;
    }

    /**
     * 获取到的playId
     */
    public String getPlayId() {
        return playId;
    }

    /**
     * 连接排队信息
     */
    public PlayQueueInfo getQueueInfo() {
        return queueInfo;
    }

    /**
     * 播放上报时间
     */
    public int[] getReportTimes() {
        return reportTimes;
    }

    /**
     * 获取保活续费时间
     */
    public int getRenewKeepTime() {
        return renewKeepTime;
    }

    /**
     * 获取续费提示显示时间
     */
    public int getRenewTipsTime() {
        return renewTipsTime;
    }

    /**
     * 获取到的Session ID
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * 获取试玩时间
     */
    public int getTryPlayTime() {
        return tryPlayTime;
    }

    public boolean isVipPlay() {
        return vipPlay;
    }

    /**
     * 处理错误返回的结果
     */
    @Override
    protected void handleErrorResponse(JSONObject msgJson) throws Exception {
        // Queue info is read only from error replies, and is stored only when both the id and the
        // url are non-empty. A missing data object, queueId or queueUrl throws, and NetworkTask
        // then fails with that exception instead of its network error.
        JSONObject dataJson = msgJson.getJSONObject("data");
        if (dataJson.has("queueInfo")) {
            // 解析排队信息
            JSONObject queueInfoJson = dataJson.getJSONObject("queueInfo");
            String queueId = queueInfoJson.getString("queueId");
            String queueUrl = queueInfoJson.getString("queueUrl");
            if (!TextUtils.isEmpty(queueId) && !TextUtils.isEmpty(queueUrl)) {
                this.queueInfo = new PlayQueueInfo(queueId, queueUrl);
            }
        }
    }
}
