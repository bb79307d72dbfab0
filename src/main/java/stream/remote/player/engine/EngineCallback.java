/*
 * Adds one error call, carrying status, from, code and message, to the core EngineCallback.
 */
package stream.remote.player.engine;

/**
 * The engine's error report: the session ended on this error (or could not start).
 */
public interface EngineCallback extends com.caldalor.player.core.EngineCallback {
    void onError(int status, int from, int code, String message);
}
