/*
 * Posts a playId to the keepalive endpoint. Neither handler reads the reply, so only the outcome
 * passed to the NetworkTask callback matters.
 */
package player.sdk.net;

import java.util.Map;

import org.json.JSONObject;

/**
 * 保活请求
 */
public class KeepAliveTask extends NetworkTask {
    /**
     * 流连接ID
     */
    private final String playId;

    public KeepAliveTask(final String playId) {
        super("keepalive");
        this.playId = playId;
    }

    /**
     * 添加参数
     */
    @Override
    protected void addParams(Map<String, Object> customParams) {
        customParams.put("playId", playId);
    }

    /**
     * 成功响应处理
     */
    @Override
    protected void handleSuccessResponse(JSONObject msgJson) throws Exception {

    }

    /**
     * 错误响应处理
     */
    @Override
    protected void handleErrorResponse(JSONObject msgJson) throws Exception {

    }
}
