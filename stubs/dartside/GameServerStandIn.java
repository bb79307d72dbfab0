// Stand-in for the game's API server (a game's server): POST joinChannel and setPlayCloudGame and
// the channel WebSocket, on 127.0.0.1:8480 (the manifest's GAME_API_URL; stubs/hosts points its
// host name here). It keeps each channel's members and control pads; a new game clears the
// control pads (their version counts that change; members learn it from onPlayUpdate, and a
// member that joins later hears of the channel's game on joining).
package dartside;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServerStandIn extends Dispatcher {
    public static final int PORT = 8480;
    /** The most pads one game gets. */
    public static final int MAX_PADS = 8;
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, Channel> channels = new HashMap<>();
    private final AtomicInteger count = new AtomicInteger();

    private static final class Channel {
        final Map<String, WebSocket> members = new LinkedHashMap<>();
        final Map<String, List<Integer>> ctrlPads = new LinkedHashMap<>();
        int userVersion;
        int ctrlPadVersion;
        String game;
    }

    public static void start() {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new GameServerStandIn());
        try {
            server.start(InetAddress.getLoopbackAddress(), PORT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @NonNull
    @Override
    public synchronized MockResponse dispatch(@NonNull RecordedRequest request) {
        String path = String.valueOf(request.getPath());
        String[] session = sessions.get(request.getHeader("sessionId"));
        try {
            if (path.startsWith("/channel/")) {
                if (session == null || !path.equals("/channel/" + session[0])) {
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().withWebSocketUpgrade(new Member(session[0], session[1]));
            }
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            switch (path) {
                case "/joinChannel":
                    String channelId = body.getString("channelId");
                    String sessionId = "session" + count.incrementAndGet();
                    sessions.put(sessionId, new String[]{channelId, body.getString("userId")});
                    return reply(0, "ok", new JSONObject()
                            .put("wsUrl", "ws://" + request.getHeader("Host") + "/channel/" + channelId)
                            .put("sessionId", sessionId)
                            .put("playAppKey", PlaySdkServerStandIn.APP_KEY)
                            .put("playAppSecret", PlaySdkServerStandIn.APP_SECRET));
                case "/setPlayCloudGame":
                    int padCount = body.optInt("padCount", 1);
                    if (session == null) {
                        return reply(401, "not in a channel", null);
                    }
                    if (padCount > MAX_PADS) {
                        return reply(403, "only " + MAX_PADS + " pads", null);
                    }
                    setGame(channel(session[0]), body.getInt("id"), padCount);
                    return reply(0, "ok", new JSONObject());
                default:
                    return reply(404, "no such call " + path, null);
            }
        } catch (JSONException e) {
            return reply(400, e.getMessage(), null);
        }
    }

    private void setGame(final Channel channel, int id, int padCount) throws JSONException {
        JSONArray pads = new JSONArray();
        for (int position = 0; position < padCount; position++) {
            pads.put(new JSONObject().put("position", position).put("padCode", "pad-" + id + "-" + position));
        }
        JSONObject game = new JSONObject().put("id", id).put("name", "game " + id)
                .put("packageName", "com.game" + id).put("onlineTime", 600).put("padCodeList", pads);
        final String update = message("onPlayUpdate", "", new JSONObject().put("playCloudGame", game));
        channel.game = update;
        channel.ctrlPads.clear();
        channel.ctrlPadVersion++;
        // The channel hears of the new game once the call has been answered.
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() -> {
            synchronized (this) {
                broadcast(channel, update);
            }
        });
    }

    private Channel channel(String channelId) {
        Channel channel = channels.get(channelId);
        if (channel == null) {
            channel = new Channel();
            channels.put(channelId, channel);
        }
        return channel;
    }

    private static MockResponse reply(int code, String msg, JSONObject data) {
        try {
            JSONObject json = new JSONObject().put("code", code).put("msg", msg);
            return new MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8")
                    .setBody((data == null ? json : json.put("data", data)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String message(String cmd, String tag, JSONObject data) throws JSONException {
        return new JSONObject().put("cmd", cmd).put("tag", tag).put("data", data).toString();
    }

    private static void broadcast(Channel channel, String message) {
        for (WebSocket socket : channel.members.values()) {
            socket.send(message);
        }
    }

    private static String userList(Channel channel, String tag) throws JSONException {
        JSONArray users = new JSONArray();
        for (String userId : channel.members.keySet()) {
            users.put(new JSONObject().put("userId", userId));
        }
        return message("onUserListUpdate", tag, new JSONObject().put("version", channel.userVersion).put("userList", users));
    }

    private static String ctrlPads(Channel channel, String tag) throws JSONException {
        JSONArray pads = new JSONArray();
        for (Map.Entry<String, List<Integer>> e : channel.ctrlPads.entrySet()) {
            pads.put(new JSONObject().put("userId", e.getKey()).put("positionList", new JSONArray(e.getValue())));
        }
        return message("onCtrlPadUpdate", tag, new JSONObject().put("version", channel.ctrlPadVersion).put("ctrlPadList", pads));
    }

    /** One member's socket in a channel. */
    private final class Member extends WebSocketListener {
        final String channelId;
        final String userId;

        Member(String channelId, String userId) {
            this.channelId = channelId;
            this.userId = userId;
        }

        @Override
        public void onOpen(@NonNull WebSocket socket, @NonNull Response response) {
            synchronized (GameServerStandIn.this) {
                Channel channel = channel(channelId);
                channel.members.put(userId, socket);
                channel.userVersion++;
                try {
                    broadcast(channel, message("onUserJoin", "",
                            new JSONObject().put("userId", userId).put("userListVersion", channel.userVersion)));
                    socket.send(userList(channel, ""));
                    if (channel.game != null) {
                        socket.send(channel.game);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void onMessage(@NonNull WebSocket socket, @NonNull String text) {
            synchronized (GameServerStandIn.this) {
                Channel channel = channel(channelId);
                try {
                    JSONObject json = new JSONObject(text);
                    JSONObject data = json.optJSONObject("data");
                    switch (json.getString("cmd")) {
                        case "grantCtrlPad":
                        case "revokeCtrlPad":
                            String user = data.getString("userId");
                            Integer position = data.getInt("position");
                            List<Integer> positions = channel.ctrlPads.get(user);
                            if (positions == null) {
                                positions = new ArrayList<>();
                                channel.ctrlPads.put(user, positions);
                            }
                            positions.remove(position);
                            if (json.getString("cmd").equals("grantCtrlPad")) {
                                positions.add(position);
                            } else if (positions.isEmpty()) {
                                channel.ctrlPads.remove(user);
                            }
                            channel.ctrlPadVersion++;
                            broadcast(channel, ctrlPads(channel, ""));
                            break;
                        case "leaveChannel":
                            channel.userVersion++;
                            broadcast(channel, message("onUserLeave", "",
                                    new JSONObject().put("userId", userId).put("userListVersion", channel.userVersion)));
                            channel.members.remove(userId, socket);
                            break;
                        case "ctrlPadSync":
                            socket.send(ctrlPads(channel, "sync"));
                            break;
                        case "userListSync":
                            socket.send(userList(channel, "sync"));
                            break;
                        default:
                            socket.send(message("onErrorNotify", "", new JSONObject().put("errorCode", 404).put("errorMsg", text)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClosing(@NonNull WebSocket socket, int code, @NonNull String reason) {
            socket.close(1000, null);
            onFailure(socket, null, null);
        }

        @Override
        public void onFailure(@NonNull WebSocket socket, Throwable t, Response response) {
            synchronized (GameServerStandIn.this) {
                channel(channelId).members.remove(userId, socket);
            }
        }
    }
}
