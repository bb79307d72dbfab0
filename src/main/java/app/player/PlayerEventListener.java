/*
 * Called by PlayController after each successful connect, before the engine is created.
 */
package app.player;

/**
 * 播放事件: the pad that the server actually connected, with its connect info.
 */
public interface PlayerEventListener {
    void onEvent(String padCode, String data);
}
