/*
 * Drives the one-key login plugin through Calls and checks its replies and its invoke lines back
 * to Dart. Whether init and the number checks succeed depends on a non-empty appId and on a sim
 * line having set a carrier. The auth-page test clicks views by text or id, and a Calls object
 * reused across play calls keeps the plugin state between them.
 */
package com.ixnorix.onekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dartside.Calls;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShanyanPluginTest {

    /**
     * The whole line is the failure message, so a missing part shows exactly what was received.
     */
    private static void assertHas(String line, String... parts) {
        for (String part : parts) {
            assertTrue(line, line.contains(part));
        }
    }

    @Test
    public void initAndTheNumberChecksAnswerFromTheAppIdAndTheSim() throws Exception {
        Calls calls = new Calls();
        // An empty appId fails init and leaves pre-init false. A later non-empty appId succeeds,
        // but with no sim line startAuthentication still fails with innerCode 3, and an unknown
        // method is not implemented.
        List<String> out = calls.play("shanyan init {\"appId\":\"\"}", "shanyan getPreIntStatus", "shanyan getPhoneInfo",
                "shanyan init {\"appId\":\"app\"}", "shanyan getPreIntStatus", "shanyan startAuthentication", "shanyan nope");
        assertHas(out.get(0), "init success {\"code\":1023,\"innerCode\":1,\"innerDesc\":\"empty appId\"");
        assertEquals("reply shanyan getPreIntStatus success false", out.get(1));
        assertHas(out.get(2), "getPhoneInfo success {\"code\":1023,\"innerCode\":2,");
        assertHas(out.get(3), "init success {\"code\":1000,\"innerCode\":0,");
        assertEquals("reply shanyan getPreIntStatus success true", out.get(4));
        assertHas(out.get(5), "startAuthentication success {\"code\":1023,\"innerCode\":3,\"innerDesc\":\"no carrier");
        assertEquals("reply shanyan nope notImplemented", out.get(6));

        // The same Calls object is reused, so the successful init above still holds and only the
        // sim line changes the outcome.
        out = calls.play("sim 46001", "shanyan getOperatorType", "shanyan getPhoneInfo", "shanyan startAuthentication");
        assertEquals("reply shanyan getOperatorType success \"CUCC\"", out.get(0));
        assertHas(out.get(1), "getPhoneInfo success {\"code\":1000,\"innerCode\":0,");
        assertTrue(out.get(2), out.get(2).matches("reply shanyan startAuthentication success \\{\"code\":1000,.*\"token\":\"[0-9a-f-]{36}\"}"));
    }

    @Test
    public void theAuthPageShowsTheCustomViewsAndAnswersTheirClicksAndTheLogin() throws Exception {
        // Only some output lines are asserted, so the indices jump. The custom buttons each raise
        // a page event. Go with the box unchecked raises the innerCode 4 page event and a type 2
        // auth event, after checking it Go yields a token, and after finishAuthActivity the Go
        // view is gone.
        List<String> out = new Calls().play("sim 46000", "shanyan init {\"appId\":\"app\"}", "shanyan setCheckBoxValue {\"isChecked\":false}",
                "shanyan setActionListener", "shanyan setAuthThemeConfig {\"androidPortrait\":{\"isPhoneBind\":false,"
                        + "\"loginBtnText\":\"Go\",\"showChangeBtn\":true,\"changeBtnText\":\"Other\","
                        + "\"showXiaomiLogin\":true,\"showQQLogin\":true,\"showWXLogin\":true}}",
                "shanyan openLoginAuth", "click Other", "click xiaomi_login", "click qq_login", "click wechat_login",
                "click Go", "shanyan setCheckBoxValue {\"isChecked\":true}", "click Go", "shanyan finishAuthActivity", "click Go");
        assertEquals("reply shanyan setAuthThemeConfig success null", out.get(3));
        assertHas(out.get(4), "openLoginAuth success {\"code\":1000,");
        assertHas(out.get(6), "onReceiveAuthPageEvent {\"code\":700001,");
        assertHas(out.get(8), "onReceiveAuthPageEvent {\"code\":444,");
        assertHas(out.get(10), "onReceiveAuthPageEvent {\"code\":222,");
        assertHas(out.get(12), "onReceiveAuthPageEvent {\"code\":111,");
        assertHas(out.get(14), "onReceiveAuthEvent {\"code\":0,\"type\":1,");
        assertHas(out.get(15), "onReceiveAuthPageEvent {\"code\":1023,\"innerCode\":4,");
        assertHas(out.get(16), "onReceiveAuthEvent {\"code\":1,\"type\":2,");
        assertTrue(out.get(20), out.get(20).matches("invoke shanyan onReceiveAuthPageEvent \\{\"code\":1000,.*\"token\":\"[0-9a-f-]{36}\"}"));
        assertEquals("click Go not found", out.get(22));
    }

    @Test
    public void aConfigWithOnlyOneOfTheThreeLoginButtonsApplies() throws Exception {
        List<String> out = new Calls().play(
                "shanyan setAuthThemeConfig {\"androidPortrait\":{\"isPhoneBind\":true,\"showXiaomiLogin\":true}}",
                "shanyan setAuthThemeConfig {\"androidPortrait\":{\"isPhoneBind\":true,\"showQQLogin\":true}}",
                "shanyan setAuthThemeConfig {\"androidPortrait\":{\"isPhoneBind\":false,\"showWXLogin\":true}}",
                "shanyan setAuthThemeConfig {\"androidPortrait\":{\"showQQLogin\":true}}");
        // Every one of the four configs, each enabling one login button with or without
        // isPhoneBind, is accepted. The size check rules out extra error lines.
        for (String line : out) {
            assertEquals("reply shanyan setAuthThemeConfig success null", line);
        }
        assertEquals(4, out.size());
    }
}
