package com.caldalor.player.core;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

final class RtmpConfigParser {
    private final static Logger logger = Logger.getLogger(RtmpConfigParser.class.getSimpleName());

    /**
     * Returns null when the JSON is malformed, when rtmpServers is missing or empty, or when the
     * first entry lacks rtmpUrl. Later entries are ignored.
     */
    static Player parse(String json) {
        Player player = null;
        try {
            JSONObject jsonobj = new JSONObject(json);
            JSONArray jsArray = jsonobj.optJSONArray("rtmpServers");
            if (null == jsArray) {
                logger.info("rtmpServers is null");
                return null;
            }

            JSONObject temp = jsArray.getJSONObject(0);
            String url = temp.getString("rtmpUrl");
            if (TextUtils.isEmpty(url)) {
                logger.info("rtmpUrl is empty");
                return null;
            }
            // optInt yields 0 for a missing delayPort, so the delay monitor is attached only with
            // a non-empty delayIp and a positive port.
            String delayIp = temp.optString("delayIp");
            int delayPort = temp.optInt("delayPort");
            // The port is fixed at 1935, the standard RTMP port, whatever the JSON holds.
            player = new RtmpConnection(url, 1935);

            ((RtmpConnection)player).setNetDelayMonitor(
                    TextUtils.isEmpty(delayIp) || delayPort <= 0 ? null : new DelayClient(delayIp, delayPort));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return player;
    }
}
