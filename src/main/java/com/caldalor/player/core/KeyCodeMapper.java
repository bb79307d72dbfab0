/*
 * Translates Android key codes into the integer values of a fixed table, built lazily on the first
 * lookup. initKeyCodes fills keyNameToCode with KeyEvent constant names and their table values. It
 * then looks each name up by reflection on KeyEvent to get the Android code, and stores code→value
 * in keyCodeToScanCode. mapKeyCode starts that build while the sparse array is still empty, and
 * afterwards only reads from it. Both maps are static, so every caller shares one table for the
 * life of the process.
 */
package com.caldalor.player.core;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and static methods; being final and package-private, it is reached
 * through mapKeyCode from within com.caldalor.player.core.
 */
final class KeyCodeMapper {
    /**
     * Keyed by exact KeyEvent field names so that reflection can resolve them. It is
     * package-visible and mutable, but names added after the first mapKeyCode call are never seen,
     * because the reflection pass runs only while keyCodeToScanCode is empty.
     */
    static final Map<String, Integer> keyNameToCode = new HashMap<>();
    /**
     * Android key code → table value. Whether it is empty is the only sign that initialisation has
     * not run yet, and codes with no entry fall back to the -1 default in mapKeyCode.
     */
    private static final SparseIntArray keyCodeToScanCode = new SparseIntArray();

    /**
     * Runs in two phases: the puts below, then a loop that turns each name into KeyEvent's int
     * constant of that name. keyNameToCode is a HashMap, so the loop visits names in no fixed
     * order; if two names ever gave the same Android code, the one visited last would win. Running
     * it again repeats the same puts and gives the same result.
     */
    private static void initKeyCodes() {
        Log.d("KeyCode", "init");
        // Values rise by one down the table, except that no name is given 84 or 195–199, so
        // mapKeyCode never returns those numbers.
        keyNameToCode.put("KEYCODE_ESCAPE", 1);
        keyNameToCode.put("KEYCODE_1", 2);
        keyNameToCode.put("KEYCODE_2", 3);
        keyNameToCode.put("KEYCODE_3", 4);
        keyNameToCode.put("KEYCODE_4", 5);
        keyNameToCode.put("KEYCODE_5", 6);
        keyNameToCode.put("KEYCODE_6", 7);
        keyNameToCode.put("KEYCODE_7", 8);
        keyNameToCode.put("KEYCODE_8", 9);
        keyNameToCode.put("KEYCODE_9", 10);
        keyNameToCode.put("KEYCODE_0", 11);
        keyNameToCode.put("KEYCODE_MINUS", 12);
        keyNameToCode.put("KEYCODE_EQUALS", 13);
        keyNameToCode.put("KEYCODE_DEL", 14);
        keyNameToCode.put("KEYCODE_TAB", 15);
        keyNameToCode.put("KEYCODE_Q", 16);
        keyNameToCode.put("KEYCODE_W", 17);
        keyNameToCode.put("KEYCODE_E", 18);
        keyNameToCode.put("KEYCODE_R", 19);
        keyNameToCode.put("KEYCODE_T", 20);
        keyNameToCode.put("KEYCODE_Y", 21);
        keyNameToCode.put("KEYCODE_U", 22);
        keyNameToCode.put("KEYCODE_I", 23);
        keyNameToCode.put("KEYCODE_O", 24);
        keyNameToCode.put("KEYCODE_P", 25);
        keyNameToCode.put("KEYCODE_LEFT_BRACKET", 26);
        keyNameToCode.put("KEYCODE_RIGHT_BRACKET", 27);
        keyNameToCode.put("KEYCODE_ENTER", 28);
        // Left and right modifiers get separate values (Ctrl 29/97, Shift 42/54, Alt 56/100, Meta
        // 125/126), so a caller can tell the two sides apart.
        keyNameToCode.put("KEYCODE_CTRL_LEFT", 29);
        keyNameToCode.put("KEYCODE_A", 30);
        keyNameToCode.put("KEYCODE_S", 31);
        keyNameToCode.put("KEYCODE_D", 32);
        keyNameToCode.put("KEYCODE_F", 33);
        keyNameToCode.put("KEYCODE_G", 34);
        keyNameToCode.put("KEYCODE_H", 35);
        keyNameToCode.put("KEYCODE_J", 36);
        keyNameToCode.put("KEYCODE_K", 37);
        keyNameToCode.put("KEYCODE_L", 38);
        keyNameToCode.put("KEYCODE_SEMICOLON", 39);     //;
        keyNameToCode.put("KEYCODE_APOSTROPHE", 40);    // '"
        keyNameToCode.put("KEYCODE_GRAVE", 41);         //`~
        keyNameToCode.put("KEYCODE_SHIFT_LEFT", 42);
        keyNameToCode.put("KEYCODE_BACKSLASH", 43);     // \|
        keyNameToCode.put("KEYCODE_Z", 44);
        keyNameToCode.put("KEYCODE_X", 45);
        keyNameToCode.put("KEYCODE_C", 46);
        keyNameToCode.put("KEYCODE_V", 47);
        keyNameToCode.put("KEYCODE_B", 48);
        keyNameToCode.put("KEYCODE_N", 49);
        keyNameToCode.put("KEYCODE_M", 50);
        keyNameToCode.put("KEYCODE_COMMA", 51);
        keyNameToCode.put("KEYCODE_PERIOD", 52);         // .>
        keyNameToCode.put("KEYCODE_SLASH", 53);          // /?
        keyNameToCode.put("KEYCODE_SHIFT_RIGHT", 54);
        keyNameToCode.put("KEYCODE_NUMPAD_MULTIPLY", 55);
        keyNameToCode.put("KEYCODE_ALT_LEFT", 56);
        keyNameToCode.put("KEYCODE_SPACE", 57);
        keyNameToCode.put("KEYCODE_CAPS_LOCK", 58);
        keyNameToCode.put("KEYCODE_F1", 59);
        keyNameToCode.put("KEYCODE_F2", 60);
        keyNameToCode.put("KEYCODE_F3", 61);
        keyNameToCode.put("KEYCODE_F4", 62);
        keyNameToCode.put("KEYCODE_F5", 63);
        keyNameToCode.put("KEYCODE_F6", 64);
        keyNameToCode.put("KEYCODE_F7", 65);
        keyNameToCode.put("KEYCODE_F8", 66);
        keyNameToCode.put("KEYCODE_F9", 67);
        keyNameToCode.put("KEYCODE_F10", 68);
        keyNameToCode.put("KEYCODE_NUM_LOCK", 69);
        keyNameToCode.put("KEYCODE_SCROLL_LOCK", 70);
        // Keypad keys use Android's NUMPAD_ names, so they stay distinct from the top-row digits,
        // which take 2–11.
        keyNameToCode.put("KEYCODE_NUMPAD_7", 71);
        keyNameToCode.put("KEYCODE_NUMPAD_8", 72);
        keyNameToCode.put("KEYCODE_NUMPAD_9", 73);
        keyNameToCode.put("KEYCODE_NUMPAD_SUBTRACT", 74);
        keyNameToCode.put("KEYCODE_NUMPAD_4", 75);
        keyNameToCode.put("KEYCODE_NUMPAD_5", 76);
        keyNameToCode.put("KEYCODE_NUMPAD_6", 77);
        keyNameToCode.put("KEYCODE_NUMPAD_ADD", 78);
        keyNameToCode.put("KEYCODE_NUMPAD_1", 79);
        keyNameToCode.put("KEYCODE_NUMPAD_2", 80);
        keyNameToCode.put("KEYCODE_NUMPAD_3", 81);
        keyNameToCode.put("KEYCODE_NUMPAD_0", 82);
        keyNameToCode.put("KEYCODE_NUMPAD_DOT", 83);

        keyNameToCode.put("KEYCODE_ZENKAKUHANKAKU", 85);
        keyNameToCode.put("KEYCODE_102ND", 86);          // <>
        keyNameToCode.put("KEYCODE_F11", 87);
        keyNameToCode.put("KEYCODE_F12", 88);
        keyNameToCode.put("KEYCODE_RO", 89);           // \_
        keyNameToCode.put("KEYCODE_KATAKANA", 90);
        keyNameToCode.put("KEYCODE_HIRAGANA", 91);
        keyNameToCode.put("KEYCODE_HENKAN", 92);
        keyNameToCode.put("KEYCODE_KATAKANAHIRAGANA", 93);
        keyNameToCode.put("KEYCODE_MUHENKAN", 94);
        keyNameToCode.put("KEYCODE_KPJPCOMMA", 95);           // ,
        keyNameToCode.put("KEYCODE_NUMPAD_ENTER", 96);
        keyNameToCode.put("KEYCODE_CTRL_RIGHT", 97);
        keyNameToCode.put("KEYCODE_NUMPAD_DIVIDE", 98);              // /
        keyNameToCode.put("KEYCODE_SYSRQ", 99);
        keyNameToCode.put("KEYCODE_ALT_RIGHT", 100);            // AltGr
        keyNameToCode.put("KEYCODE_LINEFEED", 101);
        keyNameToCode.put("KEYCODE_MOVE_HOME", 102);
        // The arrow keys go by Android's DPAD names, so a D-pad press and an arrow-key press yield
        // the same value.
        keyNameToCode.put("KEYCODE_DPAD_UP", 103);
        keyNameToCode.put("KEYCODE_PAGE_UP", 104);
        keyNameToCode.put("KEYCODE_DPAD_LEFT", 105);
        keyNameToCode.put("KEYCODE_DPAD_RIGHT", 106);
        keyNameToCode.put("KEYCODE_MOVE_END", 107);
        keyNameToCode.put("KEYCODE_DPAD_DOWN", 108);
        keyNameToCode.put("KEYCODE_PAGE_DOWN", 109);
        keyNameToCode.put("KEYCODE_INSERT", 110);
        // Android keeps backspace (KEYCODE_DEL) apart from forward delete, so the two get separate
        // values, 14 and 111.
        keyNameToCode.put("KEYCODE_FORWARD_DEL", 111);
        keyNameToCode.put("KEYCODE_MACRO", 112);
        keyNameToCode.put("KEYCODE_MUTE", 113);
        keyNameToCode.put("KEYCODE_VOLUME_DOWN", 114);
        keyNameToCode.put("KEYCODE_VOLUME_UP", 115);
        keyNameToCode.put("KEYCODE_POWER", 116);
        keyNameToCode.put("KEYCODE_NUMPAD_EQUALS", 117);
        keyNameToCode.put("KEYCODE_KPPLUSMINUS", 118);
        keyNameToCode.put("KEYCODE_BREAK", 119);
        keyNameToCode.put("KEYCODE_SCALE", 120);               // AL Compiz Scale (Expose)

        keyNameToCode.put("KEYCODE_NUMPAD_COMMA", 121);
        keyNameToCode.put("KEYCODE_HANGEUL", 122);
        keyNameToCode.put("KEYCODE_HANJA", 123);
        keyNameToCode.put("KEYCODE_YEN", 124);
        keyNameToCode.put("KEYCODE_META_LEFT", 125);
        keyNameToCode.put("KEYCODE_META_RIGHT", 126);
        keyNameToCode.put("KEYCODE_COMPOSE", 127);

        keyNameToCode.put("KEYCODE_STOP", 128);        // AC Stop
        keyNameToCode.put("KEYCODE_AGAIN", 129);
        keyNameToCode.put("KEYCODE_PROPS", 130);       // AC Properties
        keyNameToCode.put("KEYCODE_UNDO", 131);        // AC Undo
        keyNameToCode.put("KEYCODE_FRONT", 132);
        keyNameToCode.put("KEYCODE_COPY", 133);        // AC Copy
        keyNameToCode.put("KEYCODE_OPEN", 134);        // AC Open
        keyNameToCode.put("KEYCODE_PASTE", 135);       // AC Paste
        keyNameToCode.put("KEYCODE_FIND", 136);        // AC Search
        keyNameToCode.put("KEYCODE_CUT", 137);         // AC Cut
        keyNameToCode.put("KEYCODE_HELP", 138);        // AL Integrated Help Center
        keyNameToCode.put("KEYCODE_MENU", 139);        // Menu (show menu)
        keyNameToCode.put("KEYCODE_CALC", 140);        // AL Calculator
        keyNameToCode.put("KEYCODE_SETUP", 141);
        keyNameToCode.put("KEYCODE_SLEEP", 142);       // SC System Sleep
        keyNameToCode.put("KEYCODE_WAKEUP", 143);      // System Wake Up
        keyNameToCode.put("KEYCODE_FILE", 144);        // AL Local Machine Browser
        keyNameToCode.put("KEYCODE_SENDFILE", 145);
        keyNameToCode.put("KEYCODE_DELETEFILE", 146);
        keyNameToCode.put("KEYCODE_XFER", 147);
        keyNameToCode.put("KEYCODE_PROG1", 148);
        keyNameToCode.put("KEYCODE_PROG2", 149);
        keyNameToCode.put("KEYCODE_WWW", 150);         // AL Internet Browser
        keyNameToCode.put("KEYCODE_MSDOS", 151);
        keyNameToCode.put("KEYCODE_COFFEE", 152);      // AL Terminal Lock/Screensaver
        keyNameToCode.put("KEYCODE_DIRECTION", 153);
        keyNameToCode.put("KEYCODE_CYCLEWINDOWS", 154);
        keyNameToCode.put("KEYCODE_MAIL", 155);
        keyNameToCode.put("KEYCODE_BOOKMARKS", 156);   // AC Bookmarks
        keyNameToCode.put("KEYCODE_COMPUTER", 157);
        // The Android Back key resolves through this name, so pressing it yields 158 rather than
        // -1.
        keyNameToCode.put("KEYCODE_BACK", 158);        // AC Back
        keyNameToCode.put("KEYCODE_FORWARD", 159);     // AC Forward
        keyNameToCode.put("KEYCODE_CLOSECD", 160);
        keyNameToCode.put("KEYCODE_EJECTCD", 161);
        keyNameToCode.put("KEYCODE_EJECTCLOSECD", 162);
        keyNameToCode.put("KEYCODE_NEXTSONG", 163);
        keyNameToCode.put("KEYCODE_PLAYPAUSE", 164);
        keyNameToCode.put("KEYCODE_PREVIOUSSONG", 165);
        keyNameToCode.put("KEYCODE_STOPCD", 166);
        keyNameToCode.put("KEYCODE_RECORD", 167);
        keyNameToCode.put("KEYCODE_REWIND", 168);
        keyNameToCode.put("KEYCODE_PHONE", 169);       // Media Select Telephone
        keyNameToCode.put("KEYCODE_ISO", 170);
        keyNameToCode.put("KEYCODE_CONFIG", 171);      // AL Consumer Control Configuration
        keyNameToCode.put("KEYCODE_HOMEPAGE", 172);    // AC Home
        keyNameToCode.put("KEYCODE_REFRESH", 173);     // AC Refresh
        keyNameToCode.put("KEYCODE_EXIT", 174);        // AC Exit
        keyNameToCode.put("KEYCODE_MOVE", 175);
        keyNameToCode.put("KEYCODE_EDIT", 176);
        keyNameToCode.put("KEYCODE_SCROLLUP", 177);
        keyNameToCode.put("KEYCODE_SCROLLDOWN", 178);
        keyNameToCode.put("KEYCODE_KPLEFTPAREN", 179);
        keyNameToCode.put("KEYCODE_KPRIGHTPAREN", 180);
        keyNameToCode.put("KEYCODE_NEW", 181);         // AC New
        keyNameToCode.put("KEYCODE_REDO", 182);        // AC Redo/Repeat

        keyNameToCode.put("KEYCODE_F13", 183);
        keyNameToCode.put("KEYCODE_F14", 184);
        keyNameToCode.put("KEYCODE_F15", 185);
        keyNameToCode.put("KEYCODE_F16", 186);
        keyNameToCode.put("KEYCODE_F17", 187);
        keyNameToCode.put("KEYCODE_F18", 188);
        keyNameToCode.put("KEYCODE_F19", 189);
        keyNameToCode.put("KEYCODE_F20", 190);
        keyNameToCode.put("KEYCODE_F21", 191);
        keyNameToCode.put("KEYCODE_F22", 192);
        keyNameToCode.put("KEYCODE_F23", 193);
        keyNameToCode.put("KEYCODE_F24", 194);

        keyNameToCode.put("KEYCODE_PLAYCD", 200);
        keyNameToCode.put("KEYCODE_PAUSECD", 201);
        keyNameToCode.put("KEYCODE_PROG3", 202);
        keyNameToCode.put("KEYCODE_PROG4", 203);
        keyNameToCode.put("KEYCODE_DASHBOARD", 204);   //       AL Dashboard
        keyNameToCode.put("KEYCODE_SUSPEND", 205);
        keyNameToCode.put("KEYCODE_CLOSE", 206);       // AC Close
        keyNameToCode.put("KEYCODE_PLAY", 207);
        keyNameToCode.put("KEYCODE_FASTFORWARD", 208);
        keyNameToCode.put("KEYCODE_BASSBOOST", 209);
        keyNameToCode.put("KEYCODE_PRINT", 210);       // AC Print
        keyNameToCode.put("KEYCODE_HP", 211);
        keyNameToCode.put("KEYCODE_CAMERA", 212);
        keyNameToCode.put("KEYCODE_SOUND", 213);
        keyNameToCode.put("KEYCODE_QUESTION", 214);
        keyNameToCode.put("KEYCODE_EMAIL", 215);
        keyNameToCode.put("KEYCODE_CHAT", 216);
        keyNameToCode.put("KEYCODE_SEARCH", 217);
        keyNameToCode.put("KEYCODE_CONNECT", 218);
        keyNameToCode.put("KEYCODE_FINANCE", 219);       //       AL Checkbook/Finance
        keyNameToCode.put("KEYCODE_SPORT", 220);
        keyNameToCode.put("KEYCODE_SHOP", 221);
        keyNameToCode.put("KEYCODE_ALTERASE", 222);
        keyNameToCode.put("KEYCODE_CANCEL", 223);        //       AC Cancel
        keyNameToCode.put("KEYCODE_BRIGHTNESSDOWN", 224);
        keyNameToCode.put("KEYCODE_BRIGHTNESSUP", 225);
        keyNameToCode.put("KEYCODE_MEDIA", 226);
        keyNameToCode.put("KEYCODE_SWITCHVIDEOMODE", 227);   //      Cycle between available video
// outputs (Monitor/LCD/TV-out/etc)
        keyNameToCode.put("KEYCODE_KBDILLUMTOGGLE", 228);
        keyNameToCode.put("KEYCODE_KBDILLUMDOWN", 229);
        keyNameToCode.put("KEYCODE_KBDILLUMUP", 230);

        keyNameToCode.put("KEYCODE_SEND", 231);          //       AC Send
        keyNameToCode.put("KEYCODE_REPLY", 232);         //       AC Reply
        keyNameToCode.put("KEYCODE_FORWARDMAIL", 233);   //       AC Forward Msg
        keyNameToCode.put("KEYCODE_SAVE", 234);          //       AC Save
        keyNameToCode.put("KEYCODE_DOCUMENTS", 235);

        keyNameToCode.put("KEYCODE_BATTERY", 236);

        keyNameToCode.put("KEYCODE_BLUETOOTH", 237);
        keyNameToCode.put("KEYCODE_WLAN", 238);
        keyNameToCode.put("KEYCODE_UWB", 239);

        // Android's KEYCODE_UNKNOWN is 0, so a lookup of key code 0 returns 240 rather than the -1
        // default.
        keyNameToCode.put("KEYCODE_UNKNOWN", 240);

        keyNameToCode.put("KEYCODE_VIDEO_NEXT", 241);    // drive next video source
        keyNameToCode.put("KEYCODE_VIDEO_PREV", 242);    // drive previous video source
        keyNameToCode.put("KEYCODE_BRIGHTNESS_CYCLE", 243);   //      brightness up, after max is
// min
        keyNameToCode.put("KEYCODE_BRIGHTNESS_AUTO", 244);    //      Set Auto Brightness: manual
// brightness control is off
        keyNameToCode.put("KEYCODE_DISPLAY_OFF", 245);        //     display device to off state
        keyNameToCode.put("KEYCODE_WWAN", 246);           //      Wireless WAN (LTE, UMTS, GSM,
// etc.)
        keyNameToCode.put("KEYCODE_RFKILL", 247);         //      Key that controls all radios
        keyNameToCode.put("KEYCODE_MICMUTE", 248);        //      Mute / unmute the microphone
        // Each name is looked up as a declared field of KeyEvent. The int-type check skips any
        // same-named field that is not an int, and getInt(null) works because the KEYCODE_
        // constants are static. A name with no such field only logs a warning, so the list may
        // hold keys that a given Android release lacks without affecting the rest.
        for(String key : keyNameToCode.keySet()) {
            try {
                Field field = KeyEvent.class.getDeclaredField(key);
                if(field.getType() != int.class) {
                    continue;
                }
                // The reflected constant becomes the key and the table value the entry; for
                // example, the field KEYCODE_Q makes mapKeyCode(KeyEvent.KEYCODE_Q) return 16.
                keyCodeToScanCode.put(field.getInt(null), keyNameToCode.get(key));
            } catch (NoSuchFieldException e) {
                Log.w("KeyCode", "key:"+key + " not found");
            } catch (IllegalAccessException e) {
                // An access failure is printed and only that one name is skipped; the loop carries
                // on.
                e.printStackTrace();
            }
        }
        // Coming after the loop, this entry holds whatever order the loop ran in. It also leaves
        // the array non-empty after every build, so mapKeyCode never reruns the build even if
        // every reflective lookup failed.
        keyCodeToScanCode.put(KeyEvent.KEYCODE_DEL, 14); // KEYCODE_DEL maps to the Backspace value 14
        // Logs the finished code→value array once per build.
        Log.d("KeyCode", "map:" + keyCodeToScanCode);
    }

    /**
     * The first call builds the table. Any code with no entry returns -1, for example a key whose
     * name is not listed or whose field was not found.
     */
    public static int mapKeyCode(int keyCode) {
        if (keyCodeToScanCode.size() == 0) {
            initKeyCodes();
        }
        return keyCodeToScanCode.get(keyCode, -1);
    }
}
