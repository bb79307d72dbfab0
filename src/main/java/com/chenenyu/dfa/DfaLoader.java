/*
 * Points the Flutter engine at a downloaded AOT library. load picks the current patch record from
 * the "dfa" preferences and checks that rootDir/lib/<abi>/libapp.so exists. It then writes that
 * path into the private application info of FlutterLoader through reflection. An "installed_patch"
 * record wins over "loaded_patch", and after a successful load it is moved into "loaded_patch",
 * which the crash handler reads later. A patch whose app version code differs from the running app
 * is deleted from disk.
 */
package com.chenenyu.dfa;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;

import com.chenenyu.dfa.model.PatchInfo;
import com.chenenyu.dfa.util.DfaUtils;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterApplicationInfo;
import io.flutter.embedding.engine.loader.FlutterLoader;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class DfaLoader {

    /**
     * 获取补丁缓存目录
     */
    public static File getPatchDir(Context context) {
        // getDir creates the directory if it does not exist yet.
        return context.getDir("dfa", Context.MODE_PRIVATE);
    }

    /**
     * 将 FlutterApplicationInfo 中的 aotSharedLibraryName 替换为补丁中的 libapp.so 路径
     */
    @Keep
    public static void load(Context context) {
        try {
            // Builds that are not AOT keep their bundled code, and nothing is replaced.
            if (!DfaUtils.isAotMode(context)) {
                Log.i("DfaLoader", "load: ignore Non-AOT mode");
                return;
            }

            PatchInfo patchInfo = resolveCurrentPatch(context);
            if (patchInfo == null || patchInfo.getPath() == null) {
                Log.i("DfaLoader", "load: no patch");
                return;
            }

            // Each missing level of rootDir/lib/<abi>/libapp.so ends the load early, leaving the
            // engine's library name unchanged. The abi segment comes from DfaUtils.getAbi.
            final File rootDir = new File(patchInfo.getPath());
            if (!rootDir.exists()) {
                Log.e("DfaLoader", String.format("%s not exists.", rootDir.getAbsolutePath()));
                return;
            }
            final File libDir = new File(rootDir, "lib");
            if (!libDir.exists()) {
                Log.i("DfaLoader", libDir.getAbsolutePath() + " not exists.");
                return;
            }
            final File abiDir = new File(rootDir, "lib/" + DfaUtils.getAbi(context));
            if (!abiDir.exists()) {
                Log.e("DfaLoader", abiDir.getAbsolutePath() + " not exists.");
                return;
            }
            final File libApp = new File(abiDir, "libapp.so");
            if (!libApp.exists()) {
                Log.e("DfaLoader", libApp.getAbsolutePath() + " not exists.");
                return;
            }
            // Both fields are private, so setAccessible is required. If either field is absent,
            // getDeclaredField throws NoSuchFieldException, which the catch below logs.
            Field flutterApplicationInfoField = FlutterLoader.class
                    .getDeclaredField("flutterApplicationInfo");
            flutterApplicationInfoField.setAccessible(true);
            FlutterApplicationInfo flutterApplicationInfo =
                    (FlutterApplicationInfo) flutterApplicationInfoField.get(FlutterInjector.instance().flutterLoader());
            Field aotSharedLibraryNameField = FlutterApplicationInfo.class
                    .getDeclaredField("aotSharedLibraryName");
            aotSharedLibraryNameField.setAccessible(true);
            aotSharedLibraryNameField.set(flutterApplicationInfo, libApp.getAbsolutePath());

            SharedPreferences pref = getPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            // The installed record is consumed here, so from now on the patch lives only under
            // loaded_patch. Later starts fall back to it unless a newer patch is installed.
            if (pref.contains("installed_patch")) {
                editor.remove("installed_patch");
            }
            editor.putString("loaded_patch", patchInfo.toJson());
            editor.apply();

            // install crash handler
            PatchCrashHandler.getInstance().install(context);
            Log.i("DfaLoader", "load: success.");
        } catch (Exception e) {
            // Any exception, reflection failures included, is only logged and not rethrown.
            Log.e("DfaLoader", "load: failed", e);
        }
    }

    /**
     * Returns null when there is no record or its directory is gone, and a gone directory also has
     * its key removed. JSON that cannot be parsed is only printed and likewise yields null.
     */
    static PatchInfo loadInstalledPatch(Context context) {
        SharedPreferences pref = getPreferences(context);
        String installedPatchJson = pref.getString("installed_patch", null);
        if (installedPatchJson == null || installedPatchJson.trim().isEmpty()) {
            return null;
        }
        PatchInfo patchInfo = null;
        try {
            patchInfo = new PatchInfo(new JSONObject(installedPatchJson));
            File file = new File(patchInfo.getPath());
            if (!file.exists()) {
                pref.edit().remove("installed_patch").apply();
                patchInfo = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return patchInfo;
    }

    /**
     * Works like loadInstalledPatch but for the loaded_patch key. The crash handler also uses it
     * to find the patch to count against.
     */
    static PatchInfo loadLoadedPatch(Context context) {
        SharedPreferences pref = getPreferences(context);
        String loadedPatchJson = pref.getString("loaded_patch", null);
        if (loadedPatchJson == null || loadedPatchJson.trim().isEmpty()) {
            return null;
        }
        PatchInfo patchInfo = null;
        try {
            patchInfo = new PatchInfo(new JSONObject(loadedPatchJson));
            File file = new File(patchInfo.getPath());
            if (!file.exists()) {
                pref.edit().remove("loaded_patch").apply();
                patchInfo = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return patchInfo;
    }

    /**
     * A mismatching installed patch does not fall back to loaded_patch. For example, a patch built
     * for version code 5 while the app reports 6 is deleted and null is returned. Its preference
     * entry stays until the next lookup finds the directory missing and removes it.
     */
    static PatchInfo resolveCurrentPatch(Context context) {
        PatchInfo patchInfo = loadInstalledPatch(context);
        if (patchInfo == null) {
            patchInfo = loadLoadedPatch(context);
        }

        if (patchInfo == null) {
            return null;
        }
        if (patchInfo.getAppVersionCode() != DfaUtils.getAppVersionCode(context)) {
            // patch does not match the current app, delete.
            deletePatch(patchInfo);
            return null;
        }
        return patchInfo;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("dfa", Context.MODE_PRIVATE);
    }

    /**
     * Returns false when the directory is already gone, and otherwise the result of
     * DfaUtils.deleteRecursively. Preference records are left for the two loaders to clear.
     */
    static boolean deletePatch(final PatchInfo patchInfo) {
        String rootPath = patchInfo.getPath();
        File root = new File(rootPath);
        if (root.exists()) {
            return DfaUtils.deleteRecursively(root);
        }
        return false;
    }
}
