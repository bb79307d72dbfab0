/*
 * Builds playback session events and uploads them to the statistics service. One PlayEvent,
 * created with a random id, is reused for every report. parseConnectInfo fills the session fields.
 * Each report method resets the event and sets an action code and error fields. sendReport then
 * stamps the time, snapshots the event as JSON and hands it to a ReportTask, which uploads on a
 * background thread. App, SDK and device details are set into the event only on the first send, so
 * later reports carry them only as far as reset() leaves them in place.
 */
package app.player;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.caldalor.player.playinterface.model.BaseEvent;
import com.caldalor.player.playinterface.model.PlayEvent;
import com.caldalor.player.playinterface.model.PlayV2Event;

import app.player.util.AppInfoUtil;
import app.player.util.DeviceInfoUtil;
import app.player.util.NetworkTypeUtil;
import player.sdk.net.ReportTask;

/**
 * 连接事件上报
 */
class PlayReporter {
    /**
     * Action codes: reportEvent takes one from the caller, and the specific report methods set
     * their own.
     */
    static int TYPE_SESSION_START = 1003;
    static int TYPE_SESSION_RETRY = 1004;
    static int TYPE_SCREEN_RESIZE = 1013;
    static int TYPE_SCREEN_ROTATE = 1014;
    static int TYPE_QUALITY_CHANGE = 1015;
    static int TYPE_BITRATE_CHANGE = 1016;
    static int TYPE_KEEP_ALIVE_CHECK = 1019;

    /**
     * 事件上报开关
     */
    private boolean sendEnabled = true;
    /**
     * 设备信息是否已经发送
     */
    private boolean deviceInfoSent = false;
    /**
     * 待上报的事件
     */
    private PlayEvent report;

    PlayReporter() {
        // Event id: a random UUID with its hyphens removed, 32 hex characters, fixed for the life
        // of this reporter.
        report = new PlayEvent(UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * 解析连接信息
     */
    void parseConnectInfo(final String playId, final String packageName, final String padCode, final String connectInfo) {
        // The ids are set before parsing, so they are recorded even when connectInfo is not valid
        // JSON.
        report.setPlayId(playId);
        report.setPlayPackageName(packageName);
        report.setPlayPadCode(padCode);
        try {
            JSONObject jsonObject = new JSONObject(connectInfo);
            // optString gives an empty string when sessionId is absent.
            report.setPlaySessionId(jsonObject.optString("sessionId"));
            JSONArray jsonArray = jsonObject.optJSONArray("controlList");
            // Without controlList, only the session id is filled from the JSON.
            if (jsonArray == null) {
                return;
            }
            // Only the first control entry is used. On an empty array, getJSONObject throws a
            // JSONException, which is caught below and leaves the control fields unset.
            jsonObject = jsonArray.getJSONObject(0);
            if (jsonObject != null && jsonObject.length() > 0) {
                // getString throws when controlCode is missing, which also skips the ip and port.
                report.setPlayControlCode(jsonObject.getString("controlCode"));
                jsonArray = jsonObject.optJSONArray("controlInfoList");
                if (jsonArray != null && jsonArray.length() > 0) {
                    jsonObject = jsonArray.getJSONObject(0);
                    report.setPlayControlIp(jsonObject.optString("controlIp"));
                    report.setPlayControlPort(jsonObject.optString("controlPort"));
                }
            }
        } catch (JSONException e) {
            // Parse errors are only printed; the fields set before the error stay on the event.
            e.printStackTrace();
        }
    }

    /**
     * 上报指定事件
     *
     * @param action 事件类型 TYPE_SESSION_START等
     */
    void reportEvent(final Context context, final int action) {
        // reset() runs on the shared event before the new action is set, so this report starts
        // from the reset state and not from the previous report's fields.
        report.reset();
        report.setAction(action);
        sendReport(context, report);
    }

    /**
     * 上报指定事件
     */
    void reportEventWithMessage(final Context context, final int errorCode, final String message) {
        report.reset();
        report.setAction(TYPE_SESSION_RETRY);
        // Retry reports set status and source to -1 and carry the caller's code and message.
        report.setPlayErrorStatus(-1);
        report.setPlayErrorFrom(-1);
        report.setPlayErrorCode(errorCode);
        report.setPlayErrorMessage(message);
        sendReport(context, report);
    }

    /**
     * 上报指定事件
     */
    void reportQualityChange(Context context, boolean actual, int currentQuality, int needChangeQuality, int errorCode, String errMsg) {
        report.reset();
        report.setAction(TYPE_QUALITY_CHANGE);
        // The quality report reuses the error fields: status holds the current quality, from holds
        // the requested one, and actual goes into the video-received flag.
        report.setPlayVideoReceived(actual);
        report.setPlayErrorStatus(currentQuality);
        report.setPlayErrorFrom(needChangeQuality);
        report.setPlayErrorCode(errorCode);
        report.setPlayErrorMessage(errMsg);
        sendReport(context, report);
    }

    /**
     * 上报指定事件
     */
    void reportSizeChange(Context context, int currentSize, int needChangeSize, int errorCode, String errMsg) {
        report.reset();
        report.setAction(TYPE_BITRATE_CHANGE);
        // The size change reuses the same fields and is sent under the bitrate action code.
        report.setPlayErrorStatus(currentSize);
        report.setPlayErrorFrom(needChangeSize);
        report.setPlayErrorCode(errorCode);
        report.setPlayErrorMessage(errMsg);
        sendReport(context, report);
    }

    /**
     * 发送事件上报请求
     */
    private void sendReport(final Context context, PlayEvent reportEvent) {
        // When sending is disabled, nothing is filled and nothing is uploaded.
        if (!sendEnabled) {
            return;
        }
        // The flag is set only after every field is filled. If a getter throws, the exception
        // reaches the caller, the flag stays false, and the next send gathers the details again.
        if (!deviceInfoSent) {
            report.setUuid(PlayerLoader.getUserId());
            report.setAppChannel(PlayerLoader.getChannel());
            report.setAppPackageName(context.getPackageName());
            report.setAppVersionName(AppInfoUtil.getVersionName(context));
            report.setAppVersionCode(AppInfoUtil.getVersionCode(context));
            report.setPlaySdkPlatform("android");
            report.setPlaySdkVersion(PlayerLoader.getSdkVersionName());
            report.setPlaySdkVersionCode(PlayerLoader.getSdkVersionCode());
            report.setPlayCoreVersion(PlayerLoader.getCoreVersionName());
            report.setPlayCoreVersionCode(PlayerLoader.getCoreVersionCode());
            report.setDeviceManufacturer(Build.MANUFACTURER);
            report.setDeviceBrand(android.os.Build.BRAND);
            report.setDeviceModel(Build.MODEL);
            report.setDeviceImei(DeviceInfoUtil.getDeviceImei(context));
            report.setDeviceAndroidId(DeviceInfoUtil.getDeviceAndroidId(context));
            report.setDeviceSerial(DeviceInfoUtil.getDeviceSerial(context));
            report.setDeviceResolution(DeviceInfoUtil.getDeviceResolution(context));
            report.setDeviceNetType(NetworkTypeUtil.getNetworkType(context));
            report.setDeviceNetMac(DeviceInfoUtil.getDeviceNetMac(context));
            report.setDeviceOperator(DeviceInfoUtil.getDeviceOperator(context));
            report.setOsVersionCode(Build.VERSION.SDK_INT);
            report.setOsVersionName(Build.VERSION.RELEASE);
            // 只发送一次的不变信息
            deviceInfoSent = true;
        }

        // Ticks are the send time in milliseconds since the epoch.
        report.setTicks(System.currentTimeMillis());

        List<BaseEvent> records = new ArrayList<>();
        PlayV2Event eventV2 = new PlayV2Event();
        // The task sends later, on another thread: it gets the event as it is now, since the next
        // report changes the same instance.
        final JSONObject data = reportEvent.toJson();
        eventV2.setData(() -> data);
        records.add(eventV2);

        // Each send starts its own upload of a one-element list; the result is neither awaited nor
        // checked.
        ReportTask task = new ReportTask(records);
        task.startUpload(context);
    }
}
