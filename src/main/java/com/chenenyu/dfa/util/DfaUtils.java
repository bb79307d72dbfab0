/*
 * Holds static helpers with no shared state: build and device checks, and whole-stream reads and
 * writes. readBytes closes the stream it is given, and readString builds on it.
 */
package com.chenenyu.dfa.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app facts and file helpers that patch install and load rest on.
 */
public class DfaUtils {

    /**
     * A debuggable build runs Dart by JIT; only a release or profile build loads libapp.so.
     */
    public static boolean isAotMode(Context context) {
        // True when the FLAG_DEBUGGABLE bit is clear.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * The device's preferred abi, the one whose lib/ folder the app's libraries come from.
     */
    public static String getAbi(Context context) {
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the most preferred one.
        return Build.SUPPORTED_ABIS[0];
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns -1 when the package manager cannot find this app's own package.
            return -1;
        }
    }

    public static boolean deleteRecursively(File file) {
        // listFiles is null for a plain file, so recursion stops there. Children go first because
        // only an empty directory can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The result covers only this file; a child that failed to delete makes its parent's
        // delete fail.
        return file.delete();
    }

    public static String readString(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until read returns -1, so the whole stream ends up in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when reading fails, so callers must not use it afterwards.
            in.close();
        }
    }

    public static String md5(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            // %02x on a byte gives two lowercase digits, with negative bytes taken as 0..255, so
            // the result is always 32 characters long.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        // The file is truncated and overwritten, and the stream is closed even if the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
