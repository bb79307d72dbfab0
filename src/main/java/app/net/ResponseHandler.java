/*
 * Runs on the HTTP worker thread once a reply arrives. It buffers the whole body, builds the
 * response object by reflection from the callback's declared type argument, and lets that object
 * parse the envelope. Only a successful parse posts onSuccess through the client's main handler;
 * every failure leaves onResponse as an HttpException or IOException and never touches the
 * callback here.
 */
package app.net;

import app.net.api.ApiResponse;
import app.play.http.HttpCallback;
import app.play.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a reply into the ApiResponse type that the callback names and delivers it on the main
 * looper. A reply whose envelope carries an error code reaches onError with that code.
 */
public class ResponseHandler implements HttpCallback {
    public final HttpClient client;
    public final Callback<? extends ApiResponse> callback;

    public ResponseHandler(HttpClient client, Callback<? extends ApiResponse> callback) {
        this.client = client;
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    public void onResponse(HttpResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int n;
            // Reads with the body's own buffer until end of stream; the finally block closes the
            // body even when reading fails.
            while ((n = response.body.stream.read(response.body.buffer)) != -1) {
                out.write(response.body.buffer, 0, n);
            }
        } finally {
            response.body.close();
        }
        final ApiResponse value = newResponse();
        try {
            // The reply is decoded as UTF-8; a false parse means a non-zero envelope code,
            // reported with the API's own code and message.
            if (!value.parse(new JSONObject(out.toString("UTF-8")))) {
                throw new HttpException(value.code, value.msg);
            }
        } catch (JSONException e) {
            // If "code" was already read as non-zero before the JSON error, that code is kept;
            // otherwise, as for a body that is not JSON at all, code is still SUCCESS and the
            // failure becomes NETWORK_ERROR with the parser's message.
            throw value.code != ApiResponse.SUCCESS
                    ? new HttpException(value.code, value.msg) : new HttpException(HttpException.NETWORK_ERROR, e.getMessage());
        }
        // The cast matches because value was created from the callback's own type argument.
        final Callback<ApiResponse> target = (Callback<ApiResponse>) callback;
        client.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onSuccess(new Result<>(value));
            }
        });
    }

    /**
     * A new instance of the callback's type argument, ApiResponse when it names none.
     */
    private ApiResponse newResponse() throws IOException {
        Class<?> type = ApiResponse.class;
        // Looks only at interfaces the callback's class declares itself; for an anonymous new
        // Callback<X>() this finds X, otherwise the base ApiResponse is used.
        for (Type t : callback.getClass().getGenericInterfaces()) {
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == Callback.class) {
                type = (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0];
            }
        }
        try {
            // The chosen type needs an accessible no-argument constructor; a reflection failure
            // becomes an IOException.
            return (ApiResponse) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
