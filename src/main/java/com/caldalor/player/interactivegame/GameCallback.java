/*
 * Receives the channel, user, control-pad and play-state events and the setPlayGame results that
 * GameClient forwards to the app's listener.
 */
package com.caldalor.player.interactivegame;

import com.caldalor.player.interactivegame.model.GameInfo;
import com.caldalor.player.interactivegame.model.PadControlInfo;
import com.caldalor.player.interactivegame.model.UserListInfo;

import java.util.List;

/**
 * Events from the channel and the game API.
 */
public interface GameCallback {
    void onSetPlayGameSuccess(int gameId, int padCount);

    void onPlayUpdate(GameInfo info);

    void onJoinChannelSuccess(String channel);

    void onJoinChannelFailed(String channel, int code, String message);

    void onUserJoin(UserListInfo userInfo);

    void onCtrlPadUpdate(List<PadControlInfo> ctrlPads);

    void onUserLeave(UserListInfo userInfo);

    void onUserListUpdate(List<UserListInfo> users);

    void onDisconnect();

    /**
     * Gets the gameId and padCount that were sent, with the HTTP error code and message of the
     * failed setPlayCloudGame call.
     */
    void onSetPlayGameFailed(int gameId, int padCount, int code, String message);
}
