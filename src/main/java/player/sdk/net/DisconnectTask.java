/*
 * Tells the server to end a play session by posting its playId, plus the session id when
 * setSessionId was given a non-empty value before the task runs. Both reply handlers do nothing,
 * so the caller learns the outcome only from the NetworkTask callback.
 */
package player.sdk.net;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 中断连接请求
 */
public class DisconnectTask extends NetworkTask {
    /**
     * 流连接ID
     */
    private final String playId;

    /**
     * 会话ID
     */
    private String sessionId;

    public DisconnectTask(String playId) {
        super("disconnect");
        this.playId = playId;
    }

    /**
     * Must be called before startRequest, because addParams reads this value on the background
     * thread.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 添加参数
     */
    @Override
    protected void addParams(Map<String, Object> customParams) {
        customParams.put("playId", playId);
        if (!TextUtils.isEmpty(sessionId)) {
            customParams.put("sessionId", sessionId);
        }
    }

    @Override
    protected void handleSuccessResponse(JSONObject msgJson) throws Exception {

    }

    @Override
    protected void handleErrorResponse(JSONObject msgJson) throws Exception {

    }
}
