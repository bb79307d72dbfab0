/*
 * Bridges a native interactive cloud-game SDK to Flutter. Calls on the "game_client" method
 * channel drive one GameClient, and the client's callbacks return to Dart as maps on the
 * "game_client_event" stream. Engine attachment must come first, because it builds the channels,
 * stores the application context and registers the player-view factory. "init" then initializes
 * the SDK if needed, creates the client and hands it to that factory so later views can make
 * players from it. Calls answer null on success or a code/message map on failure, while outcomes
 * of joining and game selection arrive later as events.
 */
package com.caldalor.interactive_game_sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.caldalor.player.interactivegame.GameCallback;
import com.caldalor.player.interactivegame.GameClient;
import com.caldalor.player.interactivegame.GameSdk;
import com.caldalor.player.interactivegame.model.GameInfo;
import com.caldalor.player.interactivegame.model.PadControlInfo;
import com.caldalor.player.interactivegame.model.UserListInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugin is its own GameCallback, so the client's listener is this object and each callback is
 * forwarded through the static event sink.
 */
public class GameClientPlugin implements FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, GameCallback {

    /**
     * The channels, context, factory and sink are static, shared by all plugin instances and
     * overwritten by the latest attachment; only the client belongs to one instance.
     */
    private static MethodChannel methodChannel;
    private static EventChannel eventChannel;
    private GameClient gameClient;
    private static Context appContext;
    private static GamePlayerViewFactory viewFactory;
    private static EventChannel.EventSink eventSink;

    /**
     * Wraps the payload as {"methodName": name, "args": args}; with no Dart listener subscribed
     * the event is dropped, not queued.
     */
    public static void sendEvent(String methodName, HashMap<String, Object> args) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("args", args);
        event.put("methodName", methodName);
        if (eventSink != null) {
            eventSink.success(event);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        methodChannel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "com.caldalor.interactive/game_client");
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "com.caldalor.interactive/game_client_event");
        eventChannel.setStreamHandler(this);
        appContext = flutterPluginBinding.getApplicationContext();
        viewFactory = new GamePlayerViewFactory(flutterPluginBinding.getFlutterEngine().getDartExecutor());
        // Each player widget Dart embeds with this view type is built by the factory's create.
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("com.caldalor.interactive/game_player_view",viewFactory);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "init":
                initGame(call, result);
                break;
            case "debugMode":
                setDebugMode(call, result);
                break;
            case "joinChannel":
                joinChannel(call, result);
                break;
            case "setPlayCloudGame":
                setPlayCloudGame(call, result);
                break;
            case "leaveChannel":
                leaveChannel(result);
                break;
            case "destroy":
                destroy(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void initGame(MethodCall call, Result result) {
        try {
            boolean initResult = true;
            // When the SDK reports it is already initialized, init is skipped, so the appId of a
            // later "init" goes unused and initResult stays true.
            if (!GameSdk.isInitialized()) {
                // String.valueOf turns a missing appId into the text "null" instead of throwing.
                initResult = GameSdk.init(appContext, String.valueOf((Object) call.argument("appId")));
            }
            if (initResult) {
                // The client is built once per plugin instance and reused by repeat "init" calls;
                // only "destroy" clears it so the next "init" builds a fresh one.
                if (gameClient == null) {
                    gameClient = new GameClient();
                    gameClient.setListener(this);
                    // Player views created from now on get this client.
                    viewFactory.setGameClient(gameClient);
                }
                result.success(null);
            } else {
                sendError(result, "101", "gameClient初始化失败");
            }
        } catch (Exception exception) {
            sendError(result, "101", exception.getMessage());
        }
    }

    private void joinChannel(MethodCall call, Result result) {
        if (gameClient != null) {
            try {
                String channelId = String.valueOf((Object) call.argument("channelId"));
                String userId = String.valueOf((Object) call.argument("uid"));
                // An absent or null token selects the no-token join; any other value is turned
                // into its string form.
                if (call.argument("token") == null) {
                    gameClient.joinChannelNoToken(channelId, userId);
                } else {
                    String token = String.valueOf((Object) call.argument("token"));
                    gameClient.joinChannel(channelId, userId, token);
                }
                // Success only means the request reached the client; the real outcome comes later
                // as onJoinChannelSuccess or onJoinChannelFailed.
                result.success(null);
            } catch (Exception ex) {
                sendError(result, "102", ex.getMessage());
            }
        } else {
            sendError(result, "102", "加入频道失败");
        }
    }

    private void setDebugMode(MethodCall call, Result result) {
        // Before "init" has made a client the flag is not applied, yet the call still answers with
        // success.
        if (gameClient != null) {
            try {
                // A missing or non-boolean debugMode argument throws in the cast or unboxing and
                // is answered as error 105.
                GameSdk.setDebugMode(((Boolean) call.argument("debugMode")).booleanValue());
                result.success(null);
            } catch (Exception e) {
                e.printStackTrace();
                sendError(result, "105", e.getMessage());
            }
        } else {
            result.success(null);
        }

    }

    private void setPlayCloudGame(MethodCall call, Result result) {
        if (gameClient != null) {
            try {
                // Both values are unboxed, so a missing gameId or padCount throws and becomes
                // error 104; the outcome arrives later as a set-play event.
                gameClient.setPlayGame(((Integer) call.argument("gameId")).intValue(), ((Integer) call.argument("padCount")).intValue());
                result.success(null);
            } catch (Exception ex) {
                sendError(result, "104", ex.getMessage());
            }
        } else {
            sendError(result, "104", "设置游戏失败");
        }
    }

    private void leaveChannel(Result result) {
        if (gameClient != null) {
            try {
                gameClient.leaveChannel();
                result.success(null);
            } catch (Exception ex) {
                sendError(result, "103", ex.getMessage());
            }
        } else {
            sendError(result, "103", "离开频道失败");
        }
    }

    private void destroy(Result result) {
        // Destroy always answers success: a failure while closing the channel is only printed and
        // the client is dropped anyway.
        if (gameClient != null) {
            try {
                gameClient.closeChannel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without a client, join, game selection and leave answer with errors 102 to 104 until
            // "init" runs again.
            gameClient = null;
        }
        result.success(null);
    }

    /**
     * Only the handlers are removed; the static fields keep their values until the next attachment
     * overwrites them.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    /**
     * One sink is held at a time; a new subscription replaces it and onCancel clears it, after
     * which sendEvent emits nothing.
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onJoinChannelSuccess(String channel) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("channel", channel);
        sendEvent("onJoinChannelSuccess", params);
    }

    @Override
    public void onJoinChannelFailed(String channel, int code, String message) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("channel", channel);
        params.put("errorCode", code);
        params.put("errorMsg", message);
        sendEvent("onJoinChannelFailed", params);
    }

    /**
     * A disconnect produces no event for Dart.
     */
    @Override
    public void onDisconnect() {
    }

    @Override
    public void onUserJoin(UserListInfo userListInfo) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userListInfo.getUserId());
        sendEvent("onUserJoin", params);
    }

    @Override
    public void onUserLeave(UserListInfo userListInfo) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userListInfo.getUserId());
        sendEvent("onUserLeave", params);
    }

    @Override
    public void onUserListUpdate(List<UserListInfo> list) {
        HashMap<String, Object> params = new HashMap<>();
        // Only the ids are sent: for users "a" and "b" Dart receives {"userList": ["a", "b"]}.
        List<Object> userIds = new ArrayList<>(list.size());
        for (UserListInfo userListInfo : list) {
            userIds.add(userListInfo.getUserId());
        }
        params.put("userList", userIds);
        sendEvent("onUserListUpdate", params);
    }

    @Override
    public void onCtrlPadUpdate(List<PadControlInfo> list) {
        HashMap<String, Object> params = new HashMap<>();
        // Each pad becomes its own map of positionList and userId, in the SDK's list order.
        List<Map<String, Object>> padControlInfos = new ArrayList<>(list.size());
        for (PadControlInfo padControlInfo : list) {
            Map<String, Object> padControl = new HashMap<>();
            padControl.put("positionList", padControlInfo.getPositions());
            padControl.put("userId", padControlInfo.getUserId());
            padControlInfos.add(padControl);
        }
        params.put("ctrlPadList", padControlInfos);
        sendEvent("onCtrlPadUpdate", params);
    }

    @Override
    public void onSetPlayGameSuccess(int gameId, int padCount) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("gameId", gameId);
        params.put("padCount", padCount);
        // The event is named after the Dart method "setPlayCloudGame", not after this callback.
        sendEvent("onSetPlayCloudGameSuccess", params);
    }

    @Override
    public void onSetPlayGameFailed(int gameId, int padCount, int code, String msg) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("gameId", gameId);
        params.put("padCount", padCount);
        params.put("errorCode", code);
        params.put("errorMsg", msg);
        sendEvent("onSetPlayCloudGameFailed", params);
    }

    @Override
    public void onPlayUpdate(GameInfo gameInfo) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("positionList", gameInfo.getPositions());
        sendEvent("onPlayUpdate", params);
    }

    /**
     * Failures are returned as a successful result that carries a {code, message} map. Dart must
     * inspect the value, because the error callback is never used. Codes run from 101 to 105, one
     * per operation.
     */
    private void sendError(Result result, String code, String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("message", msg);
        result.success(map);
    }
}
