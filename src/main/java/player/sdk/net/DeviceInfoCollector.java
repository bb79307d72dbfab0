/*
 * Gathers OS, hardware, identifier and network details into a new map, which
 * NetworkTask.buildBaseParams merges into the header of every request.
 */
package player.sdk.net;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import app.player.util.DeviceInfoUtil;
import app.player.util.NetworkTypeUtil;

/**
 * 收集设备信息
 */
class DeviceInfoCollector {

    /**
     * 添加设备信息
     */
    static Map<String, Object> collectDeviceInfo(Context context) {
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("osVersionCode", Build.VERSION.SDK_INT);
        deviceInfo.put("osVersionName", Build.VERSION.RELEASE);
        deviceInfo.put("deviceManufacturer", Build.MANUFACTURER);
        deviceInfo.put("deviceBrand", Build.BRAND);
        deviceInfo.put("deviceModel", Build.MODEL);
        deviceInfo.put("deviceHardware", Build.HARDWARE);
        // The identifier values are added only when the utility returns non-null, so a null result
        // leaves the key out instead of mapping it to null.
        String imei = DeviceInfoUtil.getDeviceImei(context);
        if (imei != null) {
            deviceInfo.put("deviceImei", imei);
        }
        String serial = DeviceInfoUtil.getDeviceSerial(context);
        if (serial != null) {
            deviceInfo.put("deviceSerial", serial);
        }
        String androidId = DeviceInfoUtil.getDeviceAndroidId(context);
        if (androidId != null) {
            deviceInfo.put("deviceAndroidId", androidId);
        }
        String resolution = DeviceInfoUtil.getDeviceResolution(context);
        if (resolution != null) {
            deviceInfo.put("deviceResolution", resolution);
        }
        String netMac = DeviceInfoUtil.getDeviceNetMac(context);
        if (netMac != null) {
            deviceInfo.put("deviceNetMac", netMac);
        }
        String wifiMac = DeviceInfoUtil.getDeviceWifiMac(context);
        if (wifiMac != null) {
            deviceInfo.put("deviceWifiMac", wifiMac);
        }
        // Network type and operator are put without a null check, so the map may hold null for
        // these two keys.
        deviceInfo.put("deviceNetType", NetworkTypeUtil.getNetworkType(context));
        deviceInfo.put("deviceOprator", DeviceInfoUtil.getDeviceOperator(context));
        return deviceInfo;
    }

}
