/*
 * Builds a Player from JSON config by reading the first rtmpServers entry, returning null when the
 * array or rtmpUrl is missing or empty or parsing throws.
 */
package com.caldalor.player.core;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

final class RtmpConfigParser {
    private final static Logger logger = Logger.getLogger(RtmpConfigParser.class.getSimpleName());

    static Player parse(String json) {
        RtmpConnection connection = null;
        try {
            JSONObject object = new JSONObject(json);
            JSONArray servers = object.optJSONArray("rtmpServers");
            if (null == servers) {
                logger.info("rtmpServers is null");
                return null;
            }

            // Only the first server is used; an empty array makes getJSONObject throw, so parse
            // returns null.
            JSONObject server = servers.getJSONObject(0);
            String url = server.getString("rtmpUrl");
            if (TextUtils.isEmpty(url)) {
                logger.info("rtmpUrl is empty");
                return null;
            }
            String delayIp = server.optString("delayIp");
            int delayPort = server.optInt("delayPort");
            connection = new RtmpConnection(url, 1935);

            // A missing delayIp, or a delayPort that is absent (optInt gives 0) or not positive,
            // leaves no delay monitor.
            connection.setNetDelayMonitor(
                    TextUtils.isEmpty(delayIp) || delayPort <= 0 ? null : new DelayClient(delayIp, delayPort));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return connection;
    }
}
