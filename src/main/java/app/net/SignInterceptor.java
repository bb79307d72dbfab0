/*
 * OkHttp interceptor that copies the current ApiTools values into the headers of every request
 * passing through it, the same three headers that ApiClient.execute sets for the game API. The
 * values are read on each request, so a token or session set later applies to the next call.
 */
package app.net;

import android.content.Context;

import androidx.annotation.NonNull;

import app.net.api.ApiTools;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs the channel's WebSocket handshake with the SDK's appId, the user's token and the session
 * that joinChannel gave.
 */
public class SignInterceptor implements Interceptor {
    public final Context context;

    public SignInterceptor(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // header() replaces any value the request already had under the same name; a null value is
        // skipped, so that header is simply left out.
        Request.Builder builder = chain.request().newBuilder();
        if (ApiTools.appId != null) {
            builder.header("appId", ApiTools.appId);
        }
        if (ApiTools.token != null) {
            builder.header("token", ApiTools.token);
        }
        if (ApiTools.sessionId != null) {
            builder.header("sessionId", ApiTools.sessionId);
        }
        return chain.proceed(builder.build());
    }
}
