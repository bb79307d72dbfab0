// Stand-in for the carrier one-key sign-in SDK's entry point (obfuscated names kept as the
// plug-in calls them). No carrier gateway can be reached here: it answers from what it is given
// and from the device's SIM (a carrier's operator code), and issues an opaque token only when the
// SIM names a carrier. The auth page is a window over the app, built from the config it keeps:
// background, login button, privacy check box, loading bar and the custom views.
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chuanglan.shanyan_sdk.f.c_2;
import com.chuanglan.shanyan_sdk.f.d_2;
import com.chuanglan.shanyan_sdk.f.e_2;
import com.chuanglan.shanyan_sdk.f.g_2;
import com.chuanglan.shanyan_sdk.f.h;
import com.chuanglan.shanyan_sdk.g.b;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

public class a {
    public static final int SUCCESS = 1000;
    public static final int READY = 1022;
    public static final int LOCAL_NUMBER_OK = 2000;
    public static final int FAILED = 1023;
    /** Action types for the action listener: the login button, the privacy check box. */
    public static final int ACTION_LOGIN = 1;
    public static final int ACTION_CHECK_BOX = 2;
    private static final String TAG = "OneKeyLogin";
    private static final a INSTANCE = new a();

    private Context context;
    private boolean ready;
    private boolean debug;
    private boolean checked;
    private boolean loading;
    private b portrait;
    private com.chuanglan.shanyan_sdk.f.a actionListener;
    private View page;
    private CheckBox checkBox;
    private ProgressBar loadingBar;

    private interface Answer {
        void a(int code, String result);
    }

    public static a c() {
        return INSTANCE;
    }

    /** Init: ready once an app id is given. */
    public void a(Context context, String appId, e_2 listener) {
        this.context = context.getApplicationContext();
        ready = appId != null && !appId.isEmpty();
        if (ready) {
            answer(listener::a, READY, inner(0, "ready for app " + appId));
        } else {
            answer(listener::a, FAILED, inner(1, "empty appId"));
        }
    }

    public boolean b() {
        return ready;
    }

    /** The carrier that the SIM's operator code (MCC 460 and MNC) names, else UNKNOWN. */
    public String a(Context context) {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        String operator = telephony.getSimState() == TelephonyManager.SIM_STATE_READY
                ? telephony.getSimOperator() : null;
        if (operator == null || operator.length() < 5 || !operator.startsWith("460")) {
            return "UNKNOWN";
        }
        switch (operator.substring(3)) {
            case "00": case "02": case "04": case "07": case "08":
                return "CMCC";
            case "01": case "06": case "09":
                return "CUCC";
            case "03": case "05": case "11":
                return "CTCC";
            default:
                return "UNKNOWN";
        }
    }

    /** Pre-fetches the number: needs init and a carrier. */
    public void a(d_2 listener) {
        Map<String, Object> failure = unavailable();
        answer(listener::a, failure != null ? FAILED : READY,
                failure != null ? failure : inner(0, "carrier " + a(context)));
    }

    /** Checks the local number: needs init and a carrier, then issues a token. */
    public void a(c_2 listener) {
        Map<String, Object> failure = unavailable();
        answer(listener::a, failure != null ? FAILED : LOCAL_NUMBER_OK,
                failure != null ? failure : Collections.singletonMap("token", UUID.randomUUID().toString()));
    }

    /** The auth page config; the plug-in gives no landscape one. */
    public void a(b portrait, b landscape) {
        this.portrait = portrait;
    }

    public void a(com.chuanglan.shanyan_sdk.f.a listener) {
        actionListener = listener;
    }

    public void a(boolean checked) {
        this.checked = checked;
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    public void b(boolean debug) {
        this.debug = debug;
    }

    public void c(boolean loading) {
        this.loading = loading;
        if (loadingBar != null) {
            loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /** Opens the auth page over the app; its login button answers {@code login}. */
    public void a(boolean enabled, h open, g_2 login) {
        if (!ready) {
            answer(open::a, FAILED, inner(2, "not initialized"));
            return;
        }
        a();
        b config = portrait;
        Map<String, Object> values = config != null ? config.values : Collections.emptyMap();
        RelativeLayout root = new RelativeLayout(context);
        root.setBackground((Drawable) values.get("background"));

        TextView button = new TextView(context);
        button.setId(View.generateViewId());
        button.setText(values.containsKey("loginText") ? (String) values.get("loginText") : "One-key login");
        button.setTextColor((Integer) values.getOrDefault("loginTextColor", Color.WHITE));
        button.setBackground((Drawable) values.get("loginBackground"));
        button.setEnabled(enabled);
        button.setOnClickListener(v -> login(login));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(button, params);

        checkBox = new CheckBox(context);
        checkBox.setText("I agree to the terms");
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener((v, isChecked) -> {
            checked = isChecked;
            action(ACTION_CHECK_BOX, isChecked ? 1 : 0, "check box");
        });
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, button.getId());
        root.addView(checkBox, params);

        loadingBar = new ProgressBar(context);
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        root.addView(loadingBar);

        if (config != null) {
            for (b.CustomView custom : config.customViews) {
                if (custom.view.getParent() != null) {
                    ((ViewGroup) custom.view.getParent()).removeView(custom.view);
                }
                custom.view.setOnClickListener(v -> custom.listener.a(context, v));
                root.addView(custom.view);
            }
        }
        context.getSystemService(WindowManager.class).addView(root,
                new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        page = root;
        answer(open::a, SUCCESS, inner(0, "auth page shown"));
    }

    /** Closes the auth page. */
    public void a() {
        if (page != null) {
            context.getSystemService(WindowManager.class).removeView(page);
            page = null;
            checkBox = null;
            loadingBar = null;
        }
    }

    private void login(g_2 login) {
        action(ACTION_LOGIN, checked ? 1 : 0, "login button");
        Map<String, Object> failure = checked ? unavailable() : inner(4, "terms not agreed");
        answer(login::a, failure != null ? FAILED : SUCCESS,
                failure != null ? failure : Collections.singletonMap("token", UUID.randomUUID().toString()));
    }

    private void action(int type, int code, String message) {
        if (actionListener != null) {
            actionListener.a(type, code, message);
        }
    }

    /** Null when a token can be had: after init, with a carrier; else why not. */
    private Map<String, Object> unavailable() {
        if (!ready) {
            return inner(2, "not initialized");
        }
        return "UNKNOWN".equals(a(context)) ? inner(3, "no carrier on this device") : null;
    }

    private static Map<String, Object> inner(int innerCode, String innerDesc) {
        return Map.of("innerCode", innerCode, "innerDesc", innerDesc);
    }

    private void answer(Answer to, int code, Map<String, Object> values) {
        String result = new JSONObject(new TreeMap<>(values)).toString();
        if (debug) {
            Log.d(TAG, code + " " + result);
        }
        to.a(code, result);
    }
}
