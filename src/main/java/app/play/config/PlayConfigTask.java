/*
 * Reads the "data" object of a reply into a new AppInfo, after the parent's parse has run. It
 * returns true whenever all four string keys are present and throws JSONException otherwise.
 */
package app.play.config;

import app.model.AppInfo;
import app.net.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the "data" object of a play-config reply.
 */
public class PlayConfigTask extends ApiResponse
{
    public AppInfo config;

    @Override
    public boolean parse(JSONObject response) throws JSONException {
        super.parse(response);
        JSONObject config = response.getJSONObject("data");
        AppInfo playConfig = new AppInfo();
        // Any missing key throws JSONException.
        playConfig.wsUrl = config.getString("wsUrl");
        playConfig.sessionId = config.getString("sessionId");
        playConfig.playAppKey = config.getString("playAppKey");
        playConfig.playAppSecret = config.getString("playAppSecret");
        // Set only after every read succeeds, so a reply missing a key leaves the previous config
        // in place.
        this.config = playConfig;
        return true;
    }
}
