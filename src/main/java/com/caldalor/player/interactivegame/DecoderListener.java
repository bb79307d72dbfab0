package com.caldalor.player.interactivegame;

/**
 * Decoder state and error reports for one GamePlayer.
 */
public interface DecoderListener {
    void onDecoderState(GamePlayer player, int state);
    void onDecoderError(GamePlayer player, int category, int subCategory, int code, String message);
}
