/*
 * Connects Dart to the classes imported from com.chuanglan.shanyan_sdk over a MethodChannel named
 * "shanyan", and onMethodCall dispatches each call by its method name. Calls that take a callback
 * answer their Result once, from inside that callback, with a map holding code, message and fields
 * parsed from the message as JSON. openLoginAuth's second callback, the setActionListener listener
 * and taps on the extra login views push events through channel.invokeMethod instead. The channel
 * and the application Context are set on attach and cleared on detach, so the event senders check
 * channel for null first. setAuthThemeConfig fills a b.b_2 builder from an "androidPortrait" map
 * via applyAuthTheme, which reads optional keys, applies defaults and places added views in dp
 * converted by dpToPx.
 */
package com.ixnorix.onekey;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.chuanglan.shanyan_sdk.a;
import com.chuanglan.shanyan_sdk.f.c_2;
import com.chuanglan.shanyan_sdk.f.d_2;
import com.chuanglan.shanyan_sdk.f.e_2;
import com.chuanglan.shanyan_sdk.f.g_2;
import com.chuanglan.shanyan_sdk.f.h;
import com.chuanglan.shanyan_sdk.f.i;
import com.chuanglan.shanyan_sdk.g.b;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** ShanyanPlugin */
public class ShanyanPlugin implements FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * Starts true and is never reassigned in this class; openLoginAuth passes it as its first
   * argument.
   */
  private boolean authEnabled = true;
  /**
   * Application context taken from the binding and set to null on detach; loadDrawable, dpToPx and
   * the view building in applyAuthTheme dereference it, so they must run while the plugin is
   * attached.
   */
  private Context context;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();
    // The channel name must match the one the Dart side opens, or no calls arrive here.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "shanyan");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    context = null;
    // The handler is removed first, then channel is nulled, so callbacks that fire later see null
    // and drop their events instead of sending.
    channel.setMethodCallHandler(null);
    channel = null;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Methods with no callback answer success(null) right after the synchronous call, callback
    // methods pass result on and answer later, and any other name gets notImplemented.
    if(call.method.equals("setDebugMode")) {
      setDebugMode(call);
      result.success(null);
    } else if (call.method.equals("init")) {
      init(call, result);
    } else if(call.method.equals("getPhoneInfo")) {
      getPhoneInfo(result);
    } else if(call.method.equals("setAuthThemeConfig")) {
      setAuthThemeConfig(call, result);
    } else if(call.method.equals("openLoginAuth")) {
      openLoginAuth(call, result);
    } else if(call.method.equals("finishAuthActivity")) {
      a.c().a();
      result.success(null);
    } else if(call.method.equals("getPreIntStatus")) {
      result.success(a.c().b());
    } else if(call.method.equals("getOperatorType")) {
      result.success(a.c().a(context));
    } else if(call.method.equals("startAuthentication")) {
      startAuthentication(call, result);
    } else if(call.method.equals("setLoadingVisibility")) {
      setLoadingVisibility(call);
      result.success(null);
    } else if(call.method.equals("setCheckBoxValue")) {
      setCheckBoxValue(call);
      result.success(null);
    } else if(call.method.equals("setActionListener")) {
      setActionListener(call,result);
    } else {
      result.notImplemented();
    }
  }

  /**
   * Only the h callback answers result; the g_2 callback can fire afterwards and is forwarded as
   * an onReceiveAuthPageEvent event, since a Flutter Result can be answered only once.
   */
  private void openLoginAuth(MethodCall call, Result result) {
    a.c().a(authEnabled, new h() {
      @Override
      public void a(int code, String msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", msg);
        try {
          // If msg is not JSON, the exception is printed and the map still goes out with just code
          // and message.
          JSONObject jsonObject = new JSONObject(msg);
          map.put("innerCode", jsonObject.optInt("innerCode"));
          map.put("innerDesc", jsonObject.optString("innerDesc"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
        result.success(map);
      }
    }, new g_2() {
      @Override
      public void a(int code, String msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", msg);
        try {
          JSONObject jsonObject = new JSONObject(msg);
          // Only code 1000 reads a token; e.g. (1000, {"token":"t"}) sends {code:1000, message,
          // token:"t"}, while any other code sends innerCode and innerDesc.
          if(1000 == code){
            map.put("token", jsonObject.optString("token"));
          } else{
            map.put("innerCode", jsonObject.optInt("innerCode"));
            map.put("innerDesc", jsonObject.optString("innerDesc"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        // The event may arrive after detach, when channel is null; it is then dropped.
        if(channel == null)
          return;
        channel.invokeMethod("onReceiveAuthPageEvent", map);
      }
    });
  }

  /**
   * Registers one listener and answers at once; every later (type, code, msg) event is logged at
   * error level and pushed as onReceiveAuthEvent.
   */
  private void setActionListener(MethodCall call, Result result) {
    a.c().a(new com.chuanglan.shanyan_sdk.f.a(){
      @Override
      public void a(int type, int code, String msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("code", code);
        map.put("message", msg);
        Log.e("|shanyan_flutter|", "map="+map.toString());
        if(channel == null)
          return;
        channel.invokeMethod("onReceiveAuthEvent", map);
      }
    });
    result.success(null);
  }

  /**
   * A missing androidPortrait still builds and passes an unconfigured builder, always with null as
   * the second argument.
   */
  private void setAuthThemeConfig(MethodCall call, Result result) {
    Map<String, Object> androidPortrait = call.argument("androidPortrait");
    b.b_2 builder = new b.b_2();
    if(androidPortrait != null){
      applyAuthTheme(androidPortrait, builder);
    }
    b uiConfig = builder.a();
    a.c().a(uiConfig, null);
    result.success(null);
  }

  private void startAuthentication(MethodCall call, Result result) {
    a.c().a(new c_2() {
      @Override
      public void a(int code, String msg) {
        Map<String, Object> map = new HashMap<>();
        // Code 2000 is reported to Dart as 1000 and is the only code whose token is read; e.g.
        // (2000, {"token":"t"}) answers {code:1000, message, token:"t"}.
        if(2000 == code){
          map.put("code", 1000);
        }else{
          map.put("code", code);
        }
        map.put("message", msg);
        try {
          JSONObject jsonObject = new JSONObject(msg);
          if(2000 == code) {
            map.put("token", jsonObject.optString("token"));
          }else{
            map.put("innerCode", jsonObject.optInt("innerCode"));
            map.put("innerDesc", jsonObject.optString("innerDesc"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        result.success(map);
      }
    });
  }

  /**
   * call.argument returns a boxed Boolean that is unboxed here, so the isChecked argument must be
   * present; setDebugMode and setLoadingVisibility follow the same rule.
   */
  private void setCheckBoxValue(MethodCall call) {
    // flutter 互调安卓层checkbox是否选中
    boolean value = call.argument("isChecked");
    a.c().a(value);
  }

  private void setDebugMode(MethodCall call) {
    boolean value = call.argument("debug");
    a.c().b(value);
  }

  private void setLoadingVisibility(MethodCall call) {
    boolean value = call.argument("visibility");
    a.c().c(value);
  }

  private void getPhoneInfo(Result result) {
    a.c().a(new d_2() {
      @Override
      public void a(int code, String msg) {
        Map<String, Object> map = new HashMap<>();
        // A code of 1022 is reported to Dart as 1000. innerCode and innerDesc are added whenever
        // msg parses as JSON, whatever the code.
        if(1022 == code){
          map.put("code", 1000);
        }else{
          map.put("code", code);
        }
        map.put("message", msg);
        try {
          JSONObject jsonObject = new JSONObject(msg);
          map.put("innerCode", jsonObject.optInt("innerCode"));
          map.put("innerDesc", jsonObject.optString("innerDesc"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
        result.success(map);
      }
    });
  }

  private void init(MethodCall call, Result result) {
    String appId = call.argument("appId");
    // Uses the same mapping as getPhoneInfo, turning 1022 into 1000. appId is passed on as given,
    // even if the argument is absent.
    a.c().a(context, appId, new e_2() {
      @Override
      public void a(int code, String msg) {
        Map<String, Object> map = new HashMap<>();
        if(1022 == code){
          map.put("code", 1000);
        }else{
          map.put("code", code);
        }
        map.put("message", msg);
        try {
          JSONObject jsonObject = new JSONObject(msg);
          map.put("innerCode", jsonObject.optInt("innerCode"));
          map.put("innerDesc", jsonObject.optString("innerDesc"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
        result.success(map);
      }
    });
  }

  /**
   * Every key is optional. getMapValue casts without checking, so a value of another type fails at
   * its assignment here; e.g. loginBtnWidth must arrive as an int, not a double.
   */
  private void applyAuthTheme(Map<String, Object> androidPortrait, b.b_2 builder) {
    Boolean lightStatusBar = this.<Boolean>getMapValue(androidPortrait, "lightStatusBar");
    Number logoWidth = this.<Number>getMapValue(androidPortrait,"logoWidth");
    Number logoHeight = this.<Number>getMapValue(androidPortrait,"logoHeight");
    Number logoOffsetY = this.<Number>getMapValue(androidPortrait,"logoOffsetY");
    String loginBtnText = this.<String>getMapValue(androidPortrait,"loginBtnText");
    Number loginBtnTextColor = this.<Number>getMapValue(androidPortrait,"loginBtnTextColor");
    Integer loginBtnWidth = this.<Integer>getMapValue(androidPortrait,"loginBtnWidth");
    Integer loginBtnHeight = this.<Integer>getMapValue(androidPortrait,"loginBtnHeight");
    Number numberColor = this.<Number>getMapValue(androidPortrait,"numberColor");
    Integer numberOffsetY = this.<Integer>getMapValue(androidPortrait,"numberOffsetY");
    String changeBtnText = this.<String>getMapValue(androidPortrait,"changeBtnText");
    Number changeBtnTextColor = this.<Number>getMapValue(androidPortrait,"changeBtnTextColor");
    Boolean showChangeBtn = this.<Boolean>getMapValue(androidPortrait,"showChangeBtn");
    Boolean showWxLogin = this.<Boolean>getMapValue(androidPortrait,"showWXLogin");
    Boolean showQqLogin = this.<Boolean>getMapValue(androidPortrait,"showQQLogin");
    Boolean showXiaomiLogin = this.<Boolean>getMapValue(androidPortrait,"showXiaomiLogin");
    // isPhoneBind drives most branches below. When true, the background and logo are skipped,
    // sloganText goes to builder.b, and builder.e and builder.a get false.
    boolean isPhoneBind = Boolean.TRUE.equals(this.<Boolean>getMapValue(androidPortrait,"isPhoneBind"));
    String sloganText = this.<String>getMapValue(androidPortrait,"sloganText");
    Number privacyColor = this.<Number>getMapValue(androidPortrait,"privacyColor");
    Number privacyAgreeColor = this.<Number>getMapValue(androidPortrait,"privacyAgreeColor");
    // loadDrawable returns null when no drawable named onekey_bg exists, so the background is
    // optional.
    Drawable background = loadDrawable("onekey_bg");

    // A missing isPhoneBind counts as false.
    if(!isPhoneBind) {
      if (background != null) {
        builder.a(background);
      }
    }
    //状态栏
    if (lightStatusBar != null) {
      builder.c(lightStatusBar);
    }
    if (isPhoneBind) {
      //登录页面隐藏
      builder.b(sloganText);
      builder.e(false);
      builder.a(false);
    }else {
      builder.b("");
      builder.e(true);
      builder.a(true);
    }

    //logo
    Drawable logo = loadDrawable("logo");
    // Logo width, height and offset default to 160, 160 and 70. The else branch runs when phone
    // binding is on or when the logo resource is missing.
    if(!isPhoneBind && logo != null) {
      builder.c(logo);
      builder.h(logoWidth != null ? logoWidth.intValue() : 160);
      builder.f(logoHeight != null ? logoHeight.intValue() : 160);
      builder.g(logoOffsetY != null ? logoOffsetY.intValue() : 70);
    }else{
      // 隐藏
      builder.d(true);
    }

    //号码栏
    builder.h(true);
    builder.g(true);
    if(numberColor != null) {
      builder.j(numberColor.intValue());
    }

    // The default 325 is set first and replaced when numberOffsetY is given.
    builder.i(325);
    if(numberOffsetY != null) {
      builder.i(numberOffsetY);
    }

    builder.k(26);

    //登录按钮
    if(loginBtnText != null)
      builder.a(loginBtnText);
    if(loginBtnTextColor != null)
      builder.c(loginBtnTextColor.intValue());
    if(loginBtnWidth != null)
      builder.e(loginBtnWidth.intValue());
    if(loginBtnHeight != null)
      builder.a(loginBtnHeight.intValue());

    // 文字布局四边
    builder.d(16);
    /**
     * 背景图
     */
    Drawable loginBtn = loadDrawable("login_btn");
    if(loginBtn != null)
      builder.b(loginBtn);
    // Keeps this value 75 below the number offset: numberOffsetY 300 gives 375, and an absent
    // value gives 400, which is 325+75.
    builder.b(numberOffsetY != null ? numberOffsetY + 75 : 400);
    //隐私状态栏
    builder.l(8);
    builder.f(true);
    builder.b(true);

    /**
     * 协议颜色
     */
    if(privacyColor != null && privacyAgreeColor != null)
      builder.a(privacyColor.intValue() , privacyAgreeColor.intValue());

    //切换号码按钮 默认关闭
    if(showChangeBtn != null && showChangeBtn) {
      TextView otherPhoneNumTv = new TextView(context.getApplicationContext());
      otherPhoneNumTv.setText(changeBtnText != null ? changeBtnText : "其他号码登录>");
      // The fallback color 0x50202020 is ARGB, with alpha 0x50 over a dark gray.
      otherPhoneNumTv.setTextColor(changeBtnTextColor != null ? changeBtnTextColor.intValue() : 0x50202020);  // #50202020
      otherPhoneNumTv.setTextSize(14);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      // Places the view 135 dp below the number offset: 300 gives dpToPx(435), and absent gives
      // dpToPx(465), which is 325+135.
      layoutParams.topMargin = dpToPx(numberOffsetY != null ? numberOffsetY + 135 : 465);
      otherPhoneNumTv.setLayoutParams(layoutParams);
      // A tap is reported as onReceiveAuthPageEvent with code 700001 rather than through a Result.
      // If sending throws, a toast is shown.
      builder.a(otherPhoneNumTv, true, false, new i() {
        @Override
        public void a(Context context, View view) {
          try {
            Map<String, Object> map = new HashMap<>();
            map.put("code", 700001);
            map.put("message", "do_switch_number");
            map.put("innerCode", 0);
            map.put("innerDesc", "");

            if(channel == null) return;
            channel.invokeMethod("onReceiveAuthPageEvent", map);
          } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "登录失败，请尝试其他登录方式", Toast.LENGTH_SHORT).show();
          }
        }
      });
    }

    // The icons share a bottom row 60 dp up. Xiaomi is centered when alone, 90 dp from the left
    // with one of QQ or WeChat, and 68 dp from the left with both.
    if(showXiaomiLogin != null && showXiaomiLogin) {
      ImageView xiaomiLoginImg = new ImageView(context.getApplicationContext());
      xiaomiLoginImg.setImageResource(R.drawable.xiaomi_login);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      int partnerCount = 0;
      partnerCount += Boolean.TRUE.equals(showQqLogin) ? 1 : 0;
      partnerCount += Boolean.TRUE.equals(showWxLogin) ? 1 : 0;
      if(partnerCount == 0) {
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = dpToPx(60);
      } else if(partnerCount == 1) {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMargins(dpToPx(90), 0, 0, dpToPx(60));
      } else {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMargins(dpToPx(68), 0, 0, dpToPx(60));
      }
      xiaomiLoginImg.setLayoutParams(layoutParams);
      builder.a(xiaomiLoginImg, true, false, new i() {
        @Override
        public void a(Context context, View view) {
          try {
            Map<String, Object> map = new HashMap<>();
            // Each icon sends its own code and message: 444 for Xiaomi, 222 for QQ and 111 for
            // WeChat. Dart tells the taps apart by these values.
            map.put("code", 444);
            map.put("message", "do_xiaomi_login");
            map.put("innerCode", 0);
            map.put("innerDesc", "");

            if(channel == null) return;
            channel.invokeMethod("onReceiveAuthPageEvent", map);
          } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "登录失败，请尝试其他登录方式", Toast.LENGTH_SHORT).show();
          }
        }
      });
    }

    if(showQqLogin != null && showQqLogin) {
      ImageView qqLoginImg = new ImageView(context.getApplicationContext());
      qqLoginImg.setImageResource(R.drawable.qq_login);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      // QQ goes left when paired only with WeChat, right when paired only with Xiaomi, and
      // centered when alone or with both. This leaves it in the middle of a three-icon row.
      if(!Boolean.TRUE.equals(showXiaomiLogin) && Boolean.TRUE.equals(showWxLogin)) {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMargins(dpToPx(90), 0, 0, dpToPx(60));
      } else if (Boolean.TRUE.equals(showXiaomiLogin) && !Boolean.TRUE.equals(showWxLogin)) {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0,0,dpToPx(90),dpToPx(60));
      } else {
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = dpToPx(60);
      }
      qqLoginImg.setLayoutParams(layoutParams);
      builder.a(qqLoginImg, true, false, new i() {
        @Override
        public void a(Context context, View view) {
          try {
            Map<String, Object> map = new HashMap<>();
            map.put("code", 222);
            map.put("message", "do_qq_login");
            map.put("innerCode", 0);
            map.put("innerDesc", "");

            if(channel == null) return;
            channel.invokeMethod("onReceiveAuthPageEvent", map);
          } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "登录失败，请尝试其他登录方式", Toast.LENGTH_SHORT).show();
          }
        }
      });
    }

    if(showWxLogin != null && showWxLogin) {
      ImageView wechatLoginImg = new ImageView(context.getApplicationContext());
      wechatLoginImg.setImageResource(R.drawable.wechat_login);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      // Mirrors the Xiaomi rule on the right edge; e.g. WeChat with QQ gives partnerCount 1 and a
      // 90 dp right margin.
      int partnerCount = 0;
      partnerCount += Boolean.TRUE.equals(showQqLogin) ? 1 : 0;
      partnerCount += Boolean.TRUE.equals(showXiaomiLogin) ? 1 : 0;
      if(partnerCount == 0) {
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = dpToPx(60);
      } else if(partnerCount == 1) {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0,0,dpToPx(90),dpToPx(60));
      } else {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, 0, dpToPx(68), dpToPx(60));
      }
      wechatLoginImg.setLayoutParams(layoutParams);
      builder.a(wechatLoginImg, true, false, new i() {
        @Override
        public void a(Context context, View view) {
          try {
            Map<String, Object> map = new HashMap<>();
            map.put("code", 111);
            map.put("message", "do_wechat_login");
            map.put("innerCode", 0);
            map.put("innerDesc", "");

            if(channel == null) return;
            channel.invokeMethod("onReceiveAuthPageEvent", map);
          } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "登录失败，请尝试其他登录方式", Toast.LENGTH_SHORT).show();
          }
        }
      });
    }
  }

  private <T> T getMapValue(Map<String, Object> map, String key) {
    // Returns null both for an absent key and for a key mapped to null. The cast is unchecked, so
    // a wrong type surfaces only where the caller assigns the result.
    return (map != null && map.containsKey(key)) ? (T)map.get(key) : null;
  }

  /**
   * Looks the name up first as a field of this package's R.drawable, then falls back to
   * Resources.getIdentifier in the app's package. Any failure leaves id at 0, and the method
   * returns null.
   */
  private Drawable loadDrawable(String name){
    if(name == null)
      return null;
    Drawable drawable = null;
    int id = 0;
    try{
      Field field = R.drawable.class.getField(name);
      // For a static field, the object passed to getInt is ignored.
      id = field.getInt(field.getName());
    } catch (Exception ex) {
      try {
        id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
      } catch (Exception e) {
        id = 0;
      }
    }

    // getIdentifier returns 0 when nothing matches, so only a positive id is loaded.
    if(id > 0){
      drawable = context.getResources().getDrawable(id);
    }

    return drawable;
  }

  /**
   * Rounds to the nearest pixel by adding 0.5 before truncating: 68 dp at density 2.625 is 178.5,
   * plus 0.5 gives 179.
   */
  int dpToPx(float dp) {
    float density = context.getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }
}
