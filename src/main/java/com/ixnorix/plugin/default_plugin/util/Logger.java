/*
 * Returns files/log/<name> under the app's private files directory, creating missing folders; the
 * File is returned whatever mkdirs reports.
 */
package com.ixnorix.plugin.default_plugin.util;

import android.content.Context;

import java.io.File;

public final class Logger {
    /** The log sub-folder of that name, created when missing. */
    public static File getDir(Context context, String name) {
        File dir = new File(new File(context.getFilesDir(), "log"), name);
        dir.mkdirs();
        return dir;
    }
}
