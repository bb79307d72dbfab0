/*
 * Base class for SDK API calls, run as AsyncTasks. startRequest runs doInBackground on the thread
 * pool. That method builds a header of app, SDK and device parameters plus any extras from the
 * loader, asks the subclass for body parameters, encrypts the JSON with the app secret and posts
 * it. The status field in the reply chooses handleSuccessResponse or handleErrorResponse.
 * onPostExecute then passes the task itself to the Callback on the main thread, so the callback
 * reads parsed results through the subclass getters. As an AsyncTask, each instance can be started
 * only once.
 */
package player.sdk.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.player.PlayLogger;
import app.player.PlayerLoader;

import app.player.util.AppInfoUtil;
import app.player.util.MessageSigner;
import app.player.util.StreamUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网络请求
 */
public abstract class NetworkTask extends AsyncTask<Context, Void, Exception> {
    private static final PlayLogger log = PlayLogger.getDefaultLogger("NetworkTask");
    /**
     * Read once, at class load. Request dumps appear only when both this log property and
     * PlayLogger's global switch allow them.
     */
    private static boolean debugEnabled = Log.isLoggable("NetworkTask", Log.DEBUG);
    /**
     * task name.
     */
    private final String name;
    /**
     * callback for task execute result
     */
    private Callback callback;
    /**
     * 返回的提示信息
     */
    private String message;
    /**
     * 状态码
     */
    private int statusCode = -1;

    NetworkTask(String name) {
        this.name = name;
    }

    /**
     * TaskName
     */
    String getName() {
        return this.name;
    }

    /**
     * 获取返回的提示信息
     */
    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 具体的网络请求方法
     */
    private String requestServer(Context context) throws Exception {
        String appKey = PlayerLoader.getAppKey();
        String appSecret = PlayerLoader.getAppSecret();

        Map<String, Object> baseParams = buildBaseParams(context);
        // Extras are merged after the base parameters, so an extra with the same key replaces the
        // base value.
        Map<String, Object> controlParams = PlayerLoader.getExtras();
        if (controlParams != null) {
            baseParams.putAll(controlParams);
        }

        Map<String, Object> customParams = new HashMap<>();
        // The subclass fills the body; when it adds nothing, an empty body object is still sent.
        addParams(customParams);

        // The task name is the final path segment, and the app key goes in the query.
        String urlString = "http://sdk.api.vendor.example/play-sdk/v2/" + this.name + "?appKey=" + appKey;
        if (debugEnabled) {
            log.debug("urlString:" + urlString);
            // 日志中隐藏token
            Map<String, Object> loggedParams = new HashMap<>(baseParams);
            // The token is masked only in the logged copy; the real value is still sent in the
            // header.
            if (loggedParams.containsKey("token")) {
                loggedParams.put("token", "***");
            }
            log.debug("params:" + loggedParams);
            log.debug("customParams:" + customParams);
        }

        JSONObject rawJson = new JSONObject();
        rawJson.put("header", new JSONObject(baseParams));
        if (customParams.isEmpty()) {
            rawJson.put("body", new JSONObject());
        } else {
            rawJson.put("body", new JSONObject(customParams));
        }

        long timestamp = System.currentTimeMillis();
        // The timestamp used for encryption is the same value sent as createTime in the posted
        // body.
        String msg = MessageSigner.encrypt(appSecret, timestamp, rawJson.toString());

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("createTime", timestamp);
        bodyJson.put("msg", msg);

        OutputStream out = null;
        InputStream in = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestMethod("POST");
            // 30-second limits for connecting and for reading.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            out = connection.getOutputStream();
            out.write(bodyJson.toString().getBytes("UTF-8"));
            out.flush();
            out.close();
            int code = connection.getResponseCode();
            // Any HTTP status other than 200 becomes an IOException naming the code, and the body
            // is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("http status error:" + code);
            }
            in = connection.getInputStream();
            // readStream joins the lines with no separators.
            return readStream(in);
        } finally {
            StreamUtil.close(in);
            StreamUtil.close(out);
        }
    }

    /**
     * 构建基础请求信息
     */
    public static Map<String, Object> buildBaseParams(Context context) {
        Map<String, Object> baseParams = new HashMap<>();
        baseParams.put("uuid", PlayerLoader.getUserId());
        baseParams.put("appChannel", PlayerLoader.getChannel());
        baseParams.put("appPackageName", context.getPackageName());
        baseParams.put("appVersionCode", AppInfoUtil.getVersionCode(context));
        baseParams.put("appVersionName", AppInfoUtil.getVersionName(context));
        baseParams.put("playSdkVersion", PlayerLoader.getSdkVersionName());
        baseParams.put("playSdkVersionCode", PlayerLoader.getSdkVersionCode());
        baseParams.put("playCoreVersion", PlayerLoader.getCoreVersionName());
        baseParams.put("playCoreVersionCode", PlayerLoader.getCoreVersionCode());
        baseParams.put("playInterfaceVersion", PlayerLoader.getVersion());
        baseParams.put("playInterfaceVersionCode", PlayerLoader.getVersionCode());
        baseParams.put("playSdkPlatform", "android");
        String extraInfo = PlayerLoader.getExtraInfo();
        // The loader's extra info is sent under the token key, and only when it is non-empty.
        if (!TextUtils.isEmpty(extraInfo)) {
            baseParams.put("token", extraInfo);
        }

        // If collecting device details fails, only those details are dropped; the base fields are
        // still sent.
        try {
            Map<String, Object> deviceInfo = DeviceInfoCollector.collectDeviceInfo(context);
            if (deviceInfo != null) {
                baseParams.putAll(deviceInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baseParams;
    }

    public void setCallback(final Callback callback) {
        this.callback = callback;
    }

    /**
     * 添加请求的接口参数
     */
    protected abstract void addParams(Map<String, Object> customParams);

    /**
     * 启动任务
     */
    public void startRequest(final Context context) {
        // Runs on the shared parallel pool rather than AsyncTask's default serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * 处理http请求
     */
    @Override
    protected Exception doInBackground(Context... contexts) {
        // The exception is returned, not thrown, so onPostExecute reports it as a failure.
        if (contexts == null || contexts.length == 0 || contexts[0] == null) {
            return new IllegalArgumentException("invalid context");
        }

        final Context context = contexts[0];
        int code;
        Exception exception = null;
        try {
            // 启动http请求
            String result = requestServer(context);

            if (debugEnabled) {
                log.debug("httpContent: " + result);
            }
            // 解析返回结果
            JSONObject jsonObject = new JSONObject(result);
            // 获取返回的状态码
            code = jsonObject.getInt("status");
            // 获取返回的提示语
            message = jsonObject.optString("msg");
            // msg is preferred; message is used when msg is missing or empty.
            if (TextUtils.isEmpty(message)) {
                message = jsonObject.optString("message");
            }
            statusCode = code;
            // The JSON status, not the HTTP code, decides the outcome. An error reply is parsed
            // first, and if that parsing throws, its exception replaces the network error. For
            // example, status 500 on keepalive gives the message "keepalive network error "
            // followed by the raw reply.
            if (code != HttpURLConnection.HTTP_OK) {
                handleErrorResponse(jsonObject);
                exception = new IOException(name + " network error " + result);
            } else {
                handleSuccessResponse(jsonObject);
            }
        } catch (Exception ex) {
            exception = ex;
        }
        return exception;
    }

    /**
     * 处理成功(200)返回的结果
     */
    protected abstract void handleSuccessResponse(JSONObject msgJson) throws Exception;

    /**
     * 处理错误返回的结果
     */
    protected abstract void handleErrorResponse(JSONObject msgJson) throws Exception;

    /**
     * 请求回调
     */
    @Override
    protected void onPostExecute(Exception exception) {
        // Without a callback, the result is dropped.
        if (callback == null) {
            return;
        }

        if (exception == null) {
            callback.onSuccess(this);
        } else {
            callback.onFailure(this, exception.getMessage());
        }
    }

    /**
     * 读取返回内容
     */
    private static String readStream(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // Lines are appended with no separator, so a reply split across lines as {"a": and 1}
            // reads back as {"a":1}.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            StreamUtil.close(br);
        }

        return sb.toString();
    }

    public interface Callback {
        /**
         * 处理成功结果
         *
         * @param task 对应的任务实例
         */
        void onSuccess(@NonNull NetworkTask task);

        /**
         * 处理失败结果
         *
         * @param task    对应的任务实例
         * @param message 错误信息
         */
        void onFailure(@NonNull NetworkTask task, @NonNull String message);
    }
}
