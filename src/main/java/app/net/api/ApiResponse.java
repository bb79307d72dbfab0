/*
 * Base class for the game API's reply envelope, read by ResponseHandler.
 */
package app.net.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game API's reply envelope {code, msg, data}; code SUCCESS is a success. Subclasses read
 * data.
 */
public class ApiResponse {
    public static final int SUCCESS = 0;

    public int code = SUCCESS;
    public String msg;

    /**
     * getInt throws when "code" is missing or not a number; optString gives "" when "msg" is
     * missing; the result is true only for code 0.
     */
    public boolean parse(JSONObject response) throws JSONException {
        code = response.getInt("code");
        msg = response.optString("msg");
        return code == SUCCESS;
    }
}
