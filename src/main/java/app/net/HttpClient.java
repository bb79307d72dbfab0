package app.net;

import android.os.Handler;
import android.os.Looper;

import app.play.http.HttpTask;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HttpTasks on its own threads and hands their outcome to the main looper.
 */
public class HttpClient {
    /**
     * Both timeouts are in milliseconds.
     */
    public int connectTimeout = 10_000;
    public int readTimeout = 10_000;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool starts a thread for each concurrent call and reuses idle ones, so many calls
     * can run at once.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * A concurrent set, because ApiClient adds tasks on the caller's thread while finishCall can
     * run on a worker thread.
     */
    public final Set<HttpTask> runningCalls = ConcurrentHashMap.newKeySet();

    public void finishCall(HttpTask task) {
        runningCalls.remove(task);
    }

    /**
     * Wraps any non-API failure as NETWORK_ERROR and posts onError to the main looper, so
     * callbacks never run on a worker thread; String.valueOf turns a null message into "null".
     */
    public static void dispatchFailure(HttpClient client, final Callback<?> callback, IOException e) {
        final HttpException error = e instanceof HttpException
                ? (HttpException) e : new HttpException(HttpException.NETWORK_ERROR, String.valueOf(e.getMessage()));
        client.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }
}
