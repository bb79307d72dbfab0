/*
 * Reads app facts from the package manager, and the device's OAID from two id services that are
 * bound on demand. getOaid starts both binds until IdentityState reports an answer. Each
 * connection queries its binder on the shared AsyncTask pool, stores the first non-empty id in the
 * volatile field and unbinds itself. Callers get whatever value is current, so a first call
 * returns "" while the answers are still on their way.
 */
package com.ixnorix.plugin.default_plugin.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import app.deviceid.DeviceIdService;
import app.deviceid.IdentityState;
import app.deviceid.OpenIdService;

public final class AppInfo {
    /**
     * Written on a pool thread and read by any caller, hence volatile; it stays "" until a service
     * returns a non-empty id.
     */
    private static volatile String oaid = "";

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package can't be found.
            return 0;
        }
    }

    /** The manifest's meta-data value as a string, or null when absent. */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // The containsKey check is what makes a missing key give null; without it,
            // String.valueOf would turn the absent value into the text "null". A present integer 5
            // comes back as "5".
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The OAID as the device's id services gave it, or "" until one has answered. Until then each
     * call binds the services again; each answers on a worker thread.
     */
    public static String getOaid(Context context) {
        // Once an id has been stored, later calls make no more binds and just return it.
        if (!IdentityState.isInitialized()) {
            // Both bindings are tied to the application context rather than the caller's context.
            final Context app = context.getApplicationContext();
            bind(app, new Intent("action.com.heytap.openid.OPEN_ID_SERVICE").setPackage("com.heytap.openid"));
            bind(app, new Intent().setClassName("com.samsung.android.deviceidservice",
                    "com.samsung.android.deviceidservice.DeviceIdService"));
        }
        return oaid;
    }

    private static void bind(final Context context, final Intent intent) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder service) {
                final ServiceConnection self = this;
                // A null binder gets no query; its connection is released at once.
                if (service == null) {
                    context.unbindService(self);
                    return;
                }
                // The binder call runs on the AsyncTask pool, off the main thread where
                // onServiceConnected arrives.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    // The connection's own intent picks the interface: the first intent's package
                    // selects getOpenId with this app's package name, and the other connection
                    // uses getDeviceId.
                    String id = "com.heytap.openid".equals(intent.getPackage())
                            ? OpenIdService.OpenIdStub.asInterface(service).getOpenId(context.getPackageName(), "", "OUID")
                            : DeviceIdService.DeviceIdStub.asInterface(service).getDeviceId();
                    // Only the first non-empty answer is kept; a later one from the other service
                    // is dropped, though its connection is still unbound.
                    if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(oaid)) {
                        oaid = id;
                        IdentityState.markInitialized();
                    }
                    context.unbindService(self);
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            // A SecurityException from binding is swallowed, so that service never answers; the
            // other one may still supply the id.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException ignored) {
        }
    }
}
