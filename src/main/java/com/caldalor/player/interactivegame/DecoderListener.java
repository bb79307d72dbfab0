package com.caldalor.player.interactivegame;

/**
 * Play start and error reports for one GamePlayer.
 */
public interface DecoderListener {
    void onPlayStarted(GamePlayer player, int tryPlayTime);
    void onPlayError(GamePlayer player, int status, int from, int code, String message);
}
