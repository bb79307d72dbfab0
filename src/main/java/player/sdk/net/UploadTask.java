/*
 * Base class for statistics uploads. startUpload runs doInBackground on the thread pool, which
 * asks the subclass for events, puts them into a JSON array, encrypts it with the app secret and
 * posts it to the log service. The status field in the reply chooses handleSuccessResponse or
 * handleErrorResponse, and both only log. This class has no callback and does not override
 * onPostExecute, so the returned exception is not passed to any caller.
 */
package player.sdk.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.player.PlayLogger;
import app.player.PlayerLoader;

import app.player.util.MessageSigner;
import app.player.util.StreamUtil;

import com.caldalor.player.playinterface.model.BaseEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传统计事件请求
 */
public abstract class UploadTask extends AsyncTask<Context, Void, Exception> {
    /**
     * The VERBOSE level lets debug messages through whenever PlayLogger is globally enabled.
     */
    private static final PlayLogger log = PlayLogger.getLogger("UploadTask", Log.VERBOSE);

    /**
     * 处理http请求
     */
    @Override
    protected Exception doInBackground(Context... contexts) {
        if (contexts == null || contexts.length == 0 || contexts[0] == null) {
            return new IllegalArgumentException("invalid context");
        }

        final Context context = contexts[0];
        Exception exception = null;
        try {
            // 启动http请求
            String httpContent = requestUpload(context);

            // Logged through PlayLogger, so upload replies appear only when PlayLogger is enabled.
            log.debug("content:" + httpContent);

            // 解析返回结果
            JSONObject jsonObject = new JSONObject(httpContent);
            int code = jsonObject.getInt("status");
            // The JSON status decides the outcome. If the error handler throws, its exception
            // becomes the result.
            if (code != HttpURLConnection.HTTP_OK) {
                handleErrorResponse(jsonObject);
                exception = new IOException(" network error " + httpContent);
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
    protected void handleSuccessResponse(JSONObject msgJson) throws Exception {
        log.debug("upload_success " + msgJson.toString());
    }

    /**
     * 具体的网络请求方法
     */
    private String requestUpload(final Context context) throws Exception {
        String appKey = PlayerLoader.getAppKey();
        String appSecret = PlayerLoader.getAppSecret();

        List<BaseEvent> records = new ArrayList<>();
        // The subclass adds the events; an empty list still uploads an empty array.
        addRecords(records);

        int encryptType = 2;
        // A fixed locale keeps the formatted digits ASCII whatever the device locale is.
        String urlString = String.format(Locale.CHINA, "http://vm.nlog.vendor.example/v1/com.android.vendor.playsdk?appkey=%s&encrypt=%d", appKey, encryptType);
        log.debug("urlString:" + urlString);

        JSONArray rawJson = new JSONArray();
        for (BaseEvent event : records) {
            // Each event contributes the object from its own toJson(), in list order.
            rawJson.put(event.toJson());
        }
        log.debug("rawJson:" + rawJson.toString());

        long timestamp = System.currentTimeMillis();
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
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            out = connection.getOutputStream();
            out.write(bodyJson.toString().getBytes("UTF-8"));
            out.flush();
            out.close();
            int code = connection.getResponseCode();
            // Any HTTP status other than 200 becomes an IOException naming the code, before the
            // body is read.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("http status error:" + code);
            }
            in = connection.getInputStream();
            return readStream(in);
        } finally {
            StreamUtil.close(in);
            StreamUtil.close(out);
        }
    }

    /**
     * 添加上报记录
     */
    protected abstract void addRecords(List<BaseEvent> records);

    /**
     * 启动任务
     */
    public void startUpload(final Context context) {
        // Runs on the shared parallel pool, so uploads do not queue behind other AsyncTasks.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * 读取返回内容
     */
    private String readStream(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // Lines are concatenated with no separator, matching NetworkTask.readStream.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            StreamUtil.close(br);
        }

        return sb.toString();
    }

    /**
     * 处理上传失败请求
     */
    protected void handleErrorResponse(JSONObject msgJson) throws Exception {
        log.debug("upload_fail" + msgJson.toString());
    }
}
