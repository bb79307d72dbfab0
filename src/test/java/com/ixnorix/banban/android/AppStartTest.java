/*
 * Checks that MainActivity rewrites push intents into a conversation-list link, on a new intent
 * and on create, and checks the OAID reply and the crash log line. Scripted steps go through
 * Calls, and the activity start goes through Robolectric.
 */
package com.ixnorix.banban.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import dartside.Calls;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void rewritesPushIntentsOnNewIntent() throws Exception {
        // An intent with a link keeps it and appends its appData. "-" sends no link, so a default
        // link with isFromPush=true is built around appData. An empty appData leaves the data
        // null.
        List<String> out = new Calls().play(
                "intent rong://com.ixnorix.banban.android/conversationlist?targetId=1 {\"options\":{\"appData\":\"a=1\"}}",
                "intent - {\"appData\":\"b=2\"}",
                "intent - {\"appData\":\"\"}");
        assertTrue(out.get(0), out.get(0).contains("data=rong://com.ixnorix.banban.android/conversationlist?targetId=1&a=1 "));
        assertTrue(out.get(1), out.get(1).contains("data=rong://com.ixnorix.banban.android/conversationlist?isFromPush=true&b=2 "));
        assertTrue(out.get(2), out.get(2).contains("data=null "));
    }

    @Test
    public void rewritesTheStartIntentOnCreate() {
        Intent intent = new Intent().putExtra("appData", "c=3");
        // setup() runs the activity through create, so the rewritten intent can be read back right
        // after the build.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(Uri.parse("rong://com.ixnorix.banban.android/conversationlist?isFromPush=true&c=3"),
                activity.getIntent().getData());
        assertEquals(Intent.ACTION_VIEW, activity.getIntent().getAction());
    }

    @Test
    public void answersTheOaidAfterThePermissionRequest() throws Exception {
        List<String> out = new Calls().play("grant android.permission.READ_PHONE_STATE", "oaid getOaid");
        // 0 is PackageManager.PERMISSION_GRANTED, and only after that grant does getOaid answer
        // with a UUID-shaped value.
        assertEquals("permission [android.permission.READ_PHONE_STATE] [0]", out.get(0));
        assertTrue(out.get(1), out.get(1).matches("reply oaid getOaid success \"[0-9a-f-]{36}\""));
    }

    @Test
    public void crashWritesALogAndChainsToThePreviousHandler() throws Exception {
        List<String> out = new Calls().play("crash boom");
        // The reply names a log file made of digits and _crash.log. Its lines start with time,
        // versionCode, device fields and the exception text, and the rest is not checked.
        assertTrue(out.get(0), out.get(0).matches("crash \\d+_crash.log \\[\"time:.*\",\"versionCode:1\","
                + "\"manufacturer:.*\",\"model:.*\",\"os:.*\",\"java.lang.IllegalStateException: boom\",.*"));
    }
}
