/*
 * Feeds push broadcasts and activity starts through Calls and checks what reaches Dart: events on
 * the flutter_banban_push/events stream, registration-id replies, and startActivity lines that
 * open the conversation list. only() keeps the output lines with a given prefix and strips it, so
 * each assertion compares payloads in the order they were produced.
 */
package com.ixnorix.flutter_banban_push;

import static org.junit.Assert.assertEquals;

import dartside.Calls;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String EVENTS = "event flutter_banban_push/events ";
    /**
     * The prefix ends at "&", so what only() leaves is exactly the push parameters appended to the
     * link.
     */
    private static final String LINK = "startActivity action=android.intent.action.VIEW data=rong://com.ixnorix.banban.android/conversationlist?isFromPush=true&";

    private static List<String> only(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).collect(Collectors.toList());
    }

    @Test
    public void huaweiTokenIsKeptUntilDartListensAndClicksWithin500msAreDropped() throws Exception {
        // The token arrives before Dart listens but is sent once listening starts, so it is held,
        // and after the device line getRegistrationId answers the same token. The click m2 comes
        // within 500 ms of m1 and is dropped, while m3 comes after a 600 ms wait and passes.
        List<String> out = new Calls().play(
                "broadcast com.huawei.hms.support.api.push.intent.TOKEN {\"token\":\"hw-1\"}",
                "flutter_banban_push/events listen",
                "device HUAWEI",
                "flutter_banban_push getRegistrationId",
                "broadcast com.huawei.hms.support.api.push.intent.EVENT {\"event\":\"NOTIFICATION_OPENED\",\"pushMsg\":\"[1,{\\\"a\\\":1},{\\\"message\\\":\\\"m1\\\"}]\"}",
                "activity com.ixnorix.flutter_banban_push.huawei.HuaWeiPushEmptyActivity {\"message\":\"m2\"}",
                "wait 600",
                "activity com.ixnorix.flutter_banban_push.huawei.HuaWeiPushEmptyActivity {\"message\":\"m3\"}");
        assertEquals(Arrays.asList("{\"type\":\"token\",\"platform\":\"huawei\",\"token\":\"hw-1\"}",
                "{\"payload\":\"m1\",\"type\":\"notificationClicked\",\"platform\":\"huawei\"}",
                "{\"payload\":\"m3\",\"type\":\"notificationClicked\",\"platform\":\"huawei\"}"), only(out, EVENTS));
        assertEquals(Arrays.asList("\"hw-1\""), only(out, "reply flutter_banban_push getRegistrationId success "));
    }

    @Test
    public void meizuVivoAndImClicksOpenTheConversationList() throws Exception {
        // Clicks take their parameters from pushParams, from im.pushData inside content, or from
        // skipContent when content is not such JSON; "x" loses to a=3 but "other" yields a=4. The
        // last message without pushData opens nothing, leaving five links.
        List<String> out = new Calls().play(
                "flutter_banban_push/events listen",
                "broadcast com.meizu.cloud.pushsdk.intent.REGISTER {\"pushId\":\"mz-1\"}",
                "broadcast com.meizu.cloud.pushsdk.intent.NOTIFICATION_CLICKED {\"content\":\"{\\\"pushParams\\\":\\\"a=1\\\"}\"}",
                "broadcast com.meizu.cloud.pushsdk.intent.NOTIFICATION_CLICKED {\"content\":\"{\\\"im\\\":{\\\"pushData\\\":\\\"a=2\\\"}}\"}",
                "broadcast com.vivo.push.intent.NOTIFICATION_CLICKED {\"content\":\"{\\\"im\\\":{\\\"pushData\\\":\\\"a=3\\\"}}\",\"skipContent\":\"x\"}",
                "broadcast com.vivo.push.intent.NOTIFICATION_CLICKED {\"content\":\"other\",\"skipContent\":\"a=4\"}",
                "broadcast io.rong.push.intent.MESSAGE_CLICKED {\"pushType\":\"OPPO\",\"pushData\":\"a=5\"}",
                "broadcast io.rong.push.intent.MESSAGE_CLICKED {\"pushType\":\"OPPO\"}");
        assertEquals(Arrays.asList("{\"type\":\"token\",\"platform\":\"meizu\",\"token\":\"mz-1\"}"), only(out, EVENTS));
        assertEquals(Arrays.asList("a=1", "a=2", "a=3", "a=4", "a=5"), only(out, LINK));
    }

    @Test
    public void registrationIdComesFromTheDevicesVendor() throws Exception {
        // The first device line also stores the registration ids per vendor, and later device
        // lines only switch the manufacturer. One vendor's id comes from the REGISTER broadcast
        // instead, and a manufacturer with no known source answers an empty string.
        List<String> out = new Calls().play(
                "device vivo {\"vivo.regId\":\"vv\",\"xiaomi.regId\":\"mi\",\"heytap.regId\":\"op\"}",
                "flutter_banban_push getRegistrationId",
                "device XIAOMI",
                "flutter_banban_push getRegistrationId",
                "device OPPO",
                "flutter_banban_push getRegistrationId",
                "broadcast com.meizu.cloud.pushsdk.intent.REGISTER {\"pushId\":\"mz-2\"}",
                "device Meizu",
                "flutter_banban_push getRegistrationId",
                "device Samsung",
                "flutter_banban_push getRegistrationId");
        assertEquals(Arrays.asList("\"vv\"", "\"mi\"", "\"op\"", "\"mz-2\"", "\"\""),
                only(out, "reply flutter_banban_push getRegistrationId success "));
    }
}
