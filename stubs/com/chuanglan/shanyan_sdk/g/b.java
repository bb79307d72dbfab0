// Stand-in for the carrier one-key sign-in SDK's auth page config (obfuscated names kept as the
// plug-in calls them): it keeps every value it is given, under the names the plug-in's comments
// give them (else under the setter's), and the custom views with their click handlers; the
// stand-in's auth page shows the background, the login button and the custom views.
package com.chuanglan.shanyan_sdk.g;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.chuanglan.shanyan_sdk.f.i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b {
    public final Map<String, Object> values = new HashMap<>();
    public final List<CustomView> customViews = new ArrayList<>();

    public static class CustomView {
        public final View view;
        public final boolean first;
        public final boolean second;
        public final i listener;

        CustomView(View view, boolean first, boolean second, i listener) {
            this.view = view;
            this.first = first;
            this.second = second;
            this.listener = listener;
        }
    }

    public static class b_2 {
        private final b config = new b();

        private b_2 put(String name, Object value) {
            config.values.put(name, value);
            return this;
        }

        public b_2 a(Drawable background) { return put("background", background); }
        public b_2 b(Drawable loginBackground) { return put("loginBackground", loginBackground); }
        public b_2 c(Drawable logo) { return put("logo", logo); }
        public b_2 a(String loginText) { return put("loginText", loginText); }
        public b_2 b(String sloganText) { return put("sloganText", sloganText); }
        public b_2 a(boolean value) { return put("a(boolean)", value); }
        public b_2 b(boolean value) { return put("b(boolean)", value); }
        public b_2 c(boolean lightStatusBar) { return put("lightStatusBar", lightStatusBar); }
        public b_2 d(boolean logoHidden) { return put("logoHidden", logoHidden); }
        public b_2 e(boolean value) { return put("e(boolean)", value); }
        public b_2 f(boolean value) { return put("f(boolean)", value); }
        public b_2 g(boolean value) { return put("g(boolean)", value); }
        public b_2 h(boolean value) { return put("h(boolean)", value); }
        public b_2 a(int loginHeight) { return put("loginHeight", loginHeight); }
        public b_2 b(int loginOffsetY) { return put("loginOffsetY", loginOffsetY); }
        public b_2 c(int loginTextColor) { return put("loginTextColor", loginTextColor); }
        public b_2 d(int value) { return put("d(int)", value); }
        public b_2 e(int loginWidth) { return put("loginWidth", loginWidth); }
        public b_2 f(int logoHeight) { return put("logoHeight", logoHeight); }
        public b_2 g(int logoOffsetY) { return put("logoOffsetY", logoOffsetY); }
        public b_2 h(int logoWidth) { return put("logoWidth", logoWidth); }
        public b_2 i(int numberOffsetY) { return put("numberOffsetY", numberOffsetY); }
        public b_2 j(int numberColor) { return put("numberColor", numberColor); }
        public b_2 k(int value) { return put("k(int)", value); }
        public b_2 l(int value) { return put("l(int)", value); }

        public b_2 a(int privacyColor, int privacyAgreeColor) {
            put("privacyColor", privacyColor);
            return put("privacyAgreeColor", privacyAgreeColor);
        }

        public b_2 a(View view, boolean first, boolean second, i listener) {
            config.customViews.add(new CustomView(view, first, second, listener));
            return this;
        }

        public b a() {
            return config;
        }
    }
}
