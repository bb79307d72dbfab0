/*
 * Hosts the Flutter UI, rewrites launch intents so push data ends up in the intent's data URI, and
 * serves an "oaid" method channel. handleIntent runs from both onCreate and onNewIntent. For a
 * "rong" URI it appends appData taken from the JSON "options" extra; otherwise it builds a rong
 * conversation-list URI from an "appData" extra. The channel handler parks the Dart result in
 * pendingResult and requests READ_PHONE_STATE, and onRequestPermissionsResult answers that result.
 */
package com.ixnorix.banban.android;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ixnorix.plugin.default_plugin.util.AppInfo;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MainActivity extends FlutterActivity {

  private static final String TAG = MainActivity.class.getSimpleName();
  /**
   * Holds the referrer read at creation, or an empty string if it could not be read.
   */
  public String mStartFrom = "";
  /**
   * Only one call is held at a time, so a newer channel call overwrites an older one.
   */
  private MethodChannel.Result pendingResult;

  private void handleIntent(Intent intent) {
    Log.i("MainActivity", " handleIntent, data: " + intent.getData());
    if (intent.getData() != null && intent.getData().getScheme().equals("rong")) {
      String options = intent.getStringExtra("options");
      Log.i("MainActivity", " handleIntent, options: " + options);
      if (options != null && !options.isEmpty()) {
        try {
          JSONObject jsonObject = new JSONObject(options);
          if (jsonObject.has("appData")) {
            String appData = jsonObject.getString("appData");
            Log.i("MainActivity", " handleIntent, appData: " + appData);
            Uri uri =
                    Uri.parse(
                            intent.getData().toString() + "&" + appData);
            intent.setData(uri);
            // setIntent makes later getIntent() calls return the rewritten intent.
            setIntent(intent);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (intent.getExtras() != null) {
      String appData = intent.getExtras().getString("appData", "");
      if (appData != null && !appData.isEmpty()) {
        Log.i("MainActivity", " handleIntent, appData: " + appData);
        try {
          String packageName = getPackageName();
          intent.setAction(Intent.ACTION_VIEW);
          Uri uri = Uri.parse("rong://" + packageName + "/conversationlist?isFromPush=true&" + appData);
          intent.setData(uri);
          setIntent(intent);
        } catch (Exception e) {
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mStartFrom = readReferrer();
    getWindow().getDecorView().setBackground(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    Intent intent = getIntent();
    Log.i("MainActivity", " onCreate");
    handleIntent(intent);
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // The OAID is answered in onRequestPermissionsResult once the permission request returns.
    new MethodChannel(flutterEngine.getDartExecutor(), "oaid").setMethodCallHandler((call, result) -> {
      pendingResult = result;
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 99998);
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // The intent is rewritten before super.onNewIntent receives it.
    handleIntent(intent);
    super.onNewIntent(intent);
    Log.i("MainActivity", " onNewIntent");
  }



  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Code 99998 matches the request made in configureFlutterEngine. The OAID is read and returned
    // whatever grantResults holds.
    if (requestCode == 99998 && pendingResult != null) {
      String oaid = AppInfo.getOaid(getApplicationContext());
      pendingResult.success(oaid);
      // Cleared so that a later result with the same code cannot answer a call that is already
      // complete.
      pendingResult = null;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }



  @Override
  protected void onResume() {
    super.onResume();
  }



  private String readReferrer() {
    try {
      // Reads Activity's private mReferrer field by reflection. Any failure, including a missing
      // field, is logged and gives an empty string.
      Field field = Class.forName("android.app.Activity").getDeclaredField("mReferrer");
      field.setAccessible(true);
      return (String) field.get(this);
    } catch (Throwable e) {
      Log.e(TAG, e.toString());
    }
    return "";
  }
}
