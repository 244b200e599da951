package tv.fenlebex;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v4.app.NotificationCompat;
import android.support.v7.media.MediaRouter;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import stub.middleware.MiddlewareServer;
import stub.middleware.StubData;
import stub.web.WebServices;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;

/**
 * Starts the app as the host would, without a device: the stand-in middleware server on a
 * loopback port (-Dmiddleware.port, default any free one), then the manifest's launcher activity,
 * then the user's steps, from -Dsteps (separated by ';') or -Dsteps.file (one a line, # comments):
 * key:DPAD_DOWN (a remote key, down and up, into the top window), type:text (into the focused
 * field), tap:name (a visible view by id name or text), ime:DONE (the soft keyboard's action
 * key on the focused field), link:URL (the user opens a link, e.g. a shared one), wait:ms (the app
 * runs for that long);
 * "{port}" in a step is the stand-in's port; -Dconfig.KEY=VALUE sets a configuration key. The host's own: touch:x,y (a finger on the top
 * window), background:ms (the user leaves the app and comes back), install:package/Label (an app
 * is installed), cast:Name (a cast device appears), device:KIND (before signing in: this device is
 * registered as that kind, e.g. ANDROID_TABLET), push:{"type":..,"body":..} (the messaging
 * server pushes to this device), notification:text (a notification's action or the notification
 * is tapped), alarm (the app's next alarm is due now), timezone:ZONE (the host's time zone
 * changes). After launch and after each step it prints the visible texts (* marks the focus) and
 * the notifications and toasts, and writes target/step-NN.png. Activities the app starts are started, and
 * finished ones ended, and due alarms fired, the way the system would. Only the host's part is
 * done here.
 *   mvn -q test -Dtest=AppLauncher -Dsteps='wait:2000;key:DPAD_DOWN;type:http://127.0.0.1'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final Set<ActivityController<?>> stopped = new HashSet<>();

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppLauncher.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The steps that take a new user from the first screen to the main screen (address, auth PIN). */
    public static final String SIGN_IN = "wait:1000;key:DPAD_DOWN;type:http://127.0.0.1;key:DPAD_DOWN;key:MOVE_END;key:DEL;key:DEL;"
            + "type:{port};tap:fragment_middlewear_input_save;wait:2000;tap:fragment_authpin_input_pin_input;type:123456;"
            + "tap:fragment_authpin_button_authorize;wait:4000";

    /** What the app asked the system to start outside itself (another app's screen). */
    public final List<Intent> outside = new ArrayList<>();

    private int toastsReported;

    /** The stand-in middleware server of this run. */
    public MiddlewareServer middleware;
    /** The stand-ins of the outside web services (YouTube, Google search, OMDb) of this run. */
    public WebServices web;
    private int port;

    @Test
    public void launch() throws Exception {
        open();
        try {
            report(0, "launch");
            List<String> steps = steps();
            for (int i = 0; i < steps.size(); i++) {
                step(steps.get(i).trim());
                report(i + 1, steps.get(i).trim());
            }
        } finally {
            close();
        }
    }

    /** Starts the stand-in middleware and the manifest's launcher activity; returns the stand-in's port. */
    public int open() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("launcher.qualifiers", "w1280dp-h720dp-land-television-mdpi"));
        addDecoder("video/avc");
        addDecoder("audio/mp4a-latm");
        // one external storage holding the public folders, as on a device
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        middleware = new MiddlewareServer();
        port = middleware.start(Integer.getInteger("middleware.port", 0));
        System.out.println("Middleware stand-in on port " + port + ": type address " + middleware.getHost() + " and port " + port);
        web = new WebServices();
        web.start();
        Context app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run(300);
        // -Dconfig.KEY=VALUE sets a key as an operator's bundled configuration would, e.g.
        // -Dconfig.local.SHOW_REGISTRATION_FRAGMENT=true (true/false and whole numbers keep their type)
        for (String name : System.getProperties().stringPropertyNames()) {
            String value = System.getProperty(name);
            if (name.startsWith("config.")) {
                ConfigurationManager.getInstance().put(name.substring(7), value.matches("true|false") ? (Object) Boolean.valueOf(value)
                        : value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
            }
        }
        return port;
    }

    /**
     * The host's media decoder for a type: it takes each coded frame and hands it on as the
     * decoded picture, as a device's codec would (the stand-in streams are tiny and carry no real
     * picture), or a sound frame as its 1024 samples of silence (mono, 16 bits), so the player
     * reaches the playing state.
     */
    private static void addDecoder(String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host." + mime).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(mime.startsWith("video/") ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null).build()).build());
        ShadowMediaCodec.addDecoder("host." + mime, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                mime.startsWith("video/") ? (in, out) -> out.put(in) : (in, out) -> out.put(new byte[in.hasRemaining() ? 2048 : 0])));
    }

    public void close() {
        middleware.stop();
        web.stop();
    }

    /** Carries out steps separated by ';'. */
    public void steps(String steps) throws Exception {
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) step(step.trim());
        }
    }

    /** The activity on top. */
    public Activity current() {
        return activities.get(activities.size() - 1).get();
    }

    /** The visible texts of every window, top window last. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            for (View v : shown(root, new ArrayList<>())) {
                if (v instanceof TextView && ((TextView) v).length() > 0) texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    private static List<String> steps() throws Exception {
        String file = System.getProperty("steps.file");
        List<String> steps = new ArrayList<>(file != null ? Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)
                : Arrays.asList(System.getProperty("steps", "").replace("SIGN_IN", SIGN_IN).split(";")));
        steps.removeIf(line -> line.trim().isEmpty() || line.trim().startsWith("#"));
        return steps;
    }

    public void step(String step) throws Exception {
        step = step.replace("{port}", String.valueOf(port));
        int colon = step.indexOf(':');
        String kind = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (kind) {
            case "key":
                int code = arg.matches("\\d+") ? Integer.parseInt(arg) : KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                // as the system delivers input: views, the activity, then focus navigation
                List<View> windows = roots();
                View top = windows.get(windows.size() - 1);
                Object viewRoot = View.class.getMethod("getViewRootImpl").invoke(top);
                ((ShadowViewRootImpl) Shadow.extract(viewRoot)).callWindowFocusChanged(true);
                Method dispatch = viewRoot.getClass().getMethod("dispatchInputEvent", InputEvent.class);
                long now = SystemClock.uptimeMillis();
                dispatch.invoke(viewRoot, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                run(50);
                dispatch.invoke(viewRoot, new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
                break;
            case "type":
                if (!(find(null) instanceof EditText)) throw new IllegalStateException("No text field has the focus");
                EditText field = (EditText) find(null);
                int from = field.getSelectionStart() < 0 ? field.length() : field.getSelectionStart();
                field.getText().replace(from, Math.max(from, field.getSelectionEnd()), arg);
                break;
            case "tap":
                tap(arg);
                break;
            case "ime": // the soft keyboard's action key (DONE, NEXT...) on the focused field
                ((TextView) find(null)).onEditorAction(EditorInfo.class.getField("IME_ACTION_" + arg).getInt(null));
                break;
            case "link": // the user opens a link: the system hands it to the app's activity that takes it
                Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(arg)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
                android.content.pm.ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
                start(taker == null ? view : view.setClassName(taker.activityInfo.packageName, taker.activityInfo.name));
                break;
            case "wait":
                run(Long.parseLong(arg));
                return;
            case "touch": // a finger on the top window at x,y (pixels)
                View window = roots().get(roots().size() - 1);
                String[] xy = arg.split(",");
                long down = SystemClock.uptimeMillis();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * action, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                }
                break;
            case "background": // the user leaves the app for that long, then comes back
                ActivityController<?> shown = activities.get(activities.size() - 1);
                shown.pause().stop();
                run(Long.parseLong(arg));
                shown.restart().resume();
                break;
            case "install": // the host installs a launchable app: package[/label]
                installApp(arg.split("/")[0], arg.contains("/") ? arg.substring(arg.indexOf('/') + 1) : arg);
                break;
            case "cast": // a cast device that can run the app's receiver appears on the network
                CastDevice cast = new CastDevice("cast-" + arg, arg);
                Bundle extras = new Bundle();
                cast.putInBundle(extras);
                MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addRoute("route-" + arg, arg, "ExampleCastPlayer",
                        CastMediaControlIntent.categoryForCast(ConfigurationManager.getInstance().get("local.CHROMECAST_PLAYER_ID", String.class)), extras);
                break;
            case "device": // before signing in: the subscriber has this device registered as that kind (e.g. ANDROID_TABLET)
                synchronized (middleware.data()) {
                    JsonArray devices = middleware.data().subscribers().get(0).getAsJsonArray("devices");
                    JsonObject device = new JsonObject();
                    device.addProperty("deviceUid", DeviceManager.getInstance().getModelName());
                    device.addProperty("deviceId", StubData.nextId(devices, "deviceId"));
                    device.addProperty("consumerType", arg);
                    device.addProperty("deviceDescription", arg);
                    devices.add(device);
                }
                break;
            case "push": // the messaging server pushes {"type", "body"} to this device
                JsonObject message = JsonParser.parseString(arg).getAsJsonObject();
                message.addProperty("deviceUid", DeviceManager.getInstance().getModelName());
                synchronized (middleware.data()) {
                    middleware.data().array("pushMessages").add(message);
                }
                break;
            case "notification": // taps a notification's action, or the notification, by its text
                tapNotification(arg);
                break;
            case "alarm": // the clock reaches the app's next alarm (e.g. a reminder's): it fires now, not at its time
                shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
                break;
            case "timezone": // the host's time zone changes (e.g. Asia/Kolkata) and the system says so
                java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(arg));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", arg));
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step
                        + " (key:, type:, tap:, ime:, link:, wait:, touch:, background:, install:, cast:, device:, push:, notification:, alarm:, timezone:)");
        }
        run(200);
    }

    /** The nearest clickable view (or list item) from the named view up is clicked, once it shows (up to 10 s on a slow host). */
    private void tap(String name) throws Exception {
        until(() -> find(name) != null, 10000);
        View target = find(name);
        if (target == null) throw new IllegalStateException("No visible view named " + name);
        for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof AbsSpinner)) { // a list item (a drop-down's shown item opens it)
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                if (v.isFocusableInTouchMode()) v.requestFocus(); // a touch focuses e.g. a text field
                v.performClick();
                return;
            }
        }
        target.performClick();
    }

    /** The visible view with that id name or text, top window first; for a null name, the focused one. */
    public static View find(String name) {
        List<View> windows = roots();
        for (int w = windows.size() - 1; w >= 0; w--) {
            for (View v : shown(windows.get(w), new ArrayList<>())) {
                if (name == null ? v.isFocused() : name.equals(idName(v))
                        || v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(name)) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The view and its visible descendants, parents first. */
    private static List<View> shown(View v, List<View> into) {
        if (v.isShown()) {
            into.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    /** Lets the app run: the main looper's clock moves with real time, so background work (HTTP) keeps pace. */
    public void run(long millis) throws Exception {
        for (long done = 0; done < millis; done += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverAlarms();
            followActivities();
        }
    }

    /** Lets the app run until the condition holds, up to 5 s; whether it holds. */
    public boolean until(java.util.function.BooleanSupplier condition) throws Exception {
        return until(condition, 5000);
    }

    /** Lets the app run until the condition holds, up to that many milliseconds; whether it holds. */
    private boolean until(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        for (int i = 0; i < millis / 100 && !condition.getAsBoolean(); i++) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    /** The system fires the app's alarms that are due. */
    private static void deliverAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        while (next != null && next.triggerAtTime <= (next.type == AlarmManager.RTC || next.type == AlarmManager.RTC_WAKEUP
                ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
            alarms.getNextScheduledAlarm().operation.send();
            next = alarms.peekNextScheduledAlarm();
        }
    }

    /** The notifications the app posted, newest last. */
    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A notification's actions: its own and those for a paired watch. */
    public static List<NotificationCompat.Action> actions(Notification n) {
        List<NotificationCompat.Action> actions = new ArrayList<>();
        for (int i = 0; i < NotificationCompat.getActionCount(n); i++) actions.add(NotificationCompat.getAction(n, i));
        actions.addAll(new NotificationCompat.WearableExtender(n).getActions());
        return actions;
    }

    private static void tapNotification(String text) throws Exception {
        for (Notification n : notifications()) {
            for (NotificationCompat.Action action : actions(n)) {
                if (text.equals(String.valueOf(action.getTitle()))) {
                    action.getActionIntent().send();
                    return;
                }
            }
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                n.contentIntent.send();
                return;
            }
        }
        throw new IllegalStateException("No notification or action " + text);
    }

    /** Robolectric's package manager gets an app with a launcher activity. */
    private static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Starts what the app asked to start, and ends what it finished, as the system would. */
    private void followActivities() throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(next);
        }
        for (ActivityController<?> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing()) {
                boolean wasTop = c == activities.get(activities.size() - 1);
                if (!stopped.remove(c)) c.pause().stop();
                c.destroy();
                activities.remove(c);
                if (wasTop && !activities.isEmpty() && stopped.remove(activities.get(activities.size() - 1))) {
                    activities.get(activities.size() - 1).restart().resume();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // another app's screen (settings, a browser, the home launcher): the host shows nothing of it
            System.out.println("-> outside the app: " + intent);
            outside.add(intent);
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<?> previous = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<?> c : activities) c.get().finish();
        }
        boolean hide = previous != null && !previous.get().isFinishing() && !stopped.contains(previous);
        if (hide) previous.pause();
        System.out.println("-> starting " + type.getName());
        activities.add(Robolectric.buildActivity(type, intent).setup());
        if (hide) {
            previous.stop();
            stopped.add(previous);
        }
    }

    /** The windows on screen, bottom first: the activities' and any dialog's. */
    @SuppressWarnings("unchecked")
    private static List<View> roots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> result = new ArrayList<>();
            for (View v : (List<View>) views.get(global.getMethod("getInstance").invoke(null))) {
                if (v.isShown()) result.add(v);
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report(int number, String step) throws Exception {
        System.out.println(String.format("== step %02d: %s", number, step));
        if (activities.isEmpty()) return;
        Activity top = activities.get(activities.size() - 1).get();
        System.out.println("   in " + top.getClass().getSimpleName());
        List<View> roots = roots();
        for (View root : roots) {
            for (View v : shown(root, new ArrayList<>())) {
                CharSequence text = !(v instanceof TextView) ? null : ((TextView) v).length() > 0 ? ((TextView) v).getText()
                        : ((TextView) v).getHint() != null ? "(" + ((TextView) v).getHint() + ")" : null;
                if (text == null || text.toString().trim().isEmpty()) continue;
                String id = idName(v);
                System.out.println("   " + (v.isFocused() ? "* " : "  ") + (id != null ? "[" + id + "] " : "") + text.toString().replace('\n', ' '));
            }
        }
        if (ShadowToast.shownToastCount() > toastsReported) { // a toast the app showed since the last step
            toastsReported = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : notifications()) {
            StringBuilder line = new StringBuilder("   notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (NotificationCompat.Action action : actions(n)) line.append(" [").append(action.getTitle()).append("]");
            System.out.println(line);
        }
        View base = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            int save = canvas.save(); // a window smaller than the screen (a dialog) is drawn centred
            canvas.translate(Math.max(0, bitmap.getWidth() - root.getWidth()) / 2f, Math.max(0, bitmap.getHeight() - root.getHeight()) / 2f);
            Window window = window(root);
            if (window != null) canvas.drawBitmap(copy(window, root), 0, 0, null);
            else root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File png = new File(String.format("target/step-%02d.png", number));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + png.getPath());
    }

    /**
     * The window's pixels as the device draws them: PixelCopy with Robolectric's hardware rendering
     * (robolectric.pixelCopyRenderMode=hardware in pom.xml), so each view draws into a recording
     * canvas of its own size, as on a device; a view that takes its size from the canvas is drawn right.
     */
    private static Bitmap copy(Window window, View root) {
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        int[] result = {-1};
        PixelCopy.request(window, shot, r -> result[0] = r, new Handler(Looper.getMainLooper()));
        if (result[0] < 0) shadowOf(Looper.getMainLooper()).idle(); // the result comes through the main looper
        if (result[0] != PixelCopy.SUCCESS) throw new IllegalStateException("PixelCopy failed: " + result[0]);
        return shot;
    }

    /**
     * The Window of an activity's or a dialog's window (its DecorView's), which PixelCopy takes; null for a
     * toast or a popup (a spinner's list, a popup menu): their views are added to the window manager with no
     * Window of their own, so PixelCopy can't be asked for them and report() draws them in software.
     */
    private static Window window(View root) {
        if (!root.getClass().getName().equals("com.android.internal.policy.DecorView")) return null;
        try {
            Field window = root.getClass().getDeclaredField("mWindow");
            window.setAccessible(true);
            return (Window) window.get(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String idName(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        } catch (RuntimeException e) {
            return null; // an id without a resource name
        }
    }
}
