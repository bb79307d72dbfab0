/*
 * Gives two ways to reach a picked document. getPath maps file and content uris to a filesystem
 * path without copying. resolvePath copies the content into the app's cache and returns the copy's
 * path. Both print failures and return null.
 */
package com.chenenyu.dfa.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

/**
 * Turns a picked document's uri into a file path that can be read.
 */
public class FileUriUtils {

    /**
     * The file behind the uri, or null when the provider names none.
     */
    public static String getPath(Uri uri, Context context) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file uri already carries its path.
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                && DocumentsContract.isDocumentUri(context, uri)) {
            // Example: document id "primary:Download/a.zip" splits at the first colon into
            // "primary" and "Download/a.zip", giving the external storage directory plus
            // "/Download/a.zip".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + File.separator + split[1];
            }
            // A document on any volume other than primary yields null.
            return null;
        }
        // Other providers are asked for their DATA column; an empty cursor or a failed query gives
        // null.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the document into the cache directory and returns the copy's path, or null.
     */
    public static String resolvePath(Context context, Uri uri) {
        // getName keeps only the last part of the segment, so "primary:Download/a.zip" becomes
        // "a.zip". A copy with the same name in the cache is overwritten.
        String name = uri.getLastPathSegment() == null ? "patch.zip" : new File(uri.getLastPathSegment()).getName();
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            // The whole document is read into memory before it is written.
            DfaUtils.writeBytes(file, DfaUtils.readBytes(in));
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
