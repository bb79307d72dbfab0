/*
 * Has one abstract method, so callers can pass a lambda, as PlayControllerTest does.
 */
package stream.remote.player.engine;

/**
 * The engine's state: the first frame is on screen; the value is the session's play time in
 * seconds.
 */
public interface EngineStateCallback {
    void onFirstFrame(int tryPlayTime);
}
