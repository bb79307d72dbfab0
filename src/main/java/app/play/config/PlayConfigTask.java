package app.play.config;

import app.model.AppInfo;
import app.net.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the "data" object of a play-config reply. The four values are kept in the AppInfo fields
 * under other names.
 */
public class PlayConfigTask extends ApiResponse
{
    public AppInfo config;

    @Override
    public boolean parse(JSONObject response) throws JSONException {
        super.parse(response);
        JSONObject config = response.getJSONObject("data");
        AppInfo playConfig = new AppInfo();
        // The fields are reused: title holds wsUrl, icon holds sessionId, url holds playAppKey and
        // description holds playAppSecret. Any missing key throws JSONException.
        playConfig.title = config.getString("wsUrl");
        playConfig.icon = config.getString("sessionId");
        playConfig.url = config.getString("playAppKey");
        playConfig.description = config.getString("playAppSecret");
        this.config = playConfig;
        return true;
    }
}
