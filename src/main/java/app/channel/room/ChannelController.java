/*
 * Holds one channel's state and receives the updates that WebSocketClient.onMessage parses, all on
 * the main thread. Each list handler compares the incoming version with the last stored one; on a
 * jump of more than one, and unless the message is tagged "sync", it asks the server to resend the
 * whole list over the socket. It then stores the new version and passes the items to roomListener.
 * Control-pad updates track ctrlPadVersion, while user join, leave and full-list updates share
 * userVersion. WebSocketClient also reads joined, channelId and roomListener, and writes gameInfo.
 */
package app.channel.room;

import app.model.GamePage;
import app.model.RoomPage;
import app.play.device.Logger;

import com.caldalor.player.interactivegame.GameCallback;
import com.caldalor.player.interactivegame.model.GameInfo;
import com.caldalor.player.interactivegame.model.UserListInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云游戏频道（session）控制者
 */
public class ChannelController implements WebSocketClient.ChannelCallback {

    public String channelId; //频道地址
    /**
     * Set by WebSocketClient on the first successful open. After a failure with auto-reconnect
     * off, it chooses between reporting a disconnect and reporting a failed join.
     */
    public boolean joined; //已加入频道
    /**
     * Sync requests go out through this socket; if it is null, no request is sent, but the new
     * version is still stored.
     */
    public WebSocketClient socket;
    /**
     * Zero means no control-pad version has been seen yet, so the first update never triggers a
     * sync.
     */
    public int ctrlPadVersion;
    /**
     * Shared by onUserJoin, onUserLeave and onUserListUpdate, so a join followed by a full list
     * must carry consecutive versions.
     */
    public int userVersion;
    /**
     * May be null; every forward checks it first.
     */
    public GameCallback roomListener;
    /**
     * Replaced on each onPlayUpdate message that carries a playCloudGame object.
     */
    public GameInfo gameInfo;

    public final void onCtrlPadUpdate(RoomPage roomPage, String tag) {
        // Items are null when the message had no ctrlPadList array; the update is then dropped and
        // the stored version stays unchanged.
        if (roomPage.items == null)
            return;
        // Example: stored 5 and incoming 7 gives 7 > 6, so a sync is requested; incoming 6 passes
        // quietly, and an older value such as 3 is accepted without a request.
        int updateVersion = roomPage.version;
        // 版本号出现跳跃时请求同步
        if (ctrlPadVersion > 0 && updateVersion > ctrlPadVersion + 1 && !"sync".equals(tag)) {
            Logger.d("ChannelController", "onCtrlPadUpdate curVersion: "
                    + ctrlPadVersion + " updateVersion: " + updateVersion + " need sync");
            if (socket != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cmd", "ctrlPadSync");
                    jsonObject.put("tag", "sync");
                    String syncCtrlPadMessage = jsonObject.toString();
                    // The send result is only logged. A failed request is not retried, and the
                    // next gap will ask again.
                    boolean sendResult = socket.sendMessage(syncCtrlPadMessage);
                    Logger.d("ChannelController", "sendRoomMessage result: " + sendResult + ", message: " + syncCtrlPadMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The version is stored even after a sync request, so the next message is compared with
        // this one rather than the older value.
        ctrlPadVersion = updateVersion;
        if (roomListener != null) {
            roomListener.onCtrlPadUpdate(roomPage.items);
        }
    }

    /**
     * Receives onUserLeave messages and reports the user through onUserLeave.
     */
    public final void onUserLeave(UserListInfo userInfo, String tag) {
        // Gap check and storage match onUserJoin, and both use the shared userVersion.
        if (userInfo == null)
            return;
        int updateVersion = userInfo.getUserListVersion();
        if (userVersion > 0 && updateVersion > userVersion + 1 && !"sync".equals(tag)) {
            Logger.d("ChannelController", "onUserJoin curVersion: "
                    + userVersion + " updateVersion: " + updateVersion + " need sync");
            if (socket != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cmd", "userListSync");
                    jsonObject.put("tag", "sync");
                    String syncUserListMessage = jsonObject.toString();
                    boolean sendResult = socket.sendMessage(syncUserListMessage);
                    Logger.d("ChannelController", "sendRoomMessage result: " + sendResult + ", message: " + syncUserListMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        userVersion = updateVersion;
        if (roomListener != null) {
            roomListener.onUserLeave(userInfo);
        }
    }

    /**
     * Applies a single joined user. It uses the same gap rule as the list handlers, against the
     * shared userVersion.
     */
    public final void onUserJoin(UserListInfo userInfo, String tag) {
        if (userInfo == null)
            return;
        int updateVersion = userInfo.getUserListVersion();
        if (userVersion > 0 && updateVersion > userVersion + 1 && !"sync".equals(tag)) {
            Logger.d("ChannelController", "onUserJoin curVersion: "
                    + userVersion + " updateVersion: " + updateVersion + " need sync");
            if (socket != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cmd", "userListSync");
                    jsonObject.put("tag", "sync");
                    String syncUserListMessage = jsonObject.toString();
                    boolean sendResult = socket.sendMessage(syncUserListMessage);
                    Logger.d("ChannelController", "sendRoomMessage result: " + sendResult + ", message: " + syncUserListMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        userVersion = updateVersion;
        if (roomListener != null) {
            roomListener.onUserJoin(userInfo);
        }
    }

    /**
     * Full user list, with its version. Replies tagged "sync" skip the gap check
     * so they cannot request another sync.
     */
    public final void onUserListUpdate(GamePage gamePage, String tag) {
        // Only items are checked; gamePage itself is always built non-null by
        // WebSocketClient.onMessage.
        if (gamePage.items == null)
            return;
        int updateVersion = gamePage.version;
        if (userVersion > 0 && updateVersion > userVersion + 1 && !"sync".equals(tag)) {
            Logger.d("ChannelController", "onUserListUpdate curVersion: "
                    + userVersion + " updateVersion: " + updateVersion + " need sync");
            if (socket != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cmd", "userListSync");
                    jsonObject.put("tag", "sync");
                    String syncUserListMessage = jsonObject.toString();
                    boolean sendResult = socket.sendMessage(syncUserListMessage);
                    Logger.d("ChannelController", "sendRoomMessage result: " + sendResult + ", message: " + syncUserListMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // A "sync" reply also lands here, so after a full resend userVersion jumps straight to the
        // server's current value.
        userVersion = updateVersion;
        if (roomListener != null) {
            roomListener.onUserListUpdate(gamePage.items);
        }
    }
}
