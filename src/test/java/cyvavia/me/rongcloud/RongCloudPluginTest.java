/*
 * Robolectric tests that drive the RongCloud plug-in through Calls scripts and check the lines
 * that come back. Each script line is either a channel call, such as "rongcloud connect" with JSON
 * arguments or "rongcloud.message listen", or a non-channel line such as file, grant, wait or
 * media. Each output line is a reply (success, error with code, message and details, or
 * notImplemented) or an event on the listened channel. A Calls object keeps its state between
 * plays, so several tests connect first and then play the script they check.
 */
package cyvavia.me.rongcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import dartside.Calls;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android framework classes on the JVM, including the application that
 * the last test passes in.
 */
@RunWith(RobolectricTestRunner.class)
public class RongCloudPluginTest {
    /**
     * A private sendMessage call with empty push fields, cut right after "targetId": so callers
     * append the quoted id, then ,"content":{...} and one more closing brace for the outer object.
     */
    private static final String TO = "rongcloud sendMessage {\"type\":\"private\",\"pushContent\":\"\",\"pushData\":\"\",\"targetId\":";

    /**
     * Only the earliest line with the prefix is returned, so when several lines share it, later
     * ones go unchecked.
     */
    private static String line(List<String> out, String start) {
        for (String line : out) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        // Putting the whole output in the failure message shows what came back instead.
        throw new AssertionError(start + " not in " + out);
    }

    /**
     * Listens for rongcloud.message events, inits with key k and connects with token user@k. The
     * first test shows such a token works when its part after @ is the key init uses, and that the
     * connect reply carries the user part. Callers drop the returned lines and keep using the
     * same, still connected, Calls.
     */
    private static List<String> connected(Calls calls, String user) throws Exception {
        return calls.play("rongcloud.message listen", "rongcloud init {\"appKey\":\"k\"}",
                "rongcloud connect {\"token\":\"" + user + "@k\"}");
    }

    @Test
    public void connectsOnlyWithATokenForTheKeyThatInitFound() throws Exception {
        Calls calls = new Calls();
        // Init is given k1 while rongcloud_appkey.dat holds k2, and the assertions show k2 is
        // used: ann@k1 is refused with Incorrect token provided, while ann@k2 connects, raises a
        // connected status event and ends the output with the user id.
        List<String> out = calls.play("rongcloud.message listen", "file rongcloud_appkey.dat k2", "rongcloud init {\"appKey\":\"k1\"}",
                "rongcloud connect {\"token\":\"ann@k1\"}", "rongcloud connect {\"token\":\"ann@k2\"}");
        assertTrue(out.contains("reply rongcloud connect error [\"RongCloud\",\"Incorrect token provided.\",null]"));
        assertTrue(out.contains("event rongcloud.message {\"type\":\"EVENT_CONNECTION_STATUS_ONCHANGED\",\"message\":\"connected\"}"));
        assertEquals("reply rongcloud connect success \"ann\"", out.get(out.size() - 1));
    }

    @Test
    public void keepsMessagesAndConversationsOfTheUser() throws Exception {
        Calls calls = new Calls();
        connected(calls, "ben");
        // The text goes to ben, the connected user himself, so it is sent as id 1 and comes back
        // as received id 2. The image to bo is then id 3.
        List<String> out = calls.play(TO + "\"ben\",\"content\":{\"type\":\"text\",\"content\":\"hi\"}}",
                "rongcloud sendImageMessage {\"type\":\"private\",\"targetId\":\"bo\",\"pushContent\":\"\",\"pushData\":\"\",\"content\":"
                        + "{\"type\":\"image\",\"uri\":\"android.resource://com.ixnorix.banban.android/drawable/qq_login\"}}",
                "rongcloud saveTextMessageDraft {\"type\":\"private\",\"targetId\":\"ben\",\"content\":\"d\"}",
                "rongcloud setConversationToTop {\"type\":\"group\",\"targetId\":\"g\",\"isTop\":true}",
                "rongcloud getConversationList", "rongcloud clearMessagesUnreadStatus {\"type\":\"private\",\"targetId\":\"ben\"}",
                "rongcloud getTotalUnreadCount", "rongcloud getHistoryMessages {\"type\":\"private\",\"targetId\":\"ben\",\"oldestMessageId\":2,\"count\":5}",
                "rongcloud getConversation {\"type\":\"nope\",\"targetId\":\"ben\"}", "rongcloud nope");
        // The send's msgSendOk event with local id 1 must be the very first line, ahead of any
        // reply.
        assertEquals("event rongcloud.message {\"type\":\"msgSendOk\",\"message\":1}", out.get(0));
        assertTrue(line(out, "event rongcloud.message {\"type\":\"RongIMClient.OnReceiveMessageListener.onReceived\"").contains("\"messageId\":2,"));
        assertTrue(out.contains("event rongcloud.message {\"type\":\"sendImageMessage.onProgress\",\"message\":{\"pct\":100,\"messageId\":3}}"));
        assertTrue(line(out, "event rongcloud.message {\"type\":\"sendImageMessage.onSuccess\"").contains("\"objectName\":\"RC:ImageMsg\""));
        String list = line(out, "reply rongcloud getConversationList");
        // Passing list as the message prints the reply on failure. The regex needs the top group
        // conversation first in the array, then the draft d and one unread message, the copy ben
        // received.
        assertTrue(list, list.matches(".*\\[\\{\"conversationType\":\"group\".*\"isTop\":true.*\"draft\":\"d\".*\"unreadMessageCount\":1.*"));
        // Zero because clearMessagesUnreadStatus ran just before and cleared ben's one unread
        // message.
        assertEquals("reply rongcloud getTotalUnreadCount success 0", line(out, "reply rongcloud getTotalUnreadCount"));
        // History older than id 2 must be one array with no ] inside, holding message 1 and ending
        // the line.
        assertTrue(line(out, "reply rongcloud getHistoryMessages").matches(".*\\[\\{[^\\]]*\"messageId\":1,[^\\]]*\\}\\]"));
        assertTrue(out.contains("reply rongcloud getConversation error [\"onError\",\"ConversationType invalid\",null]"));
        assertEquals("reply rongcloud nope notImplemented", out.get(out.size() - 1));
        // Cuts the quoted messageUId, quotes kept, out of the sendMessage reply. The greedy
        // leading .* picks the last one if there are several, and a line without one would be left
        // whole.
        String uid = line(out, "reply rongcloud sendMessage").replaceAll(".*\"messageUId\":(\"[^\"]*\").*", "$1");
        // The lookup on the same connected Calls must give back message 1.
        assertTrue(calls.play("rongcloud getMessageByUId {\"messageUId\":" + uid + "}").get(0).contains("\"messageId\":1,"));
    }

    @Test
    public void recallTypingAndNotificationReachDart() throws Exception {
        Calls calls = new Calls();
        connected(calls, "cid");
        // Sending to cid, the connected user, yields ids 1 (sent) and 2 (received copy), and then
        // each is recalled.
        List<String> out = calls.play(TO + "\"cid\",\"content\":{\"type\":\"text\",\"content\":\"oops\"}}",
                "rongcloud recallMessage {\"messageId\":1}", "rongcloud recallMessage {\"messageId\":2}",
                "rongcloud sendTypingStatus {\"type\":\"private\",\"targetId\":\"cid\"}",
                "rongcloud sendNotification {\"pushTitle\":\"t\",\"pushContent\":\"c\",\"objName\":\"RC:TxtMsg\"}");
        // The recall event names message 2, the receiving side's copy. Of the two recalls, one
        // succeeds and the other fails with code 3.
        assertTrue(out.contains("event rongcloud.message {\"type\":\"onMessageRecalled\",\"message\":{\"targetId\":\"cid\",\"messageId\":2}}"));
        assertTrue(out.contains("reply rongcloud recallMessage success true"));
        assertTrue(out.contains("reply rongcloud recallMessage error [\"3\",\"parameter error\",null]"));
        assertTrue(line(out, "event rongcloud.message {\"type\":\"EVENT_TYPING_STATUS_CHANGED\"").contains("\"userId\":\"cid\""));
        assertTrue(out.contains("reply rongcloud sendNotification success true"));
    }

    @Test
    public void recordsSendsAndPlaysVoiceOnceAllowed() throws Exception {
        Calls calls = new Calls();
        connected(calls, "dee");
        // The first startRecordVoice comes before the grant, so it is refused. After both
        // permissions are granted, recording runs through the 1100 wait until finishRecordVoice.
        List<String> out = calls.play("rongcloud startRecordVoice", "grant android.permission.RECORD_AUDIO android.permission.WRITE_EXTERNAL_STORAGE",
                "rongcloud startRecordVoice", "wait 1100", "rongcloud finishRecordVoice");
        // The refusal is expected as the second output line.
        assertEquals("reply rongcloud startRecordVoice success {\"success\":false}", out.get(1));
        String voice = line(out, "reply rongcloud startRecordVoice success {\"data\"");
        assertTrue(voice, voice.matches(".*\"duration\":[2-9],\"base64\":\"IyFBTVIK.*"));
        // Cuts the {"duration"...} object out of the reply, with + 1 keeping its closing brace. It
        // also turns the JSON-escaped \/ back into / so the file URI can be sent and matched as
        // written.
        String map = voice.substring(voice.indexOf("{\"duration"), voice.indexOf("},\"success\"") + 1).replace("\\/", "/");
        out = calls.play(TO + "\"eve\",\"content\":" + map + "}", "rongcloud startPlayVoice " + map.replaceAll(".*(\"file:[^\"]*\").*", "$1"),
                "rongcloud stopPlayVoice");
        assertTrue(line(out, "reply rongcloud sendMessage success").contains("\"objectName\":\"RC:VoiceMsg\""));
        // Stopping answers the pending startPlayVoice with Canceled, which is why that error is
        // second last, just before stopPlayVoice's own reply.
        assertEquals("reply rongcloud startPlayVoice error [\"Canceled\",\"Record was canceled by user.\",\"\"]", out.get(out.size() - 2));
        assertEquals("reply rongcloud stopPlayVoice success true", out.get(out.size() - 1));
    }

    @Test
    public void voiceCallsAreAnsweredWithoutARecordingOrAPlayableFile() throws Exception {
        // No connect is needed here, and the exact list fixes the order. Finishing with nothing
        // recorded gives false. Cancelling answers the pending startRecordVoice with Canceled
        // ahead of its own success. A file: URI that does not exist fails with onError.
        List<String> out = new Calls().play("grant android.permission.RECORD_AUDIO android.permission.WRITE_EXTERNAL_STORAGE",
                "rongcloud finishRecordVoice", "rongcloud startRecordVoice", "rongcloud cancelRecordVoice",
                "rongcloud startPlayVoice \"file:///nowhere.amr\"");
        assertEquals(Arrays.asList("reply rongcloud finishRecordVoice success false",
                "reply rongcloud startRecordVoice error [\"Canceled\",\"Record was canceled by user.\",\"\"]",
                "reply rongcloud cancelRecordVoice success true",
                "reply rongcloud startPlayVoice error [\"onError\",\"Can't play file:\\/\\/\\/nowhere.amr\",null]"), out);
    }

    @Test
    public void contentUriGivesTheFileOfAJpegOrPngRowOnly() throws Exception {
        // As the results show, the media lines make rows 1 (GIF) and 2 (JPEG). Row 2 maps to its
        // file: URI, the GIF row gives an empty string, and another authority gives an error with
        // empty code and message.
        List<String> out = new Calls().play("media /p/a.gif image/gif", "media /p/b.jpg image/jpeg",
                "rongcloud contentUriToFileUri \"content://media/external/images/media/2\"",
                "rongcloud contentUriToFileUri \"content://media/external/images/media/1\"",
                "rongcloud contentUriToFileUri \"content://nowhere/1\"");
        assertEquals(Arrays.asList("reply rongcloud contentUriToFileUri success \"file:\\/\\/\\/p\\/b.jpg\"",
                "reply rongcloud contentUriToFileUri success \"\"", "reply rongcloud contentUriToFileUri error [\"\",\"\",null]"), out);
    }

    @Test
    public void aMissingMetaDataKeyGivesNull() throws Exception {
        // The method is private, so it is reached by reflection. Invoking it with a null receiver
        // works only because it is static.
        Method getMetaDataString = RongCloudPlugin.class.getDeclaredMethod("getMetaDataString", Context.class, String.class);
        getMetaDataString.setAccessible(true);
        assertNull(getMetaDataString.invoke(null, RuntimeEnvironment.getApplication(), "NO_SUCH_KEY"));
    }
}
