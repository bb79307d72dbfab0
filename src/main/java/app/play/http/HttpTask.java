/*
 * Sends one HttpRequest through HttpURLConnection on the thread running the task. It applies the
 * client's timeouts and the request headers, and sends a JSON body for POST. It then passes an
 * HttpResponse to the callback, which must be a ResponseHandler, or reports an IOException through
 * HttpClient.dispatchFailure. The cancelled flag is checked at the start, after the response
 * arrives and on failure.
 */
package app.play.http;

import app.net.HttpClient;
import app.net.Logger;
import app.net.ResponseHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpTask extends BaseTask
{
    public static final Logger log = Logger.forTag("HttpTask");

    public final HttpClient client;

    public final HttpRequest request;

    public final HttpCallback callback;

    public HttpTask(HttpClient client, HttpRequest request, HttpCallback callback)
    {
        this.client = client;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute()
    {
        log.print("run:" + this + " request:" + request);
        // This return comes before the try block, so a task cancelled before it starts never
        // reaches client.finishCall.
        if (cancelled.get()) return;
        OutputStream os = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            // An unknown method makes this throw ProtocolException, an IOException, so it takes
            // the failure path.
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(client.connectTimeout);
            connection.setReadTimeout(client.readTimeout);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(true);
            // The Content-Type set here comes after the custom headers, so it replaces any
            // Content-Type they supplied.
            if ("POST".equals(request.method) && request.body != null) {
                if (request.body == null) throw null;
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setDoOutput(true);
                os = connection.getOutputStream();
                os.write(request.body.json.toString().getBytes("UTF-8"));
                os.flush();
            }
            // This sends the request and waits for the status line, bounded by the read timeout.
            int statusCode = connection.getResponseCode();
            log.print("http status:" + statusCode);
            String contentType = connection.getHeaderField("Content-Type");
            // HttpURLConnection throws IOException from getInputStream for error statuses, so
            // those reach the failure path. The stream is closed here only for a cancelled task;
            // otherwise whoever handles the response must close the body.
            final HttpResponse response = new HttpResponse(request, statusCode, new ResponseBody(contentType, -1, connection.getInputStream()));
            if (!cancelled.get()) {
                // A callback that is not a ResponseHandler throws ClassCastException. It is not
                // caught here and escapes after the finally block runs.
                ResponseHandler responseHandler = (ResponseHandler) callback;
                responseHandler.onResponse(response);
            } else {
                closeQuietly(response.body);
            }
        } catch (IOException e) {
            if (!cancelled.get()) {
                ResponseHandler responseHandler = (ResponseHandler) callback;
                HttpClient.dispatchFailure(responseHandler.client, responseHandler.callback, e);
            }
        } finally {
            // Runs on success, failure and late cancellation alike, so the client learns of every
            // call that got past the first cancel check.
            closeQuietly(os);
            client.finishCall(this);
        }
    }

    /**
     * Skips null, and swallows only IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

}
