// Stand-in for the play SDK's cloud (a server that commands cloud phones) and its log server, on
// 127.0.0.1:80 (stubs/hosts points the code's fixed host names here). Each request carries
// {createTime, msg}; msg is opened with the app's secret and checked against createTime.
package dartside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaySdkServerStandIn {
    /** The one app this server knows; the game server hands these to the app. */
    public static final String APP_KEY = "playkey1";
    public static final String APP_SECRET = "playsecret1";
    /** The log events decoded, in arrival order. */
    public static final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Every API call that passed the check, as "name playId". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /** Open plays: playId to sessionId. */
    private static final Map<String, String> plays = new ConcurrentHashMap<>();
    private static final AtomicInteger count = new AtomicInteger();
    private static int rtmpPort;
    private static int delayPort;

    /** Starts the server; sessions point at the RTMP and delay stand-ins on these ports. */
    public static void start(int rtmpPort, int delayPort) throws Exception {
        PlaySdkServerStandIn.rtmpPort = rtmpPort;
        PlaySdkServerStandIn.delayPort = delayPort;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50);
        server.createContext("/play-sdk/v2/", exchange -> answer(exchange, false));
        server.createContext("/v1/com.android.vendor.playsdk", exchange -> answer(exchange, true));
        server.setExecutor(Executors.newFixedThreadPool(2, r -> {
            Thread thread = new Thread(r, "play-sdk-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private static void answer(HttpExchange exchange, boolean log) {
        try (HttpExchange ex = exchange) {
            URI uri = ex.getRequestURI();
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String raw = query.contains((log ? "appkey=" : "appKey=") + APP_KEY)
                    ? open(request.getLong("createTime"), request.getString("msg")) : null;
            if (raw == null) {
                ex.sendResponseHeaders(401, -1);
                return;
            }
            JSONObject reply;
            if (log) {
                JSONArray records = new JSONArray(raw);
                for (int i = 0; i < records.length(); i++) {
                    events.add(records.getJSONObject(i));
                }
                reply = new JSONObject().put("status", 200);
            } else {
                String path = uri.getPath();
                reply = api(path.substring(path.lastIndexOf('/') + 1), new JSONObject(raw).getJSONObject("body"));
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject api(String name, JSONObject body) throws Exception {
        String playId = body.optString("playId");
        switch (name) {
            case "connect":
            case "connectDevice":
                if (body.optLong("onlineTime", 1) <= 0) {
                    return status(403, "no play time left");
                }
                int n = count.incrementAndGet();
                playId = "play" + n;
                String sessionId = "session" + n;
                String padCode = body.optString("padCode", "pad" + n);
                plays.put(playId, sessionId);
                calls.add(name + " " + playId);
                JSONObject resultInfo = new JSONObject()
                        .put("sessionId", sessionId)
                        .put("padList", new JSONArray().put(new JSONObject().put("padCode", padCode).put("controlCode", "control" + n)))
                        .put("controlList", new JSONArray().put(new JSONObject().put("controlCode", "control" + n)))
                        .put("rtmpServers", new JSONArray().put(new JSONObject()
                                .put("rtmpUrl", "rtmp://127.0.0.1:" + rtmpPort + "/live/" + sessionId)
                                .put("delayIp", "127.0.0.1").put("delayPort", delayPort)));
                JSONObject conf = new JSONObject().put("c_audio", true).put("c_bitrate", 2000).put("c_gop", 60)
                        .put("c_maxfps", 30).put("c_devlevel", 2).put("c_level", 3).put("c_encodetype", 0).put("isdef", true);
                JSONObject data = new JSONObject()
                        .put("playId", playId)
                        .put("renewKeepTime", 5)
                        .put("conf", new JSONArray().put(conf))
                        .put("packageName", body.optString("appPkg"))
                        .put("connectInfo", new JSONObject().put("padCode", padCode).put("resultInfo", resultInfo));
                if (body.has("onlineTime")) {
                    data.put("tryPlayTime", body.getLong("onlineTime"));
                }
                return status(200, "ok").put("data", data);
            case "keepalive":
            case "disconnect":
                String known = plays.get(playId);
                if (known == null || !body.optString("sessionId", known).equals(known)) {
                    return status(404, "unknown play " + playId);
                }
                if (name.equals("disconnect")) {
                    plays.remove(playId);
                }
                calls.add(name + " " + playId);
                return status(200, "ok");
            default:
                return status(404, "no such call " + name);
        }
    }

    private static JSONObject status(int status, String msg) throws Exception {
        return new JSONObject().put("status", status).put("msg", msg).put("data", new JSONObject());
    }

    /** The raw message, or null when msg was not made with the secret at createTime. */
    private static String open(long createTime, String msg) {
        try {
            byte[] bytes = Base64.getDecoder().decode(msg);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(APP_SECRET.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, bytes, 0, 12));
            cipher.updateAAD(String.valueOf(createTime).getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(Arrays.copyOfRange(bytes, 12, bytes.length)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
