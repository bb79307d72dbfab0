/*
 * Wraps HttpClient for the game API. The constructor resolves the base URL once from manifest
 * meta-data; execute builds a signed HttpRequest from an ApiRequest, registers the task and runs
 * it on the inherited executor, with ResponseHandler parsing the reply and posting the callback on
 * the main looper.
 */
package app.net.api;

import android.content.Context;
import android.content.pm.PackageManager;

import app.net.ApiRequest;
import app.net.Callback;
import app.net.HttpClient;
import app.net.ResponseHandler;
import app.play.http.HttpRequest;
import app.play.http.HttpTask;

/**
 * The game API's client. Its base URL is the application's meta-data GAME_API_URL.
 */
public class ApiClient extends HttpClient {
    public static ApiClient instance;

    public final String baseUrl;

    public ApiClient(Context context) {
        String url;
        try {
            url = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("GAME_API_URL");
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package should always succeed, so this failure is turned
            // into an unchecked exception.
            throw new IllegalStateException(e);
        }
        baseUrl = url;
    }

    /**
     * Runs the request on the client's threads; the returned task cancels it.
     */
    public <T extends ApiResponse> HttpTask execute(ApiRequest apiRequest, Callback<T> callback) {
        HttpRequest.Builder builder = new HttpRequest.Builder();
        // The path is appended as it is, with no separator added, so the slash must come from the
        // base URL or the path.
        builder.url = baseUrl + apiRequest.path;
        builder.method = apiRequest.method;
        builder.body = apiRequest.body;
        // Same headers as SignInterceptor, read from ApiTools at call time; a null value leaves
        // its header out.
        if (ApiTools.appId != null) {
            builder.headers.put("appId", ApiTools.appId);
        }
        if (ApiTools.token != null) {
            builder.headers.put("token", ApiTools.token);
        }
        if (ApiTools.sessionId != null) {
            builder.headers.put("sessionId", ApiTools.sessionId);
        }
        HttpTask task = new HttpTask(this, builder.build(), new ResponseHandler(this, callback));
        // Registered before it is submitted, so a task that finishes at once cannot be removed
        // before it is added.
        runningCalls.add(task);
        executor.execute(task);
        return task;
    }
}
