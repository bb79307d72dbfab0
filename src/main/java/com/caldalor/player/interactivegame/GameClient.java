/*
 * Client for the channel and game API. joinChannel posts joinChannel; on success it stores the
 * ids, session and player keys from the returned config and connects the ChannelController's
 * WebSocket with this object as room listener. setPlayGame posts setPlayCloudGame. Each
 * GameCallback event, whether from the controller or from the HTTP callbacks, is forwarded to the
 * listener set through setListener when one is present. joinRequest and playRequest hold pending
 * tasks, so a newer call, leaveChannel or closeChannel can cancel them. GameSdk.init must succeed
 * first, or joining, leaving and setting a game only log a warning.
 */
package com.caldalor.player.interactivegame;

import android.content.Context;

import androidx.annotation.NonNull;

import app.channel.room.ChannelController;
import app.channel.room.WebSocketClient;
import app.model.AppInfo;
import app.net.ApiRequest;
import app.net.Callback;
import app.net.HttpException;
import app.net.Result;
import app.net.api.ApiClient;
import app.net.api.ApiResponse;
import app.net.api.ApiTools;
import app.play.config.PlayConfigTask;
import app.play.http.BaseTask;
import app.play.http.JsonBody;
import app.play.device.Logger;
import app.player.PlayerLoader;

import com.caldalor.player.core.view.SWPlayerView;
import com.caldalor.player.interactivegame.model.GameInfo;
import com.caldalor.player.interactivegame.model.PadControlInfo;
import com.caldalor.player.interactivegame.model.UserListInfo;

import java.util.List;

import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class GameClient implements GameCallback {
    /**
     * Shared with every GamePlayer made by createPlayer, so players use the same controller and
     * socket.
     */
    public ChannelController channelController = new ChannelController();
    /**
     * Set only after a join succeeds, and cleared by closeChannel.
     */
    public String channelId;
    public String userId;
    public GameCallback listener;
    /**
     * In-flight tasks kept so a repeated call, leaveChannel or closeChannel can cancel them.
     */
    public BaseTask joinRequest;
    public BaseTask playRequest;

    public void leaveChannel() {
        if (!GameSdk.isInitialized()) {
            Logger.warn("SWGameClient", "leaveChannel need init first");
            return;
        }
        ChannelController controller = this.channelController;
        // Sends the leave command but keeps the socket open, unlike closeChannel.
        if (controller.socket != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("cmd", "leaveChannel");
                String message = json.toString();
                Logger.info("ChannelController", "sendRoomMessage result: " + controller.socket.sendMessage(message) + ", message: " + message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cancelRequest(joinRequest);
        cancelRequest(playRequest);
    }

    public final void cancelRequest(BaseTask request) {
        // Cancelling marks the task and interrupts its worker thread; a null or already cancelled
        // task is skipped, so repeated calls do nothing more.
        if (request != null && !request.cancelled.get()) {
            request.cancelled.set(true);
            Thread thread = request.thread;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    public void closeChannel() {
        // Drops the listener and the room listener first, so no events reach the app during
        // teardown.
        channelId = null;
        listener = null;
        ChannelController controller = this.channelController;
        controller.roomListener = null;
        WebSocketClient client = controller.socket;
        if (client != null) {
            // Marks the client closed before closing the socket; 1000 is the WebSocket
            // normal-closure code.
            if (client.isConnected() || client.state == WebSocketClient.STATE_CONNECTING) {
                client.state = WebSocketClient.STATE_CLOSED;
                WebSocket webSocket = client.webSocket;
                if (webSocket != null) {
                    webSocket.close(1000, "close normal");
                }
            }
            client.callback = null;
            // Pending posts on the main handler are removed so no queued callback runs after
            // close.
            client.mainHandler.removeCallbacksAndMessages(null);
            controller.socket = null;
        }
        cancelRequest(joinRequest);
        cancelRequest(playRequest);
    }

    public void setPlayGame(final int gameId, final int padCount) {
        if (!GameSdk.isInitialized()) {
            Logger.warn("SWGameClient", "setPlayGame need init first");
            return;
        }
        cancelRequest(playRequest);
        ApiRequest apiRequest;
        // padCount is sent only when positive; otherwise the body carries the id alone, on the
        // same path.
        if (padCount > 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("id", gameId);
                json.put("padCount", padCount);
            } catch (JSONException e) {
                // ignored;
            }
            ApiRequest.Builder builder = new ApiRequest.Builder();
            builder.path = "setPlayCloudGame";
            builder.method = "POST";
            builder.body = new JsonBody(json);
            apiRequest = new ApiRequest(builder);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("id", gameId);
            } catch (JSONException e) {
                // ignore;
            }
            ApiRequest.Builder builder = new ApiRequest.Builder();
            builder.path = "setPlayCloudGame";
            builder.method = "POST";
            builder.body = new JsonBody(json);
            apiRequest = new ApiRequest(builder);
        }

        Context context = GameSdk.getContext();
        ApiClient apiClient;
        // Creates the process-wide ApiClient on first use under a class lock; joinChannel does the
        // same.
        synchronized (ApiClient.class) {
            if (ApiClient.instance == null) {
                ApiClient.instance = new ApiClient(context);
            }
            apiClient = ApiClient.instance;
        }
        playRequest = apiClient
                .execute(apiRequest, new Callback<ApiResponse>() {
                    @Override
                    public void onError(@NonNull HttpException e) {
                        Logger.warn("SWGameClient", "setPlayGame fail gameId: " + gameId);
                        // Results go through this object's own callback methods, which forward to
                        // listener when one is set.
                        GameClient.this.onSetPlayGameFailed(gameId, padCount, e.code, e.getMessage());
                    }

                    @Override
                    public void onSuccess(@NonNull Result<ApiResponse> result) {
                        Logger.info("SWGameClient", "setPlayGame success gameId: " + gameId);
                        GameClient.this.onSetPlayGameSuccess(gameId, padCount);
                    }
                });
    }

    public void joinChannelNoToken(final String channelId, final String userId) {
        joinChannel(channelId, userId, null);
    }
    
    public void joinChannel(final String channelId, final String userId, String session) {
        if (!GameSdk.isInitialized()) {
            Logger.warn("SWGameClient", "joinChannel need init first");
            return;
        }
        cancelRequest(joinRequest);
        // The session becomes the API token for this and later requests; joinChannelNoToken passes
        // null.
        ApiTools.token = session;
        JSONObject json = new JSONObject();
        try {
            json.put("channelId", channelId);
            json.put("userId", userId);
        } catch (JSONException e) {
            // ignore;
        }
        ApiRequest.Builder builder = new ApiRequest.Builder();
        builder.path = "joinChannel";
        builder.method = "POST";
        builder.body = new JsonBody(json);
        ApiRequest apiRequest = new ApiRequest(builder);
        Context context = GameSdk.getContext();
        ApiClient apiClient;
        synchronized (ApiClient.class) {
            if (ApiClient.instance == null) {
                ApiClient.instance = new ApiClient(context);
            }
            apiClient = ApiClient.instance;
        }
        joinRequest = apiClient
                .execute(apiRequest, new Callback<PlayConfigTask>() {
                    @Override
                    public void onError(@NonNull HttpException e) {
                        // Reports the channelId field, which still holds the previously joined
                        // channel, or null before any success, rather than the channel just
                        // requested.
                        GameClient.this.onJoinChannelFailed(GameClient.this.channelId, e.code, e.getMessage());
                    }
                    @Override
                    public void onSuccess(@NonNull Result<PlayConfigTask> result) {
                        GameClient.this.channelId = channelId;
                        GameClient.this.userId = userId;
                        // The returned config supplies the session id, the player app key and
                        // secret, and the WebSocket URL.
                        AppInfo config = result.value.config;
                        ApiTools.sessionId = config.sessionId;
                        PlayerLoader.setAppKey(config.playAppKey);
                        PlayerLoader.setAppSecret(config.playAppSecret);
                        ChannelController controller = GameClient.this.channelController;
                        controller.roomListener = GameClient.this;
                        String url = config.wsUrl;
                        // The socket is created once and reused across joins, with the controller
                        // as its callback.
                        if (controller.socket == null) {
                            controller.socket = new WebSocketClient();
                            controller.socket.callback = controller;
                        }
                        controller.channelId = channelId;
                        // onJoinChannelSuccess is not called here; the HTTP result only starts the
                        // socket connection.
                        controller.socket.connect(url, false);
                    }
                });
    }

    public GamePlayer createPlayer(SWPlayerView playerView) {
        // Each player gets the application context and the shared channelController.
        return new GamePlayer(GameSdk.getContext(), playerView, channelController);
    }

    @Override
    public void onSetPlayGameSuccess(int gameId, int padCount) {
        // Read into a local once, so a concurrent setListener or closeChannel cannot null it
        // between the check and the call.
        GameCallback listener = this.listener;
        if (listener != null) {
            listener.onSetPlayGameSuccess(gameId, padCount);
        }
    }

    @Override
    public void onSetPlayGameFailed(int gameId, int padCount, int code, String message) {
        GameCallback listener = this.listener;
        if (listener != null) {
            listener.onSetPlayGameFailed(gameId, padCount, code, message);
        }
    }

    public void setListener(GameCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onPlayUpdate(GameInfo info) {
        GameCallback call = this.listener;
        if (call != null) {
            call.onPlayUpdate(info);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel) {
        GameCallback call = this.listener;
        if (call != null) {
            call.onJoinChannelSuccess(channel);
        }
    }

    @Override
    public void onJoinChannelFailed(String channel, int code, String message) {
        GameCallback call = this.listener;
        if (call != null) {
            call.onJoinChannelFailed(channel, code, message);
        }
    }

    @Override
    public void onUserJoin(UserListInfo userInfo) {
        GameCallback call = this.listener;
        if (call != null) {
            call.onUserJoin(userInfo);
        }
    }

    @Override
    public void onCtrlPadUpdate(List<PadControlInfo> ctrlPads) {
        GameCallback call = this.listener;
        if (call != null) {
            call.onCtrlPadUpdate(ctrlPads);
        }
    }

    @Override
    public void onUserLeave(UserListInfo userInfo) {
        GameCallback call = this.listener;
        if (call != null) {
            call.onUserLeave(userInfo);
        }
    }

    @Override
    public void onUserListUpdate(List<UserListInfo> users) {
        GameCallback call = this.listener;
        if (call != null) {
            call.onUserListUpdate(users);
        }
    }

    @Override
    public void onDisconnect() {
        GameCallback call = this.listener;
        if (call != null) {
            call.onDisconnect();
        }
    }
}
