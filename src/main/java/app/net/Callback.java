/*
 * ResponseHandler and HttpClient.dispatchFailure call exactly one of these two methods per
 * request.
 */
package app.net;

/**
 * The outcome of an API call, delivered on the main looper. T is the ApiResponse type that the
 * reply is parsed into.
 */
public interface Callback<T> {
    void onSuccess(Result<T> result);

    void onError(HttpException e);
}
