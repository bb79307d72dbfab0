// Stand-in for the Dart side of the Flutter app: starts the app (Application, then the launcher
// MainActivity, whose FlutterActivity builds the engine and registers the plug-ins) and plays a
// calls file against it, printing one line for everything that reaches the Dart side.
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixnorix.banban.android.MainActivity;

import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;

public class CallsPlayer {
    private final PrintStream out;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Intent lastStarted;
    private int padLines;

    public CallsPlayer(PrintStream out) {
        this.out = out;
    }

    /** Starts the stand-in servers and the app; returns the launcher activity. */
    public MainActivity start() {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        StandIns.onAppStarted(app);
        return launch(app);
    }

    /** The app's process starts again: the Application's onCreate, then the launcher activity. */
    private void restart() {
        controller.pause().stop().destroy();
        // A new process: a fresh Flutter loader, and no crash handler that the old one set.
        FlutterInjector.reset();
        Thread.setDefaultUncaughtExceptionHandler(null);
        Thread.currentThread().setUncaughtExceptionHandler(null);
        Application app = RuntimeEnvironment.getApplication();
        // The same Application object runs onCreate a second time, and the static fields of the
        // app's classes keep their values, unlike in a real new process.
        app.onCreate();
        launch(app);
        print("engine loads " + engine().getAotSharedLibraryName());
    }

    private MainActivity launch(Application app) {
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        activity = controller.setup().get();
        engine().getDartExecutor().setDartListener(this::fromPlatform);
        print("started " + activity.getClass().getName() + " " + describe(activity.getIntent()));
        idle();
        return activity;
    }

    public FlutterEngine engine() {
        return activity.getFlutterEngine();
    }

    public void play(List<String> lines) throws Exception {
        for (String line : lines) {
            line = line.trim().replace("${filesDir}", activity.getFilesDir().getPath());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            String rest = parts.length > 2 ? parts[2] : null;
            switch (parts[0]) {
                case "wait":
                    waitFor(Long.parseLong(parts[1]));
                    break;
                case "view":
                    createView(parts[1], rest);
                    break;
                case "intent":
                    deliverIntent(parts[1], rest);
                    break;
                case "broadcast":
                    Intent broadcast = withExtras(new Intent(parts[1]), rest);
                    broadcast.setPackage(activity.getPackageName());
                    activity.sendBroadcast(broadcast);
                    break;
                case "activity":
                    Robolectric.buildActivity(Class.forName(parts[1]).asSubclass(Activity.class), withExtras(new Intent(), rest)).create();
                    break;
                case "device":
                    ShadowBuild.setManufacturer(parts[1]);
                    Map<?, ?> properties = rest == null ? new HashMap<>() : (Map<?, ?>) parse(rest);
                    properties.forEach((key, value) -> System.setProperty((String) key, String.valueOf(value)));
                    break;
                case "sim":
                    ShadowTelephonyManager sim = shadowOf(activity.getApplication().getSystemService(TelephonyManager.class));
                    sim.setSimState(TelephonyManager.SIM_STATE_READY);
                    sim.setSimOperator(parts[1]);
                    break;
                case "grant":
                    shadowOf(activity.getApplication()).grantPermissions(line.substring(6).trim().split("\\s+"));
                    break;
                case "file":
                    Files.write(new File(activity.getDir("flutter", 0), parts[1]).toPath(), (rest == null ? "" : rest).getBytes());
                    break;
                case "media":
                    MediaStoreStandIn.add(activity.getApplication(), parts[1], rest);
                    break;
                case "crash":
                    crash(line.substring(5).trim());
                    break;
                case "restart":
                    restart();
                    break;
                case "down":
                    if ("rtmp".equals(parts[1])) {
                        RtmpServerStandIn.down();
                    }
                    break;
                case "result":
                    answerStarted(parts[1], rest);
                    break;
                case "click":
                    click(line.substring(5).trim());
                    break;
                case "touch":
                    touch(Float.parseFloat(parts[1]), Float.parseFloat(rest));
                    break;
                default:
                    call(parts[0], parts.length > 1 ? parts[1] : "", rest);
            }
            idle();
        }
    }

    /** A method call from the Dart side; the reply is printed when it comes. */
    public void call(final String channel, final String method, String jsonArgs) throws Exception {
        ByteBuffer message = StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, parse(jsonArgs)));
        boolean handled = engine().getDartExecutor().dispatchFromDart(channel, message, reply -> {
            List<?> envelope = StandardMethodCodec.INSTANCE.decodeEnvelope(reply);
            if (envelope == null) {
                print("reply " + channel + " " + method + " notImplemented");
            } else if ("ok".equals(envelope.get(0))) {
                print("reply " + channel + " " + method + " success " + text(envelope.get(1)));
            } else {
                print("reply " + channel + " " + method + " error " + text(envelope.subList(1, 4)));
            }
        });
        if (!handled) {
            print("reply " + channel + " " + method + " missingPlugin");
        }
    }

    private void fromPlatform(String channel, ByteBuffer message) {
        if (message == null) {
            print("event " + channel + " endOfStream");
            return;
        }
        List<?> list = StandardMethodCodec.INSTANCE.decodeEnvelope(message);
        if ("ok".equals(list.get(0))) {
            print("event " + channel + " " + text(list.get(1)));
        } else if ("error".equals(list.get(0))) {
            print("event " + channel + " error " + text(list.subList(1, 4)));
        } else {
            print("invoke " + channel + " " + list.get(0) + " " + text(list.get(1)));
        }
    }

    private void createView(String type, String rest) throws Exception {
        String[] parts = rest.split("\\s+", 2);
        int id = Integer.parseInt(parts[0]);
        PlatformView view = engine().getPlatformViewRegistry()
                .createView(activity, type, id, parse(parts.length > 1 ? parts[1] : null));
        activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        print("view " + type + " " + id + " " + view.getView().getClass().getSimpleName());
    }

    private void deliverIntent(String uri, String extras) throws Exception {
        Intent intent = withExtras(new Intent(Intent.ACTION_VIEW), extras);
        if (!"-".equals(uri)) {
            intent.setData(Uri.parse(uri));
        }
        intent.setClass(activity, MainActivity.class);
        controller.newIntent(intent);
        print("intent " + describe(intent));
    }

    /** The user taps the view on screen that shows that text or that drawable (by resource name). */
    private void click(String name) {
        int drawable = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
        for (String root : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View view = find(WindowManagerGlobal.getInstance().getRootView(root), name, drawable);
            if (view != null) {
                print("click " + name);
                // performClick runs the click handling directly, so touch listeners and any view
                // drawn over this one play no part, unlike a real tap.
                view.performClick();
                return;
            }
        }
        print("click " + name + " not found");
    }

    /** The user taps the app's screen at that point: Android hands the touch to the view shown there. */
    private void touch(float x, float y) {
        print("touch " + x + " " + y);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one time, a tap of zero length, where a real tap's up comes some
            // milliseconds after its down.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static View find(View view, String name, int drawable) {
        if (view.isShown() && view.isEnabled() && (view instanceof TextView && name.equals(((TextView) view).getText().toString())
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null && drawable != 0
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name, drawable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** An uncaught exception on a thread of the app ("main ..." on the main thread); prints its crash log. */
    private void crash(String message) throws Exception {
        if (message.startsWith("main ")) {
            // On the main thread, whose own handler comes first where the app set one.
            Thread main = Thread.currentThread();
            // getUncaughtExceptionHandler gives the thread's own handler, or else its ThreadGroup,
            // which passes the exception on to the default handler, so this reaches the handler
            // that a real throw would; unlike a real crash, the thread goes on and the calls file
            // keeps playing.
            Thread.UncaughtExceptionHandler handler = main.getUncaughtExceptionHandler();
            handler.uncaughtException(main, new IllegalStateException(message.substring(5)));
        } else {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(message);
            }, "crash");
            thread.start();
            thread.join();
        }
        File dir = new File(activity.getFilesDir(), "log/crash");
        File[] logs = dir.listFiles();
        if (logs == null || logs.length == 0) {
            print("crash no log");
            return;
        }
        Arrays.sort(logs);
        File log = logs[logs.length - 1];
        List<String> lines = Files.readAllLines(log.toPath());
        print("crash " + log.getName() + " " + text(lines.subList(0, Math.min(7, lines.size()))));
    }

    /** Runs the main looper on for that long, in step with the clock of the threads beside it. */
    public void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            printPad();
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        printPad();
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                answerPermissions(started);
            } else {
                print("startActivity " + describe(started));
                lastStarted = started;
            }
        }
    }

    /** What the cloud phone's pad received: the native player's stand-in logs each call it is given. */
    private void printPad() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("NativePlayer");
        for (; padLines < items.size(); padLines++) {
            print("pad " + items.get(padLines).msg);
        }
    }

    /** The last started activity answers: CODE (-1 ok) or cancel, with a data URI or JSON extras. */
    private void answerStarted(String code, String data) throws Exception {
        Intent answer = data == null ? null
                : data.startsWith("{") ? withExtras(new Intent(), data) : new Intent().setData(Uri.parse(data));
        shadowOf(activity).receiveResult(lastStarted,
                "cancel".equals(code) ? Activity.RESULT_CANCELED : Integer.parseInt(code), answer);
    }

    /** The user answers a permission request as the granted permissions stand. */
    private void answerPermissions(Intent request) {
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(permissions[i]);
        }
        print("permission " + Arrays.toString(permissions) + " " + Arrays.toString(results));
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent withExtras(Intent intent, String json) throws Exception {
        Object extras = parse(json);
        if (extras instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) extras).entrySet()) {
                String key = (String) e.getKey();
                Object value = e.getValue();
                if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof Long) {
                    intent.putExtra(key, (Long) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof List) {
                    intent.putExtra(key, new JSONArray((List<?>) value).toString().getBytes());
                } else if (value instanceof Map) {
                    intent.putExtra(key, new JSONObject((Map<?, ?>) value).toString());
                } else {
                    intent.putExtra(key, String.valueOf(value));
                }
            }
        }
        return intent;
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        text.append("action=").append(intent.getAction()).append(" data=").append(intent.getData());
        if (intent.getComponent() != null) {
            text.append(" component=").append(intent.getComponent().getShortClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Map<String, Object> map = new HashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                map.put(key, value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value));
            }
            text.append(" extras=").append(text(map));
        }
        return text.toString();
    }

    /** JSON text to the values the codec carries. */
    static Object parse(String json) throws Exception {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return toJava(new JSONTokener(json).nextValue());
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        } else if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof Number && !(json instanceof Double)) {
            long value = ((Number) json).longValue();
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        return json;
    }

    static String text(Object value) {
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? String.valueOf(value) : wrapped.toString();
    }

    private synchronized void print(String line) {
        out.println(line);
        out.flush();
    }
}
