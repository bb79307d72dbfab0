/*
 * Sets up the application process. In attachBaseContext it installs multidex, calls
 * JLibrary.InitEntry and, before Android M, stops the finalizer watchdog. In onCreate it gives
 * each process its own WebView directory, then sets up the crash-file handler, the crash report
 * SDK keyed by BUGLY_APPID metadata, and SdkInitializer.
 */
package com.ixnorix.banban.android;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.bun.miitmdid.core.JLibrary;
import com.ixnorix.plugin.default_plugin.util.AppInfo;
import com.ixnorix.plugin.default_plugin.util.SdkInitializer;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainApplication extends Application {

  private void disableFinalizerWatchdog() {
    // Below M this calls stop on the watchdog's INSTANCE by reflection, and any failure is only
    // printed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return;
    }
    try {
      Class<?> aClass = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
      Method method = aClass.getSuperclass().getDeclaredMethod("stop");
      method.setAccessible(true);
      Field field = aClass.getDeclaredField("INSTANCE");
      field.setAccessible(true);
      method.invoke(field.get(null));
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // This runs first so that classes from secondary dex files can be loaded before JLibrary is
    // called.
    MultiDex.install(this);
    try {
      JLibrary.InitEntry(base);
    } catch (Exception e) {
      e.printStackTrace();
    }
    disableFinalizerWatchdog();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Give each non-main process its own WebView data directory
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      String processName = Application.getProcessName();
      if (!getPackageName().equals(processName)) {
        try {
          WebView.setDataDirectorySuffix(processName);
        } catch ( Exception e ) {
          e.printStackTrace();
        }
      }
    }
    // The object is created only for its side effect: it installs itself as the default uncaught
    // exception handler, chaining to the previous one.
    new CrashHandler(this);
    String buglyId = AppInfo.getMetaData(this, "BUGLY_APPID");
    CrashReport.initCrashReport(getApplicationContext(), buglyId, false);
    SdkInitializer initializer = new SdkInitializer();
    initializer.start(getApplicationContext());
  }
}
