/*
 * Holds at most one pending Flutter result and completes it from two flows: picking a zip through
 * the system document picker, and validating then installing a patch archive. pickFile asks for
 * storage read permission if needed, and onRequestPermissionsResult then opens the picker.
 * onActivityResult resolves the chosen URI to a path on a worker thread and answers on the UI
 * thread. installPatch reads manifest.json, checks AOT mode, version uniqueness and app version
 * code, then starts PatchInstallTask, whose callback answers. Install problems come back as
 * success replies carrying an InstallResult failure, while picker problems use error codes.
 */
package com.chenenyu.dfa;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.chenenyu.dfa.model.InstallResult;
import com.chenenyu.dfa.model.PatchInfo;
import com.chenenyu.dfa.util.DfaUtils;
import com.chenenyu.dfa.util.FileUriUtils;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class PatchPicker implements PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Serves as both the activity request code and the permission request code, so each callback
     * recognises its own replies by this value.
     */
    private static final int REQUEST_CODE_PICK_FILE = 1008;
    /**
     * The one result in flight: set by tryClaimResult and cleared once finishWithSuccess or
     * finishWithError answers it, so each result is answered at most once.
     */
    private MethodChannel.Result pendingResult;
    private final Activity activity;

    PatchPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reached from pickFile or after permission is granted, each time with pendingResult already
     * claimed.
     */
    private void openFilePicker() {
        Intent openFileIntent = new Intent(Intent.ACTION_GET_CONTENT);

        // From KitKat on, the document picker action replaces plain GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            openFileIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);

        // The external storage path serves as the starting location, and the MIME type limits
        // choices to zip files.
        Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + File.separator);
        openFileIntent.setDataAndType(uri, "application/zip");

        // When no app can handle the intent, the pending result fails at once instead of waiting
        // for an activity result that will not arrive.
        if (openFileIntent.resolveActivity(this.activity.getPackageManager()) != null) {
            this.activity.startActivityForResult(openFileIntent, REQUEST_CODE_PICK_FILE);
        } else {
            Log.e("DfaDelegate", "Can't find a valid activity to handle the request. Make sure you've a file explorer installed.");
            finishWithError("invalid_format_type",
                    "Can't handle the provided file type.");
        }
    }

    private void rejectAlreadyActive(MethodChannel.Result result) {
        // Only the new caller is answered; the result already pending is left alone.
        result.error("already_active", "Original result is already active", null);
    }

    @Override
    public boolean onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        // A successful pick with data returns true at once, and the result is completed later from
        // the thread below.
        if (requestCode == REQUEST_CODE_PICK_FILE && resultCode == Activity.RESULT_OK) {
            if (intent.getData() != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = intent.getData();
                        Log.i("DfaDelegate", "File URI:" + uri.toString());
                        // getPath is tried first, and resolvePath only when it yields null; both
                        // run off the main thread so URI resolution does not block it.
                        String path = FileUriUtils.getPath(uri, PatchPicker.this.activity);
                        if (path == null) {
                            path = FileUriUtils.resolvePath(PatchPicker.this.activity, uri);
                        }
                        // The path is found off the main thread; pendingResult is only used on it.
                        final String found = path;
                        PatchPicker.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (found != null) {
                                    Log.i("DfaDelegate", "File path: " + found);
                                    finishWithSuccess(found);
                                } else {
                                    finishWithError("unknown_path", "Failed to retrieve path.");
                                }
                            }
                        });
                    }
                }).start();
            } else {
                finishWithError("null_data", "Unknown result data.");
            }
            return true;
        }

        //User cancelled the picker
        if (requestCode == REQUEST_CODE_PICK_FILE && resultCode == Activity.RESULT_CANCELED) {
            Log.i("DfaDelegate", "User cancelled the request");
            // Cancelling is not an error: the caller receives null.
            finishWithSuccess(null);
            return true;
        }

        // Any other result code for this request fails the pending result, yet the method still
        // returns false.
        if (requestCode == REQUEST_CODE_PICK_FILE) {
            finishWithError("unknown_activity", "Unknown activity error.");
        }

        return false;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PICK_FILE) {
            return false;
        }
        boolean permissionGranted = false;
        // Only the READ_EXTERNAL_STORAGE entry is checked; when it is absent from the arrays, the
        // request counts as denied.
        for (int i = 0, len = grantResults.length; i < len; i++) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                break;
            }
        }
        if (permissionGranted) {
            openFilePicker();
        } else {
            finishWithError("permission_denied",
                    "User did not allow reading external storage");
        }
        return true;
    }

    private void clearPendingResult() {
        pendingResult = null;
    }

    /**
     * Should avoid multiple call
     */
    void pickFile(MethodChannel.Result result) {
        // A second pick or install while one is pending gets already_active and does not disturb
        // the first.
        if (!tryClaimResult(result)) {
            rejectAlreadyActive(result);
            return;
        }
        // Without read permission, the picker opens only after onRequestPermissionsResult sees the
        // permission granted.
        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this.activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_PICK_FILE);
        } else {
            this.openFilePicker();
        }
    }

    private void finishWithSuccess(Object res) {
        // Does nothing when no result is pending, so late or repeated completions are ignored.
        if (pendingResult != null) {
            pendingResult.success(res);
            clearPendingResult();
        }
    }

    private boolean tryClaimResult(MethodChannel.Result result) {
        if (pendingResult != null) {
            return false;
        }
        pendingResult = result;
        return true;
    }

    private void finishWithError(String errorCode, String errorMessage) {
        if (pendingResult == null) {
            return;
        }
        pendingResult.error(errorCode, errorMessage, null);
        clearPendingResult();
    }

    void installPatch(Context context, String patchPath, MethodChannel.Result result) {
        if (!tryClaimResult(result)) {
            rejectAlreadyActive(result);
            return;
        }
        // Patches are accepted only in AOT mode; this and each rejection below answer with a
        // success reply wrapping InstallResult.failure and return before any file is written.
        if (!DfaUtils.isAotMode(context)) {
            finishWithSuccess(InstallResult.failure("Non-AOT mode"));
            return;
        }
        if (patchPath == null || patchPath.isEmpty()) {
            finishWithSuccess(InstallResult.failure("Invalid patch path(null or empty)"));
            return;
        }
        final File patchFile = new File(patchPath);
        if (!patchFile.exists()) {
            finishWithSuccess(InstallResult.failure("File not exists for given path: " + patchPath));
            return;
        }

        PatchInfo patchInfo;
        try {
            // read patch info
            patchInfo = readPatchInfo(patchFile);
        } catch (Exception e) {
            e.printStackTrace();
            finishWithSuccess(InstallResult.failure(e.getMessage()));
            return;
        }
        if (patchInfo == null) {
            finishWithSuccess(InstallResult.failure("Empty content"));
            return;
        }
        if (patchInfo.getFiles() == null || patchInfo.getFiles().isEmpty()) {
            finishWithSuccess(InstallResult.failure("Patch contains empty files"));
            return;
        }

        // check
        PatchInfo installed = DfaLoader.loadInstalledPatch(context);
        // A patch whose version string equals the installed one is refused, even if its contents
        // differ.
        if (installed != null && installed.getVersion().equals(patchInfo.getVersion())) {
            finishWithSuccess(InstallResult.failure(String.format("Install patch(%s) failed, there is a patch installed with the same version.", patchInfo.getName())));
            return;
        }
        // A patch targets one app version code; for example, a patch built for code 12 is refused
        // by an app at code 13.
        if (DfaUtils.getAppVersionCode(context) != patchInfo.getAppVersionCode()) {
            finishWithSuccess(InstallResult.failure("Patch version does not match the app version"));
            return;
        }
        // install patch
        new PatchInstallTask(context, patchFile, patchInfo, new InstallCallback() {
            @Override
            public void onComplete(Throwable throwable) {
                if (throwable == null) {
                    finishWithSuccess(InstallResult.success());
                } else {
                    finishWithSuccess(InstallResult.failure(throwable.getMessage()));
                }
            }
        }).execute();
    }

    /**
     * Returns null only when readString gives null; a missing or directory manifest.json throws,
     * and malformed JSON throws from JSONObject.
     */
    private PatchInfo readPatchInfo(File patchFile) throws Exception {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(patchFile);
            ZipEntry manifest = zipFile.getEntry("manifest.json");
            if (manifest == null || manifest.isDirectory()) {
                throw new FileNotFoundException("Invalid archive file for missing manifest.json");
            }
            String json = DfaUtils.readString(zipFile.getInputStream(manifest));
            if (json == null) {
                return null;
            }

            return new PatchInfo(new JSONObject(json));
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the whole patch root, including every version directory, then clears every key in
     * DfaLoader's preferences, not only installed_patch.
     */
    void clearInstalledPatch() {
        // delete old patch files
        File oldDfaRootDir = DfaLoader.getPatchDir(activity);
        if (oldDfaRootDir != null && oldDfaRootDir.exists()) {
            DfaUtils.deleteRecursively(oldDfaRootDir);
        }
        // reset sp
        DfaLoader.getPreferences(activity).edit().clear().apply();
    }
}
