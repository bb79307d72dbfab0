/*
 * Runs one remote-play session for a single pad, picked by position from the channel's game info,
 * and shows it in a view. The first frame and any errors are passed on to a DecoderListener.
 * startPlay reads its channel, pad and game data from the ChannelController and tears down any
 * earlier session through stopPlayInternal. It then builds a fresh PlayController, registers this
 * object as all three of its callbacks and starts it. currentPosition keeps the last position that
 * passed startPlay's checks, so replay can restart it and grantControl/revokeControl can name it
 * in the room messages they send over the controller's socket.
 */
package com.caldalor.player.interactivegame;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.caldalor.player.core.view.SWPlayerView;
import com.caldalor.player.interactivegame.model.GameInfo;

import app.channel.room.ChannelController;
import app.play.device.Logger;
import stream.remote.player.engine.EngineCallback;
import stream.remote.player.engine.EngineStateCallback;
import app.player.PlayController;
import app.player.PlayerEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlayer implements PlayerEventListener, EngineStateCallback, EngineCallback {

    public String channelId;

    public Context context;

    public SWPlayerView playerView;

    public PlayController sdkPlayer;

    public DecoderListener listener;

    public GameInfo gameInfo;

    public ChannelController channelController;
    public String padCode;
    /**
     * -1 means no play has passed startPlay's checks yet. While it stays -1, replay is turned away
     * by startPlay's position check, and grantControl/revokeControl send nothing.
     */
    public int currentPosition = -1;

    public GamePlayer(Context context, SWPlayerView playerView, ChannelController controller) {
        this.context = context;
        this.playerView = playerView;
        playerView.setGravity(Gravity.CENTER);
        channelController = controller;
    }

    /**
     * Nulling channelController makes later startPlay, grantControl and revokeControl calls return
     * early, until the public field is assigned again.
     */
    public void release() {
        listener = null;
        channelController = null;
        stopPlayInternal();
    }

    public void replay() {
        // Restarts the last accepted position by running every startPlay check again against the
        // controller's current game info.
        startPlay(currentPosition);
    }

    public void sendBackKey() {
        if (sdkPlayer != null) {
            sdkPlayer.sendBackKey();
        }
    }

    /**
     * Sends a message of this form: for userId "u1" at position 2,
     * {"cmd":"grantCtrlPad","data":{"userId":"u1","position":2}}. The send result is only logged
     * and is not returned to the caller.
     */
    public void grantControl(String userId) {
        if (channelController != null && currentPosition >= 0) {
            try {
                JSONObject data = new JSONObject();
                data.put("userId", userId);
                data.put("position", currentPosition);
                // With no socket the method returns silently, without logging, after the payload
                // has already been built.
                if (channelController.socket == null) {
                    return;
                }
                JSONObject message = new JSONObject();
                message.put("cmd", "grantCtrlPad");
                message.put("data", data);
                String text = message.toString();
                boolean result = channelController.socket.sendMessage(text);
                Logger.info("ChannelController", "sendRoomMessage result: " + result + ", message: " + text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors grantControl, with cmd "revokeCtrlPad" and the same data shape and early returns.
     */
    public void revokeControl(String userId) {
        if (channelController != null && currentPosition >= 0) {
            try {
                JSONObject data = new JSONObject();
                data.put("userId", userId);
                data.put("position", currentPosition);
                if (channelController.socket == null) {
                    return;
                }
                JSONObject message = new JSONObject();
                message.put("cmd", "revokeCtrlPad");
                message.put("data", data);
                String text = message.toString();
                boolean result = channelController.socket.sendMessage(text);
                Logger.info("ChannelController", "sendRoomMessage result: " + result + ", message: " + text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendHomeKey() {
        if (sdkPlayer != null) {
            sdkPlayer.sendHomeKey();
        }
    }

    /**
     * Each guard logs a warning and returns before anything is stopped, so a rejected call leaves
     * any running session and currentPosition untouched.
     */
    public void startPlay(int position) {
        if (position < 0) {
            Logger.warn("SWGamePlayer", "startPlay ignore: position invalid");
            return;
        }
        if (playerView == null) {
            Logger.warn("SWGamePlayer", "startPlay ignore: playerView is null");
            return;
        }
        if (channelController == null) {
            Logger.warn("SWGamePlayer", "startPlay ignore: channel control is null");
            return;
        }
        GameInfo info = channelController.gameInfo;
        if (info == null || info.getPadCodes() == null) {
            padCode = null;
        } else {
            // padCodes is a map keyed by position, so an unknown position returns null instead of
            // throwing. For example, with keys {0,1}, position 3 gives null and is rejected by the
            // empty check below.
            padCode = channelController.gameInfo.getPadCodes().get(position);
        }
        if (TextUtils.isEmpty(padCode)) {
            Logger.warn("SWGamePlayer", "startPlay ignore: padCode is empty");
            return;
        }
        if (TextUtils.isEmpty(channelController.channelId)) {
            Logger.warn("SWGamePlayer", "startPlay ignore: channelId is empty");
            return;
        }
        if (channelController.gameInfo == null) {
            Logger.warn("SWGamePlayer", "startPlay ignore: game info is null");
            return;
        }
        // Tears down the old controller before the fields are overwritten, so only one
        // PlayController is owned at a time.
        stopPlayInternal();
        // The position and channel state are stored before the controller is built, so even if
        // construction fails, replay targets this new position.
        currentPosition = position;
        channelId = channelController.channelId;
        gameInfo = channelController.gameInfo;
        try {
            sdkPlayer = new PlayController();
        } catch (Exception e) {
            e.printStackTrace();
            // On a construction failure sdkPlayer stays null, which turns the key sends and
            // stopPlayInternal into no-ops.
            return;
        }
        // All callbacks and the view are attached before startPlay, so events raised while the
        // session starts already reach this object.
        sdkPlayer.setPlayerEventListener(this);
        sdkPlayer.setEngineStateCallback(this);
        sdkPlayer.setEngineCallback(this);
        sdkPlayer.setView(playerView);
        sdkPlayer.startPlay(context, padCode, gameInfo.getPackageName(), gameInfo.getOnlineTime(), channelId);
    }

    public void stopPlay() {
        Logger.info("SWGamePlayer", "stopPlay");
        stopPlayInternal();
    }

    /**
     * Detaches every listener, including the timer listener, before stop() and then drops the
     * reference. A second call only logs.
     */
    public final void stopPlayInternal() {
        if (sdkPlayer != null) {
            sdkPlayer.setPlayerEventListener(null);
            sdkPlayer.setEngineCallback(null);
            sdkPlayer.setEngineStateCallback(null);
            sdkPlayer.setTimerListener(null);
            sdkPlayer.stop();
            sdkPlayer = null;
        }
        Logger.info("SWGamePlayer", "stopPlayInternal");
    }

    @Override
    public void onFirstFrame(int tryPlayTime) {
        if (listener != null) {
            listener.onPlayStarted(this, tryPlayTime);
        }
    }

    @Override
    public void onError(int status, int from, int code, String message) {
        if (listener != null) {
            listener.onPlayError(this, status, from, code, message);
        }
    }

    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(String padCode, String data) {
        this.padCode = padCode;
    }

}
