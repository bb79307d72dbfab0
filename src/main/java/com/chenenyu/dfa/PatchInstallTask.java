/*
 * Installs a patch off the main thread. For each file listed in the PatchInfo, it either copies
 * the entry from the patch zip or rebuilds the file by applying a bsdiff patch to the same entry
 * in the installed base APK. Results are written into a per-version directory under DfaLoader's
 * patch root. Only after every file succeeds is the PatchInfo, now holding the output path and
 * install time, saved as JSON under "installed_patch" in DfaLoader's preferences. Any exception is
 * returned rather than thrown, and onPostExecute hands it, or null on success, to the callback.
 */
package com.chenenyu.dfa;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.chenenyu.dfa.model.PatchFile;
import com.chenenyu.dfa.model.PatchInfo;
import com.chenenyu.dfa.util.BsPatch;
import com.chenenyu.dfa.util.DfaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PatchInstallTask extends AsyncTask<Void, Void, Throwable> {
    private Context context;
    private File patchFile;
    private PatchInfo patchInfo;
    private InstallCallback callback;

    public PatchInstallTask(Context context, File patchFile,
                            PatchInfo patchInfo, InstallCallback callback) {
        this.context = context;
        this.patchFile = patchFile;
        this.patchInfo = patchInfo;
        this.callback = callback;
    }

    @Override
    protected Throwable doInBackground(Void... voids) {
        ZipFile patchZipFile = null;
        ZipFile apkZipFile = null;
        try {
            // The directory name joins the app version code and the patch version; for example,
            // code 12 and version "1.0.1" give dfa_12_1.0.1, so each patch version gets its own
            // folder.
            String patchDirName = String.format(Locale.getDefault(), "dfa_%d_%s", patchInfo.getAppVersionCode(), patchInfo.getVersion());
            File dfaRootDir = DfaLoader.getPatchDir(context);
            File patchOutDir = dfaRootDir != null
                    ? resolveInDir(dfaRootDir, patchDirName)
                    : new File(dfaRootDir, patchDirName);
            patchOutDir.mkdirs();
            // The device ABI decides which native libraries below are kept.
            String abi = DfaUtils.getAbi(context);
            // base apk
            apkZipFile = new ZipFile(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).publicSourceDir);
            patchZipFile = new ZipFile(patchFile);
            for (PatchFile fileInfo : patchInfo.getFiles()) {
                String fileName = fileInfo.getName();
                Log.d("Dfa.Extractor", String.format("processing file: %s", fileName));
                // Separate by abi, so ignore the so files of mismatched abi.
                // in patch, so files: lib/arm64-v8a/libabc.so or lib/armeabi/libdef.so
                if (fileName.startsWith("lib/")) {
                    if (!fileName.startsWith("lib/" + abi + "/")) {
                        Log.i("Dfa.Extractor", String.format("ignore %s for mismatching abi(%s).", fileName, abi));
                        continue;
                    }
                }
                // Every listed file that is not skipped must exist in the patch zip; a missing
                // entry aborts the whole install.
                ZipEntry patchEntry = patchZipFile.getEntry(fileName);
                if (patchEntry == null) {
                    throw new FileNotFoundException(String.format("%s not found in patch.", fileName));
                }
                if (fileInfo.isPatch()) {
                    // merge the apk's file with the patch data using bspatch
                    ZipEntry apkEntry = apkZipFile.getEntry(fileName);
                    if (apkEntry == null) {
                        throw new FileNotFoundException(String.format("%s not found in apk.", fileName));
                    }
                    long startTime = System.currentTimeMillis();
                    byte[] oldBytes = DfaUtils.readBytes(apkZipFile.getInputStream(apkEntry));
                    byte[] patchBytes = DfaUtils.readBytes(patchZipFile.getInputStream(patchEntry));
                    // A null from readBytes counts as a read failure and aborts through the
                    // IOException below.
                    if (oldBytes != null && patchBytes != null) {
                        byte[] newBytes = BsPatch.patch(oldBytes, patchBytes);
                        String md5 = DfaUtils.md5(newBytes);
                        // The rebuilt bytes must match the manifest's MD5, compared
                        // case-insensitively, before this file is written, so a mismatched base
                        // APK or corrupt diff never reaches disk for this entry.
                        if (!fileInfo.getMd5().equalsIgnoreCase(md5)) {
                            throw new IllegalStateException(String.format("%s's md5 verify failed(%s != %s).", fileName, md5, fileInfo.getMd5()));
                        }
                        Log.i("Dfa.Extractor", String.format("%s: bspatch cost %d ms", fileName, System.currentTimeMillis() - startTime));
                        // resolveInDir rejects entry names such as ../x that would land outside
                        // the patch directory.
                        File outFile = resolveInDir(patchOutDir, fileName);
                        outFile.getParentFile().mkdirs();
                        DfaUtils.writeBytes(outFile, newBytes);
                    } else {
                        throw new IOException("read data from zip entry failed.");
                    }
                } else {
                    // extract patch file to the patch dir
                    byte[] bytes = DfaUtils.readBytes(patchZipFile.getInputStream(patchEntry));
                    File outFile = resolveInDir(patchOutDir, fileName);
                    outFile.getParentFile().mkdirs();
                    DfaUtils.writeBytes(outFile, bytes);
                }
            }
            // save the patch path
            patchInfo.setPath(patchOutDir.getAbsolutePath());
            patchInfo.setInstallTime(System.currentTimeMillis());
            // mark as installed
            DfaLoader.getPreferences(context).edit().putString("installed_patch", patchInfo.toJson()).apply();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        } finally {
            // Both zips are closed on success and on failure; a close error is only printed and
            // does not change the returned result.
            try {
                if (apkZipFile != null) apkZipFile.close();
                if (patchZipFile != null) patchZipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links; the added separator stops a
     * sibling such as dfa_1_x2 from passing as inside dfa_1_x. Throws IOException when the target
     * escapes baseDir.
     */
    private static File resolveInDir(File baseDir, String name) throws IOException {
        File outFile = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!outFile.getCanonicalPath().startsWith(basePath)) {
            throw new IOException(String.format("%s is outside of the target directory.", name));
        }
        return outFile;
    }

    @Override
    protected void onPostExecute(Throwable throwable) {
        super.onPostExecute(throwable);
        if (callback != null) {
            callback.onComplete(throwable);
        }
    }
}
