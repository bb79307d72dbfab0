/*
 * Builds a GamePlayerView for each platform view of the registered type. Each view gets the
 * messenger this factory was made with and whichever GameClient was last set, and the creation
 * args are ignored.
 */
package com.caldalor.interactive_game_sdk;

import android.content.Context;

import com.caldalor.player.interactivegame.GameClient;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class GamePlayerViewFactory extends PlatformViewFactory {

    BinaryMessenger messenger;
    GameClient gameClient;
    public GamePlayerViewFactory(BinaryMessenger messenger) {
        // Creation params are decoded with the standard codec, though create does not read them.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    public void setGameClient(GameClient gameClient) {
        this.gameClient = gameClient;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        return new GamePlayerView(context, messenger,id, gameClient);
    }
}
