/*
 * Wraps one OkHttp WebSocket for a channel. connect moves state from init or failed to connecting,
 * and the listener callbacks then move it to connected, failed or closed. Text frames are parsed
 * as JSON on the main thread and, by their "cmd" field, turned into model objects handed to the
 * ChannelController held in callback. On failure it either schedules another connect with a
 * growing delay or reports a disconnect or failed join. Every use casts callback to
 * ChannelController, so callback must be one.
 */
package app.channel.room;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.GamePage;
import app.model.RoomPage;
import app.net.SignInterceptor;
import app.play.device.Logger;

import com.caldalor.player.interactivegame.GameCallback;
import com.caldalor.player.interactivegame.GameSdk;
import com.caldalor.player.interactivegame.model.GameInfo;
import com.caldalor.player.interactivegame.model.PadControlInfo;
import com.caldalor.player.interactivegame.model.UserListInfo;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道WebSocket长链接客户端
 */
public class WebSocketClient extends WebSocketListener {

    public static final String TAG = "b";

    /**
     * Cast to ChannelController wherever it is used, so any other implementation fails with
     * ClassCastException inside the posted runnables.
     */
    public ChannelCallback callback;
    /**
     * Replaced on every connect; sendMessage and onFailure act on the latest socket only.
     */
    public WebSocket webSocket;
    /**
     * Kept so a scheduled reconnect can reuse the last address.
     */
    public String url;
    /**
     * OkHttp calls the listener on its own threads, so all controller and listener work is posted
     * to the main thread here.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because OkHttp threads write it while the main thread reads it in connect and
     * sendMessage.
     */
    public volatile int state = STATE_INIT;
    private final static int STATE_INIT = 0;
    public final static int STATE_CONNECTING = 1;
    private final static int STATE_CONNECTED = 2;
    private final static int STATE_FAILED = 3;
    public final static int STATE_CLOSED = 4;

    /**
     * Multiplier for the reconnect delay. It starts at 0, so a failure before any open reconnects
     * at once; onOpen resets it to 1.
     */
    public int reconnectCount = 0;
    public boolean autoReconnect = true;

    /**
     * Returns false when the url is empty or a connection is up or pending. Otherwise it returns
     * true, which only means an attempt has started; the outcome arrives in onOpen or onFailure.
     * hasReconnect is only logged.
     */
    public final boolean connect(String url, boolean hasReconnect) {
        Logger.d(TAG, "startConnect url: " + url + ", isReconnect: " + hasReconnect);
        if (TextUtils.isEmpty(url)) {
            Logger.d(TAG, "startConnect error: url is empty");
            return false;
        }
        if (isConnected()) {
            Logger.d(TAG, "connect error: already connected");
            return false;
        }
        boolean isConnecting = state == STATE_CONNECTING;
        if (isConnecting) {
            Logger.d(TAG, "connect error: is connecting");
            return false;
        }
        // Set before the socket is created, so a second call while the handshake is pending is
        // rejected.
        state = STATE_CONNECTING;
        this.url = url;
        Request request = new Request.Builder()
                .url(url)
                .build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Every request from this client passes through SignInterceptor.
        builder.addInterceptor(new SignInterceptor(GameSdk.getContext()));
        // With these settings, connect, read and write each time out after 6 s, and a ping goes
        // out every 20 s to keep the link alive.
        OkHttpClient okHttpClient = builder
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .writeTimeout(6, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        webSocket = okHttpClient.newWebSocket(request, this);
        // Shutting down the executor lets work already submitted, including this handshake, finish
        // but refuses new tasks. A new client is therefore built on each connect.
        okHttpClient.dispatcher().executorService().shutdown();
        return true;
    }

    /**
     * 连接是否已建立
     *
     * @return true 已连接
     */
    public final boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    /**
     * Returns false when not connected, when content is empty or when no socket exists. Otherwise
     * it returns OkHttp's send result, where true means only that the frame was queued.
     */
    public boolean sendMessage(String content) {
        if (!isConnected()) {
            Logger.d(TAG, "sendMessage error: web socket is unconnected!");
            return false;
        }
        if (TextUtils.isEmpty(content)) {
            Logger.d(TAG, "sendMessage error: message is empty!");
            return false;
        }
        if (webSocket != null) {
            Logger.d(TAG, "sendMessage message: " + content);
            return webSocket.send(content);
        } else {
            Logger.d(TAG, "sendMessage error: web socket object is null!");
            return false;
        }
    }

    @Override
    public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
        state = STATE_CONNECTED;
        Logger.d(TAG, "onOpen response: " + response);
        // With the count at 1, the next failure waits 5 s before reconnecting.
        reconnectCount = 1;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    ChannelController controller = (ChannelController) callback;
                    // joined stays set across reconnects here, so onJoinChannelSuccess is
                    // reported only for the first open.
                    if (!controller.joined) {
                        controller.joined = true;
                        GameCallback listener = controller.roomListener;
                        if (listener != null) {
                            listener.onJoinChannelSuccess(controller.channelId);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
        // Failures after a close, or before any connect, are ignored, so neither a reconnect nor a
        // callback follows.
        if (state == STATE_CLOSED || state == STATE_INIT) {
            return;
        }
        // Cancels the socket stored by the last connect, releasing it before a new one may be
        // made.
        if (this.webSocket != null) {
            //手动取消连接
            this.webSocket.cancel();
        }
        if (Logger.level <= Log.ERROR) {
            Log.e(TAG, "onFailure response: " + response, t);
        }
        // Failed is neither connected nor connecting, so the delayed connect call is accepted.
        state = STATE_FAILED;
        if (autoReconnect) {
            // The delay uses the count before incrementing. Example: after one open the count is
            // 1, so attempts wait 5 s, then 10 s, then 15 s, and so on.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect(url, true);
                }
            }, reconnectCount * 5_000L);
            reconnectCount++;
            Logger.d(TAG, "onFailure has networking, reconnect: " + reconnectCount);
        } else {
            // With auto-reconnect off, a channel that was joined reports onDisconnect. One never
            // joined reports onJoinChannelFailed with code 100.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        ChannelController controller = (ChannelController) callback;
                        if (controller.joined) {
                            GameCallback listener = controller.roomListener;
                            if (listener != null) {
                                listener.onDisconnect();
                            }
                        } else {
                            GameCallback listener = controller.roomListener;
                            if (listener != null) {
                                listener.onJoinChannelFailed(controller.channelId, 100, "频道连接失败");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Parsing runs on the main thread. Any exception, such as bad JSON, a missing "cmd" or a null
     * data for a command that reads it, is caught below and the message is dropped.
     */
    @Override
    public void onMessage(@NonNull WebSocket webSocket, @NonNull final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                ChannelController controller = (ChannelController) callback;
                GameInfo gameInfo = null;
                Logger.d("ChannelController", "onRoomMessageReceived message: " + text);
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // getString throws when "cmd" is absent, so a message without it reaches no
                    // handler.
                    String cmd = jsonObject.getString("cmd");
                    String tag = jsonObject.optString("tag");
                    // optJSONObject returns null when "data" is missing. The version reads below
                    // then throw a NullPointerException, which the catch absorbs.
                    JSONObject data = jsonObject.optJSONObject("data");
                    JSONObject fromUser = jsonObject.optJSONObject("fromUser");
                    if (fromUser != null) {
                        new UserListInfo().parse(fromUser);
                    }
                    UserListInfo userInfo;
                    switch (cmd) {
                        case "onUserListUpdate": {
                            GamePage gamePage = new GamePage();
                            // getInt makes "version" mandatory; if it is missing, the whole
                            // message is dropped.
                            gamePage.version = data.getInt("version");
                            JSONArray userList = data.optJSONArray("userList");
                            // If userList is absent, items is not assigned here, and
                            // ChannelController then ignores the page.
                            if (userList != null) {
                                gamePage.items = new ArrayList<>(userList.length());
                                for (int i = 0; i < userList.length(); i++) {
                                    JSONObject item = userList.optJSONObject(i);
                                    // Entries that are not JSON objects are skipped, so the list
                                    // can be shorter than the array.
                                    if (item != null) {
                                        UserListInfo user = new UserListInfo();
                                        user.parse(item);
                                        gamePage.items.add(user);
                                    }
                                }
                            }
                            controller.onUserListUpdate(gamePage, tag);
                            return;
                        }
                        case "onCtrlPadUpdate": {
                            RoomPage roomPage = new RoomPage();
                            roomPage.version = data.getInt("version");
                            JSONArray ctrlPadList = data.optJSONArray("ctrlPadList");
                            if (ctrlPadList != null) {
                                roomPage.items = new ArrayList<>(ctrlPadList.length());
                                for (int i = 0; i < ctrlPadList.length(); i++) {
                                    JSONObject item = ctrlPadList.optJSONObject(i);
                                    if (item != null) {
                                        PadControlInfo padControlInfo = new PadControlInfo();
                                        padControlInfo.parse(item);
                                        roomPage.items.add(padControlInfo);
                                    }
                                }
                            }
                            controller.onCtrlPadUpdate(roomPage, tag);
                            return;
                        }
                        case "onPlayUpdate": {
                            // Play updates carry no version. They overwrite controller.gameInfo
                            // and are forwarded directly, without the sync check.
                            JSONObject playCloudGame = data.optJSONObject("playCloudGame");
                            if (playCloudGame != null) {
                                gameInfo = new GameInfo();
                                gameInfo.parse(playCloudGame);
                            }
                            if (gameInfo == null) {
                                return;
                            }
                            controller.gameInfo = gameInfo;
                            GameCallback listener = controller.roomListener;
                            if (listener != null) {
                                listener.onPlayUpdate(gameInfo);
                            }
                            return;
                        }
                        case "onUserJoin": {
                            // For join and leave, the whole data object is parsed as one user.
                            UserListInfo joinedUser = new UserListInfo();
                            joinedUser.parse(data);
                            controller.onUserJoin(joinedUser, tag);
                            return;
                        }
                        case "onUserLeave": {
                            UserListInfo leftUser = new UserListInfo();
                            leftUser.parse(data);
                            controller.onUserLeave(leftUser, tag);
                            return;
                        }
                        case "onUserOffline":
                            userInfo = new UserListInfo();
                            break;
                        case "onUserOnline":
                            userInfo = new UserListInfo();
                            break;
                        case "onKick":
                            userInfo = new UserListInfo();
                            break;
                        case "onBan":
                            userInfo = new UserListInfo();
                            break;
                        case "onErrorNotify": {
                            data.optInt("errorCode");
                            data.optString("errorMsg");
                            return;
                        }
                        // Unknown commands are ignored silently.
                        default:
                            return;
                    }
                    userInfo.parse(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Binary frames are only logged and never reach the controller.
     */
    @Override
    public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
        Logger.d(TAG, "onMessage ByteString: " + bytes);
    }

    @Override
    public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
        // Same guard as onFailure: once closed, or if never connected, the close is not handled
        // again.
        if (state == STATE_CLOSED || state == STATE_INIT) {
            return;
        }
        state = STATE_CLOSED;
        // Answers the server's close so the socket is released.
        webSocket.close(1000, null);
        // Codes above 4000 are reduced by 4000, so 4003 becomes 3, while 4000 itself stays 4000.
        // The result is only logged.
        int realCode = code;
        if (code > 4000) {
            realCode = code - 4000;
        }
        state = STATE_CLOSED;
        Logger.d(TAG, "onClosed code: " + code + " ,realCode: " + realCode + " ,reason: " + reason);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 关闭时控制器不做处理
            }
        });
    }

    @Override
    public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
        // onClosing has usually set the state to closed already, so this body runs only when
        // onClosing did not handle the close first.
        if (state == STATE_CLOSED || state == STATE_INIT) {
            return;
        }
        int realCode = code;
        if (code > 4000) {
            realCode = code - 4000;
        }
        state = STATE_CLOSED;
        Logger.d(TAG, "onClosed code: " + code + " ,realCode: " + realCode + " ,reason: " + reason);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 关闭时控制器不做处理
            }
        });
    }

    /**
     * Declares no methods. WebSocketClient works only with the ChannelController it casts callback
     * to.
     */
    public interface ChannelCallback {

    }
}
