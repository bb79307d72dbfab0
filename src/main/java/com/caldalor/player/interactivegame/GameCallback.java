package com.caldalor.player.interactivegame;

import com.caldalor.player.interactivegame.model.GameInfo;
import com.caldalor.player.interactivegame.model.PadControlInfo;
import com.caldalor.player.interactivegame.model.UserListInfo;

import java.util.List;

/**
 * Events from the channel and the game API. GameClient also reports a successful setPlayGame
 * through onVideoSizeChanged with gameId and padCount.
 */
public interface GameCallback {
    void onVideoSizeChanged(int width, int height);

    void onGameEvent(GameInfo info);

    void onChannelMessage(String message);

    void onChannelError(String channel, int code, String message);

    void onPlayerJoined(UserListInfo userInfo);

    void onPlayerListUpdated(List<PadControlInfo> newPlayers);

    void onPlayerLeft(UserListInfo userInfo);

    void onPlayersLeft(List<UserListInfo> userInfo);

    void onDisconnect();

    void onGameError(int gameId, int padCount, int code, String message);
}
