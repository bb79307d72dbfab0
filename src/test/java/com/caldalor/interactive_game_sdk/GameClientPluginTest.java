/*
 * Robolectric tests that play scripts through Calls against GameClientPlugin. A script line may
 * call a channel method with JSON arguments, listen on an event channel, wait, create a platform
 * view, or touch the screen. The returned lines hold "reply" lines for method results, "event"
 * lines for event-channel data, and "pad" lines from the pads. assertHas looks for a line
 * anywhere; where order matters, neighbouring lines are compared.
 */
package com.caldalor.interactive_game_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dartside.Calls;
import dartside.PlaySdkServerStandIn;

import io.flutter.plugin.platform.PlatformView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameClientPluginTest {
    /**
     * The client's method channel; its event channel is this name plus "_event".
     */
    private static final String CLIENT = "com.caldalor.interactive/game_client";
    /**
     * Prefix of every client event line: the event channel name, then the event's JSON.
     */
    private static final String EVENT = "event com.caldalor.interactive/game_client_event ";

    private static void assertHas(List<String> out, String line) {
        // The failure message carries the whole output, so it shows what came instead.
        assertTrue(line + " in " + out, out.contains(line));
    }

    @Test
    public void joinsAChannelAndSetsItsGame() throws Exception {
        List<String> out = new Calls().play(
                CLIENT + "_event listen",
                CLIENT + " joinChannel {\"channelId\":\"j0\",\"uid\":\"u0\"}",
                CLIENT + " init {\"appId\":\"a\"}",
                CLIENT + " joinChannel {\"channelId\":\"j1\",\"uid\":\"u1\",\"token\":\"t\"}",
                "wait 1000",
                CLIENT + " setPlayCloudGame {\"gameId\":3,\"padCount\":2}",
                "wait 500",
                CLIENT + " setPlayCloudGame {\"gameId\":4,\"padCount\":99}",
                "wait 300",
                CLIENT + " leaveChannel",
                "wait 300");
        // The second output line is the reply to the join made before init, which is answered with
        // code 102 instead of joining.
        assertEquals("reply " + CLIENT + " joinChannel success {\"code\":\"102\",\"message\":\"加入频道失败\"}", out.get(1));
        assertHas(out, EVENT + "{\"args\":{\"channel\":\"j1\"},\"methodName\":\"onJoinChannelSuccess\"}");
        assertHas(out, EVENT + "{\"args\":{\"userId\":\"u1\"},\"methodName\":\"onUserJoin\"}");
        assertHas(out, EVENT + "{\"args\":{\"userList\":[\"u1\"]},\"methodName\":\"onUserListUpdate\"}");
        // Two pads give positions 0 and 1 in the play update.
        assertHas(out, EVENT + "{\"args\":{\"gameId\":3,\"padCount\":2},\"methodName\":\"onSetPlayCloudGameSuccess\"}");
        assertHas(out, EVENT + "{\"args\":{\"positionList\":[0,1]},\"methodName\":\"onPlayUpdate\"}");
        // Asking for 99 pads fails with 403, and the message names a limit of 8.
        assertHas(out, EVENT + "{\"args\":{\"gameId\":4,\"padCount\":99,\"errorCode\":403,\"errorMsg\":\"only 8 pads\"},"
                + "\"methodName\":\"onSetPlayCloudGameFailed\"}");
        assertHas(out, EVENT + "{\"args\":{\"userId\":\"u1\"},\"methodName\":\"onUserLeave\"}");
    }

    @Test
    public void playsPadsOfTheChannelsGameInTwoViewsAndSyncsPadsOnAVersionGap() throws Exception {
        // Player channels end in the view id: view 2 is driven through this name and view 3
        // through game_player_3.
        String player = "com.caldalor.interactive/game_player_2";
        List<String> out = new Calls().play(
                CLIENT + "_event listen",
                CLIENT + " init {\"appId\":\"a\"}",
                CLIENT + " joinChannel {\"channelId\":\"p1\",\"uid\":\"u1\"}",
                "wait 1000",
                CLIENT + " setPlayCloudGame {\"gameId\":5,\"padCount\":2}",
                "wait 500",
                "view com.caldalor.interactive/game_player_view 2 {}",
                "com.caldalor.interactive/game_player_event_2 listen",
                "view com.caldalor.interactive/game_player_view 3 {}",
                "com.caldalor.interactive/game_player_event_3 listen",
                player + " startPlay {\"position\":2}",
                "wait 300",
                player + " startPlay {\"position\":0}",
                "com.caldalor.interactive/game_player_3 startPlay {\"position\":1}",
                "wait 2500",
                "touch 160 235",
                player + " grantCtrlPadUserId {\"userId\":\"u2\"}",
                "wait 300",
                CLIENT + " setPlayCloudGame {\"gameId\":6,\"padCount\":2}",
                "wait 500",
                player + " grantCtrlPadUserId {\"userId\":\"u3\"}",
                "wait 500",
                player + " stopPlay",
                "wait 300");
        // The start at position 2 is past the two pads and replies with null. The very next output
        // line is the reply to the position-0 start, so nothing else was output in between.
        int noPad = out.indexOf("reply " + player + " startPlay success null");
        assertEquals("reply " + player + " startPlay success null", out.get(noPad + 1));
        // Both views' players report a play time of 600 seconds.
        for (int view = 2; view <= 3; view++) {
            assertHas(out, "event com.caldalor.interactive/game_player_event_" + view
                    + " {\"args\":{\"totalTimeSeconds\":600},\"methodName\":\"onPlayStarted\"}");
        }
        // The top view's touch reaches its pad, scaled from the 320x470 view to the 120x90 stream.
        assertHas(out, "pad touch 0 1 60,45");
        // Template of the control-pad update with one grant: position 0, the pad that view 2
        // plays, held by the given user.
        String padsOf = EVENT + "{\"args\":{\"ctrlPadList\":[{\"positionList\":[0],\"userId\":\"%s\"}]},\"methodName\":\"onCtrlPadUpdate\"}";
        assertHas(out, String.format(padsOf, "u2"));
        // The new game cleared the pads unseen: the next update skips a version, and the sync answers.
        int gap = out.indexOf(String.format(padsOf, "u3"));
        // The u3 update appears twice in a row; the second copy comes from the sync.
        assertEquals(String.format(padsOf, "u3"), out.get(gap + 1));
        // Stopping the player leaves disconnect as the server's last call.
        assertTrue(PlaySdkServerStandIn.calls.toString(), PlaySdkServerStandIn.calls.get(PlaySdkServerStandIn.calls.size() - 1).startsWith("disconnect "));
    }

    @Test
    public void aDisposedViewReleasesItsPlayerAndLeavesItsChannel() throws Exception {
        Calls calls = new Calls();
        String player = "com.caldalor.interactive/game_player_4";
        // Setup only; its output is not checked.
        calls.play(CLIENT + " init {\"appId\":\"a\"}", CLIENT + " joinChannel {\"channelId\":\"d1\",\"uid\":\"u1\"}", "wait 1000",
                CLIENT + " setPlayCloudGame {\"gameId\":5,\"padCount\":2}", "wait 500");
        // The view is created through the engine's registry instead of a script line, so the test
        // holds the PlatformView and can dispose it.
        PlatformView view = calls.player.engine().getPlatformViewRegistry()
                .createView(RuntimeEnvironment.getApplication(), "com.caldalor.interactive/game_player_view", 4, null);
        assertHas(calls.play(player + " startPlay {\"position\":0}", "wait 2500"), "pad start ok");
        view.dispose();
        assertHas(calls.play("wait 300"), "pad stop");
        // After dispose, the player's channel has no handler, so the call replies missingPlugin.
        assertEquals("reply " + player + " stopPlay missingPlugin", calls.play(player + " stopPlay").get(0));
    }
}
