/*
 * Immutable wrapper for a parsed reply passed to Callback.onSuccess.
 */
package app.net;

/**
 * A parsed reply.
 */
public class Result<T> {
    public final T value;

    public Result(T value) {
        this.value = value;
    }
}
