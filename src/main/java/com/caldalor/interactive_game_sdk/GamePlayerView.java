/*
 * Hosts one embedded game player per Flutter platform view. The constructor makes a native
 * SWPlayerView, asks the GameClient for a player bound to it and opens a method channel and an
 * event channel whose names end in the view id. Dart calls on that channel become player commands,
 * and the player's callbacks go back as {"methodName", "args"} maps on the view's own stream.
 * Failures are answered as successful results carrying a code/message map with codes 201 to 205,
 * and the player is released by a "destroy" call or when Flutter disposes the view.
 */
package com.caldalor.interactive_game_sdk;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.caldalor.player.core.view.SWPlayerView;
import com.caldalor.player.interactivegame.DecoderListener;
import com.caldalor.player.interactivegame.GameClient;
import com.caldalor.player.interactivegame.GamePlayer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

public class GamePlayerView implements PlatformView, MethodChannel.MethodCallHandler, DecoderListener, EventChannel.StreamHandler {

    private GamePlayer player;
    private SWPlayerView playerView;
    private EventChannel.EventSink eventSink;
    private MethodChannel channel;
    private EventChannel eventChannel;

    /**
     * For viewId 3 the channels are "com.caldalor.interactive/game_player_3" and
     * "com.caldalor.interactive/game_player_event_3", keeping each view apart from the others and
     * from the plugin's channels.
     */
    public GamePlayerView(Context context, BinaryMessenger messenger, int viewId, GameClient gameClient) {
        playerView = new SWPlayerView(context);
        // The client comes from the factory, so it is the one set by the plugin's latest "init".
        player = gameClient.createPlayer(playerView);
        // Callbacks go to this view, so its stream reports only on its own player.
        player.setListener(this);
        channel = new MethodChannel(messenger, "com.caldalor.interactive/game_player_" + viewId);
        channel.setMethodCallHandler(this);
        eventChannel = new EventChannel(messenger, "com.caldalor.interactive/game_player_event_" + viewId);
        eventChannel.setStreamHandler(this);
    }


    @Override
    public View getView() {
        return playerView;
    }

    @Override
    public void dispose() {
        // Flutter may dispose the view without a "destroy" call, so the player is released here
        // too and the view's channels are let go.
        if (player != null) {
            player.release();
        }
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    /**
     * Same event shape as the plugin's stream but on the per-view sink; events sent before Dart
     * listens or after it cancels are dropped.
     */
    public void sendEvent(String methodName, HashMap<String, Object> args) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("methodName", methodName);
        event.put("args", args);
        if (eventSink != null) {
            eventSink.success(event);
        }
    }

    @Override
    public void onPlayStarted(GamePlayer player, int tryPlayTime) {
        HashMap<String, Object> params = new HashMap<>();
        // The SDK's tryPlayTime value reaches Dart under the name totalTimeSeconds.
        params.put("totalTimeSeconds", tryPlayTime);
        sendEvent("onPlayStarted", params);
    }

    /**
     * All four error values pass through unchanged under Dart-facing names, such as from becoming
     * errorFrom.
     */
    @Override
    public void onPlayError(GamePlayer player, int status, int from, int code, String msg) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("status", status);
        params.put("errorFrom", from);
        params.put("errorCode", code);
        params.put("errorMsg", msg);
        sendEvent("onPlayError", params);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        Log.i("onMethodCall", "onMethodCall: "+call.method);
        switch (call.method) {
            case "startPlay":
                startPlay(call, result);
                break;
            case "reStart":
                reStart(result);
                break;
            case "grantCtrlPadUserId":
                grantCtrlPadUserId(call, result);
                break;
            case "revokeCtrlPadUserId":
                revokeCtrlPadUserId(call, result);
                break;
            case "sendBackCommand":
                sendBackCommand(result);
                break;
            case "sendHomeCommand":
                sendHomeCommand(result);
                break;
            case "stopPlay":
                stopPlay(result);
                break;
            case "destroy":
                destroy(result);
                break;
            // refreshFrame is answered with success but triggers nothing on the native side.
            case "refreshFrame":
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Like stopPlay and destroy, this answers success even without a player and has no error code.
     */
    private void reStart(Result result) {
        if (player != null) {
            player.replay();
        }
        result.success(null);
    }

    private void startPlay(MethodCall call, Result result) {
        if (player != null) {
            try {
                // position is unboxed, so a missing or non-integer value throws and is answered as
                // error 201.
                player.startPlay(((Integer) call.argument("position")).intValue());
                result.success(null);
            } catch (Exception ex) {
                sendError(result, "201", ex.getMessage());
            }
        } else {
            sendError(result, "201", "开始游戏失败");
        }
    }

    private void grantCtrlPadUserId(MethodCall call, Result result) {
        if (player != null) {
            try {
                // A missing userId reaches the player as null instead of being rejected here.
                player.grantControl((String) call.argument("userId"));
                result.success(null);
            } catch (Exception ex) {
                sendError(result, "202", ex.getMessage());
            }
        } else {
            sendError(result, "202", "授予权限失败");
        }
    }

    private void revokeCtrlPadUserId(MethodCall call, Result result) {
        if (player != null) {
            try {
                player.revokeControl((String) call.argument("userId"));
                result.success(null);
            } catch (Exception ex) {
                sendError(result, "203", ex.getMessage());
            }
        } else {
            sendError(result, "203", "收回权限失败");
        }
    }

    private void sendBackCommand(Result result) {
        if (player != null) {
            try {
                player.sendBackKey();
                result.success(null);
            } catch (Exception ex) {
                sendError(result, "204", ex.getMessage());
            }
        } else {
            sendError(result, "204", "返回键失败");
        }
    }

    private void sendHomeCommand(Result result) {
        if (player != null) {
            try {
                player.sendHomeKey();
                result.success(null);
            } catch (Exception ex) {
                sendError(result, "205", ex.getMessage());
            }
        } else {
            sendError(result, "205", "HOME键失败");
        }
    }

    private void stopPlay(Result result) {
        if (player != null) {
            player.stopPlay();
        }
        result.success(null);
    }

    /**
     * The channels stay registered after this; only dispose removes their handlers.
     */
    private void destroy(Result result) {
        if (player != null) {
            player.release();
        }
        result.success(null);
    }

    /**
     * Same failure shape as the plugin's: a successful result carrying {"code", "message"}.
     */
    private void sendError(Result result, String code, String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("message", msg);
        result.success(map);
    }



}
