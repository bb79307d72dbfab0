/*
 * Runs the patch plugin end to end under Robolectric by feeding script lines to Calls.play and
 * checking the reply lines and the files left in the app's "dfa" directory. patchZip reads
 * AndroidManifest.xml from the installed apk and makes a copy 8 bytes longer. It stores a bsdiff
 * of that copy in a zip, next to a manifest.json and a plain library entry, and returns the script
 * line that installs the zip. The field patched keeps the bytes the installed file must match, and
 * the @After hook resets the crash handler that the rollback test calls directly.
 */
package com.chenenyu.dfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.chenenyu.dfa.util.DfaUtils;
import com.ixnorix.banban.android.MainApplication;

import dartside.Calls;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DfaPluginTest {
    private static final String BASE_FILE = "AndroidManifest.xml";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The path depends on the ABI DfaUtils reports for this app, and the same string is used as
     * the zip entry name, the manifest file name and the expected library path after install.
     */
    private final String lib = "lib/" + DfaUtils.getAbi(app) + "/libapp.so";
    /**
     * Each patchZip call overwrites this, so only the most recently built patch can be compared
     * with what the installer wrote.
     */
    private byte[] patched;

    @After
    public void dropPatchCrashHandler() {
        // With the per-thread handler cleared, Java falls back to the thread group and then the
        // default handler, so crash handling set up in one test does not carry into the next.
        Thread.currentThread().setUncaughtExceptionHandler(null);
    }

    /** A patch zip: manifest.json, a plain libapp.so and a bsdiff patch of a file of the base apk. */
    private String patchZip(String version, int appVersionCode, String md5) throws Exception {
        byte[] old;
        try (ZipFile apk = new ZipFile(app.getApplicationInfo().publicSourceDir)) {
            // The old side of the diff comes from the apk Robolectric installed, so the patch
            // applies to the same bytes the installer reads as its base.
            old = DfaUtils.readBytes(apk.getInputStream(apk.getEntry(BASE_FILE)));
        }
        // Arrays.copyOf pads with zero bytes, so the result differs from the base only in its
        // tail: a 1000-byte manifest becomes 1008 bytes.
        patched = Arrays.copyOf(old, old.length + 8);
        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        Diff.diff(old, patched, diff);
        // The lib entry is marked as a whole file and BASE_FILE as a patch whose md5 is checked
        // after applying it. A non-null md5 argument replaces the real hash, so a test can force
        // the verify failure.
        JSONObject manifest = new JSONObject().put("name", "p" + version).put("version", version)
                .put("appVersionCode", appVersionCode).put("files", new JSONArray()
                        .put(new JSONObject().put("name", lib).put("patch", false))
                        .put(new JSONObject().put("name", BASE_FILE).put("patch", true)
                                .put("md5", md5 != null ? md5 : DfaUtils.md5(patched))));
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The library content is only the text "dart <version>", which is enough for the
            // existence and path checks. The diff is stored as raw bytes under the base file's own
            // name.
            for (Object[] entry : new Object[][]{{"manifest.json", manifest.toString().getBytes()},
                    {lib, ("dart " + version).getBytes()}, {BASE_FILE, diff.toByteArray()}}) {
                out.putNextEntry(new ZipEntry((String) entry[0]));
                out.write((byte[]) entry[1]);
            }
        }
        return "dfa installPatch {\"path\":\"" + file.getPath() + "\"}";
    }

    private static JSONObject patchInfo(String reply) throws Exception {
        // The reply ends with " success " and a JSON string. Adding 9 skips that marker, nextValue
        // unquotes the string, and the inner text is parsed as an object, for example reply ...
        // success "{\"path\":\"...\"}" gives {"path":"..."}.
        String quoted = reply.substring(reply.indexOf(" success ") + 9);
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    @Test
    public void installsLoadsAtTheNextStartAndRollsBackAfterThreeCrashes() throws Exception {
        // appVersionCode 1 and version "2" make the installer use dfa_1_2, as the path assertion
        // below expects.
        String install = patchZip("2", 1, null);
        // Installing the same version a second time is refused. loadedPatch answers null because
        // the running engine started before the install.
        List<String> out = new Calls().play(install, "wait 500", "dfa installedPatch", install, "dfa loadedPatch");
        assertEquals("reply dfa installPatch success {\"success\":true}", out.get(0));
        String path = patchInfo(out.get(1)).getString("path");
        assertEquals(new File(app.getDir("dfa", 0), "dfa_1_2").getPath(), path);
        assertArrayEquals(patched, Files.readAllBytes(new File(path, BASE_FILE).toPath()));
        assertTrue(out.get(2), out.get(2).contains("there is a patch installed with the same version"));
        assertEquals("reply dfa loadedPatch success null", out.get(3));

        // The app starts again: the engine loads the patch's library.
        ((MainApplication) app).onCreate();
        Calls restarted = new Calls();
        assertEquals(new File(path, lib).getPath(), restarted.player.engine().getAotSharedLibraryName());
        out = restarted.play("dfa installedPatch", "dfa loadedPatch");
        assertEquals("reply dfa installedPatch success null", out.get(0));
        assertEquals(path, patchInfo(out.get(1)).getString("path"));

        // Earlier app starts in this JVM chained their crash handlers, each of which waits 1 s.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Each direct handler call counts as one crash. The library is still present before the
        // first, second and third call, and after the third the whole dfa_1_2 directory is gone
        // and no patch is loaded.
        for (int crash = 1; crash <= 3; crash++) {
            assertTrue(new File(path, lib).exists());
            Thread.currentThread().getUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("crash " + crash));
        }
        assertFalse(new File(path).exists());
        assertEquals("reply dfa loadedPatch success null", restarted.play("dfa loadedPatch").get(0));
    }

    @Test
    public void refusesBadPatchesAndCleansAll() throws Exception {
        // The cases in order are an appVersionCode of 2 against app code 1, an empty path, a
        // missing file, a wrong md5 of "00", a valid install, and then cleanAll. The wait lines
        // add no output, which is why the reply indices run 0 to 7.
        List<String> out = new Calls().play(patchZip("3", 2, null), "dfa installPatch {\"path\":\"\"}",
                "dfa installPatch {\"path\":\"/nowhere.zip\"}", patchZip("4", 1, "00"), "wait 500",
                patchZip("5", 1, null), "wait 500", "dfa cleanAll", "dfa installedPatch", "dfa update");
        assertEquals("reply dfa installPatch success {\"success\":false,"
                + "\"message\":\"Patch version does not match the app version\"}", out.get(0));
        assertTrue(out.get(1), out.get(1).contains("Invalid patch path(null or empty)"));
        // JSONObject escapes slashes, so the path appears as \/nowhere.zip in the reply.
        assertTrue(out.get(2), out.get(2).contains("File not exists for given path: \\/nowhere.zip"));
        assertTrue(out.get(3), out.get(3).matches(".*\"success\":false.*AndroidManifest.xml's md5 verify failed.*"));
        assertEquals("reply dfa installPatch success {\"success\":true}", out.get(4));
        assertEquals("reply dfa cleanAll success null", out.get(5));
        assertEquals("reply dfa installedPatch success null", out.get(6));
        // cleanAll removed the valid patch installed just before it, not only the installer's
        // record of it.
        assertFalse(new File(app.getDir("dfa", 0), "dfa_1_5").exists());
        assertEquals("reply dfa update notImplemented", out.get(7));
    }

    @Test
    public void choosesAPatchFileAfterThePermission() throws Exception {
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/p.zip");
        // The shadow resolver answers this content URI with the bytes "zip", which the plugin must
        // copy out.
        shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("zip".getBytes()));
        // The first call has no permission and is denied (-1), so it ends with the
        // permission_denied error. After the grant, each call starts the document picker. A file
        // URI, a content URI and a cancel then give the replies at 3, 5 and 7.
        List<String> out = new Calls().play("dfa choosePatchFile",
                "grant android.permission.READ_EXTERNAL_STORAGE",
                "dfa choosePatchFile", "result -1 file:///sdcard/p.zip", "wait 200",
                "dfa choosePatchFile", "result -1 " + document, "wait 200",
                "dfa choosePatchFile", "result cancel");
        assertEquals("permission [android.permission.READ_EXTERNAL_STORAGE] [-1]", out.get(0));
        assertEquals("reply dfa choosePatchFile error [\"permission_denied\","
                + "\"User did not allow reading external storage\",null]", out.get(1));
        assertTrue(out.get(2), out.get(2).startsWith("startActivity action=android.intent.action.OPEN_DOCUMENT"));
        // A file URI is answered with its own path and is not copied.
        assertEquals("reply dfa choosePatchFile success \"\\/sdcard\\/p.zip\"", out.get(3));
        // A content URI is copied into the cache dir under its last path segment, p.zip, and that
        // copy's path is the reply.
        File copy = new File(app.getCacheDir(), "p.zip");
        assertEquals("reply dfa choosePatchFile success " + JSONObject.quote(copy.getPath()), out.get(5));
        assertEquals("zip", new String(Files.readAllBytes(copy.toPath())));
        assertEquals("reply dfa choosePatchFile success null", out.get(7));
    }
}
