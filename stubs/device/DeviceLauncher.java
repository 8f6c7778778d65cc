/*
 * Stand-in for the phone: a Robolectric-hosted device launcher (the README's start command).
 *
 *   mvn -B test -Dtest=DeviceLauncher -Dscript=stubs/device/example.script [-Dgranted=true]
 *
 * It starts the fleet API stand-in (FleetServer), boots the manifest's application (App), starts
 * the manifest's launcher activity, then runs the script (one action a line; '#' comments, also
 * after an action, and blank lines are ignored; no script = just show the first screen). After
 * every action it prints the screen: activity and dialogs shown, visible texts, fields and buttons
 * with their id names, snackbars, toasts and posted notifications, and saves
 * target/screens/NN-<activity>.png (best-effort; real pictures only under NATIVE graphics, which
 * is used on x86_64 only). The app's started services are run too. As on a phone, a shown screen's
 * SurfaceViews get their surface (surfaceCreated, surfaceChanged; surfaceDestroyed when it goes),
 * and the media player knows the app's sounds (src/main/res/raw) and their lengths.
 * -Dgranted=true boots the app with the manifest's permissions already granted, as on a driver's
 * phone after an earlier launch.
 *
 * Actions:
 *   tap <id> [n]              click the view with that id name (n-th match) in the top dialog or activity;
 *   tap <label>               or the button showing that text (for views without an id, shown as "_")
 *   type <id> <text>          set the text of an EditText (id "_" = the first field without an id)
 *   check <id>|<label>        click (toggle) a CheckBox / RadioButton / Switch
 *   back                      back key: cancels the top dialog, else the activity's onBackPressed
 *   grant                     grant the manifest's permissions and answer a pending request with "allow"
 *   gps <lat> <lon> <speedMps>  GPS fix (GPS provider switched on)
 *   accel <x> <y> <z>         accelerometer reading (m/s^2) to the registered sensor listeners
 *   wait <seconds>            advance the device clock, firing due alarms and handler timeouts
 *   photo                     answer the pending camera intent: a JPEG at EXTRA_OUTPUT, RESULT_OK
 *   push <title> | <body>     fleet announcement on the server + its MESSAGE data message to the app
 *   start <Activity> [k=v ..] start a screen (simple name or FQN) with string extras
 *   home                      home key: the top screen pauses and stops, the app goes to the background
 *   recents                   app swiped away from recents: its screens are destroyed, running services
 *                             get onTaskRemoved (or stop, with stopWithTask)
 *   notification [title]      tap a shown notification (that title, or the latest): sends its content intent
 *   server                    print what the fleet server holds
 *   idle                      just print the screen again
 *
 * Nothing here buys or grants a licence.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.UiAutomation;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.solbevio.surefleet.MyFirebaseMessagingService;
import com.solbevio.surefleet.VolleyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

@RunWith(DeviceLauncher.Runner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON) // App boots after the fleet server is up
public class DeviceLauncher {

    /** Robolectric's runner; picks NATIVE graphics (real pictures) on x86_64 only, unless set. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(chooseGraphics(testClass));
        }

        private static Class<?> chooseGraphics(Class<?> testClass) {
            String arch = System.getProperty("os.arch", "");
            if (System.getProperty("robolectric.graphicsMode") == null
                    && (arch.equals("amd64") || arch.equals("x86_64"))) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
            return testClass;
        }
    }

    /** One activity of the back stack with its lifecycle state. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        int requestCode;
        Entry caller;
        boolean started, resumed, surface;
    }

    /** A started activity outside the app (camera, settings, browser) waiting for an answer. */
    private static class Outside {
        Entry caller;
        Intent intent;
        int requestCode;
    }

    private Application app;
    private String pkg;
    private final List<Entry> stack = new ArrayList<>();
    private final List<Outside> outside = new ArrayList<>();
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private final IdentityHashMap<Object, Boolean> answeredRequests = new IdentityHashMap<>();
    private int toastCount;
    private boolean atHome;
    private final Map<String, Long> wallAlarms = new LinkedHashMap<>();
    private File screensDir;

    @Test
    public void run() throws Exception {
        FleetServer.start();
        String base = System.getProperty("basedir", System.getProperty("user.dir"));
        if (Boolean.getBoolean("granted")) {
            grantBeforeBoot(new File(base, "src/main/AndroidManifest.xml"));
        }
        app = RuntimeEnvironment.getApplication(); // boots App (the manifest's application)
        pkg = app.getPackageName();
        // The media player plays the app's sounds, each as long as its file.
        File[] sounds = new File(base, "src/main/res/raw").listFiles();
        for (File f : sounds == null ? new File[0] : sounds) {
            int id = app.getResources().getIdentifier(f.getName().replaceFirst("\\.[^.]*$", ""), "raw", pkg);
            AudioFileFormat format = AudioSystem.getAudioFileFormat(f);
            // Each sound gets a preparation delay of 0, so preparing takes no device time, unlike
            // on a phone, and a length read from its file; nothing is heard.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + id),
                    new ShadowMediaPlayer.MediaInfo((int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate()), 0));
        }
        screensDir = new File(base, "target/screens");
        screensDir.mkdirs();
        File[] old = screensDir.listFiles();
        for (File f : old == null ? new File[0] : old) {
            if (f.getName().matches("\\d+-.*\\.png")) {
                f.delete(); // pictures of an earlier run
            }
        }
        out("device: " + app.getClass().getName() + " booted; graphics "
                + System.getProperty("robolectric.graphicsMode", "LEGACY") + "; screens in " + screensDir);

        // The phone's hardware: an accelerometer and a GPS receiver.
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Only an accelerometer is added: getDefaultSensor for any other type, such as a
        // gyroscope, gives null here, while most phones have several sensors.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            throw new IllegalStateException("no launcher activity in the manifest of " + pkg);
        }
        startIntent(launch, -1);
        settle();
        printScreen(0, "launch");

        String script = System.getProperty("script");
        if (script == null || script.trim().isEmpty()) {
            return;
        }
        File file = new File(script);
        if (!file.isAbsolute()) {
            file = new File(base, script);
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.replaceAll("\\s+#.*$", "").trim(); // trailing comment
                if (!line.isEmpty() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        }
        int n = 0;
        for (String line : lines) {
            n++;
            try {
                act(line);
            } catch (Throwable t) {
                events.add("!! " + describe(t));
            }
            try {
                settle();
                // a moment for the screen's animations (check marks, dialogs, snackbars) to finish
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                settle();
            } catch (Throwable t) {
                events.add("!! " + describe(t));
            }
            printScreen(n, line);
        }
    }

    /* ------------------------------------------------------------------ actions */

    private void act(String line) throws Exception {
        String[] w = line.split("\\s+");
        String cmd = w[0].toLowerCase(Locale.ROOT);
        switch (cmd) {
            case "tap": {
                View v = findTarget(line.trim().substring(3).trim());
                // A tap runs performClick, or the list's performItemClick, directly: no touch
                // events are dispatched, so onTouch listeners, pressed states and any view that
                // would take the touch on a phone are all bypassed.
                if (!v.isEnabled() || !(v.isClickable() || v.getParent() instanceof AdapterView)) {
                    events.add("(" + w[1] + " is not enabled/clickable: nothing happens)");
                } else if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                } else {
                    v.performClick();
                }
                break;
            }
            case "type": {
                String id = arg(w, 1);
                String text = line.trim().substring(line.trim().indexOf(id, 4) + id.length()).trim();
                View v = findView(id, 1);
                if (!(v instanceof EditText)) {
                    throw new IllegalArgumentException(id + " is not a text field");
                }
                // The whole text is set in one call, so a TextWatcher sees a single change rather
                // than one per key as with a soft keyboard, and no input method is shown.
                v.requestFocus();
                ((EditText) v).setText(text);
                break;
            }
            case "check": {
                View v = findTarget(line.trim().substring(5).trim());
                if (!(v instanceof CompoundButton)) {
                    throw new IllegalArgumentException(w[1] + " is not a check box / radio button / switch");
                }
                if (v.isEnabled()) {
                    v.performClick();
                }
                break;
            }
            case "back": {
                List<Dialog> dialogs = dialogsOf(current());
                if (!dialogs.isEmpty()) {
                    // Back calls onBackPressed directly, without a key event, so OnKeyListeners
                    // and onKeyDown or onKeyUp overrides that a phone's back key would reach never
                    // see it.
                    dialogs.get(dialogs.size() - 1).onBackPressed();
                } else if (current() != null) {
                    current().onBackPressed();
                }
                break;
            }
            case "grant":
                grant();
                break;
            case "gps":
                gps(Double.parseDouble(arg(w, 1)), Double.parseDouble(arg(w, 2)), Float.parseFloat(arg(w, 3)));
                break;
            case "accel":
                accel(Float.parseFloat(arg(w, 1)), Float.parseFloat(arg(w, 2)), Float.parseFloat(arg(w, 3)));
                break;
            case "wait":
                waitFor((long) (Double.parseDouble(arg(w, 1)) * 1000));
                break;
            case "photo":
                photo();
                break;
            case "push": {
                String rest = line.trim().substring(4).trim();
                int bar = rest.indexOf('|');
                String title = bar < 0 ? rest : rest.substring(0, bar).trim();
                String body = bar < 0 ? "" : rest.substring(bar + 1).trim();
                push(title, body);
                break;
            }
            case "start":
                start(w);
                break;
            case "home":
                // Home only pauses and stops the top activity: onUserLeaveHint is not called and
                // nothing is drawn in its place, and this stopped screen is restarted only when an
                // activity started above it finishes.
                if (top() != null) {
                    stop(top());
                }
                atHome = true;
                break;
            case "recents":
                recents();
                break;
            case "notification":
                openNotification(line.trim().substring(12).trim());
                break;
            case "server":
                events.add("fleet server holds:\n" + FleetServer.get().dump());
                break;
            case "idle":
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + w[0]);
        }
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) {
            throw new IllegalArgumentException("missing argument " + i + " for " + w[0]);
        }
        return w[i];
    }

    /** Grants the manifest's permissions; a pending request on the top screen is answered "allow". */
    private void grant() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        String[] all = info.requestedPermissions == null ? new String[0] : info.requestedPermissions;
        shadowOf(app).grantPermissions(all);
        events.add("granted " + all.length + " permissions");
        Activity a = current();
        if (a == null) {
            return;
        }
        // Only the latest request of the current activity is answered, once, and always with every
        // permission granted; unlike the phone's dialog there is no way to deny.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req != null && !answeredRequests.containsKey(req)) {
            answeredRequests.put(req, Boolean.TRUE);
            int[] results = new int[req.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = PackageManager.PERMISSION_GRANTED;
            }
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        }
    }

    /** The manifest's permissions, granted before the app is installed and boots (adb's pm grant). */
    private void grantBeforeBoot(File manifest) throws Exception {
        String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        Matcher pkgName = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
        Matcher permission = Pattern.compile("<uses-permission\\s+android:name=\"([^\"]+)\"").matcher(xml);
        UiAutomation ui = ShadowInstrumentation.getInstrumentation().getUiAutomation();
        pkgName.find();
        int n = 0;
        while (permission.find()) {
            ui.grantRuntimePermission(pkgName.group(1), permission.group(1));
            n++;
        }
        events.add("granted " + n + " permissions before the app booted");
    }

    private void gps(double lat, double lon, float speed) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setSpeed(speed);
        // The fix has a fixed 5 m accuracy and no bearing or altitude, unlike a moving phone's
        // GPS, and one action gives exactly one fix rather than a stream.
        loc.setAccuracy(5f);
        // Fix time comes from the host clock, which wait does not move, while elapsed realtime
        // comes from the device clock, so after a wait the two no longer agree as they would on a
        // phone.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Each context holds its own LocationManager: switch GPS on and deliver the fix on all.
        List<LocationManager> managers = new ArrayList<>();
        managers.add((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        for (Entry e : stack) {
            LocationManager lm = (LocationManager) e.activity.getSystemService(Context.LOCATION_SERVICE);
            if (!containsSame(managers, lm)) {
                managers.add(lm);
            }
        }
        for (LocationManager lm : managers) {
            if (!lm.isLocationEnabled()) {
                shadowOf(lm).setLocationEnabled(true);
            }
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            }
            shadowOf(lm).simulateLocation(new Location(loc));
        }
        events.add("GPS fix " + lat + ", " + lon + " at " + speed + " m/s");
    }

    private static boolean containsSame(Collection<?> list, Object o) {
        for (Object x : list) {
            if (x == o) {
                return true;
            }
        }
        return false;
    }

    private void accel(float x, float y, float z) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(sensor)
                .setValues(new float[] {x, y, z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build();
        if (shadow.getListeners().isEmpty()) {
            events.add("(no sensor listener registered: reading dropped)");
            return;
        }
        // One action sends exactly one reading; a phone keeps delivering readings at each
        // listener's requested rate.
        shadow.sendSensorEventToListeners(event);
        events.add("accelerometer reading sent to " + shadow.getListeners().size() + " listener(s)");
    }

    /** Advances the device clock, firing each alarm when its time comes. */
    private void waitFor(long ms) throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        long end = SystemClock.elapsedRealtime() + ms;
        // At most 1000 alarms fire per wait; after that the loop stops even if the clock has not
        // reached the end, which a phone never does.
        for (int fired = 0; fired < 1000; ) {
            ShadowAlarmManager.ScheduledAlarm due = null;
            long dueAt = Long.MAX_VALUE;
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                long at = elapsedDueTime(a);
                if (at < dueAt) {
                    dueAt = at;
                    due = a;
                }
            }
            long now = SystemClock.elapsedRealtime();
            // Every alarm fires at its exact trigger time in due order, inexact ones included,
            // with no batching, delivery window or doze deferral as on a phone.
            if (due != null && dueAt <= now) {
                Intent target = due.operation != null ? shadowOf(due.operation).getSavedIntent() : null;
                events.add("alarm fired: " + (target == null ? "listener" : target.toUri(0)));
                alarms.fireAlarm(due);
                fired++;
                settle();
                continue;
            }
            if (now >= end) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, Math.min(end, dueAt) - now)));
            settle();
        }
    }

    /**
     * When an alarm is due on the device clock (SystemClock). A wall-clock alarm counts from when
     * it is first seen: the app reads the host's System.currentTimeMillis, which Robolectric
     * does not move.
     */
    private long elapsedDueTime(ShadowAlarmManager.ScheduledAlarm a) {
        if (a.getType() != AlarmManager.RTC && a.getType() != AlarmManager.RTC_WAKEUP) {
            return a.getTriggerAtMs();
        }
        String key = a.getType() + ":" + a.getTriggerAtMs() + ":"
                + System.identityHashCode(a.operation != null ? a.operation : a.onAlarmListener);
        Long at = wallAlarms.get(key);
        if (at == null) {
            at = SystemClock.elapsedRealtime() + Math.max(0, a.getTriggerAtMs() - System.currentTimeMillis());
            wallAlarms.put(key, at);
        }
        return at;
    }

    /** The camera's answer: a small JPEG written to EXTRA_OUTPUT, then RESULT_OK to the caller. */
    private void photo() throws Exception {
        Outside pending = null;
        for (int i = outside.size() - 1; i >= 0; i--) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(outside.get(i).intent.getAction())
                    && outside.get(i).requestCode >= 0) {
                pending = outside.remove(i);
                break;
            }
        }
        if (pending == null) {
            throw new IllegalStateException("no camera intent is waiting for a photo");
        }
        // The photo is always a plain 320 by 240 picture of one colour with no EXIF data, whatever
        // size or orientation a real camera would give.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 120, 160));
        Uri uri = pending.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Without EXTRA_OUTPUT nothing is written and the result intent is empty, while a real
        // camera app then returns a small bitmap in the result's data extra.
        if (uri != null) {
            // A FileProvider uri ends with the file's name: write the app's file directly.
            File target = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : findAppFile(uri.getLastPathSegment());
            try (OutputStream os = target != null ? new FileOutputStream(target)
                    : app.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
            }
            events.add("photo written to " + uri);
        }
        if (pending.caller != null && stack.contains(pending.caller)) {
            shadowOf(pending.caller.activity).receiveResult(pending.intent, Activity.RESULT_OK, new Intent());
        }
    }

    /** A file of that name in the app's own storage (files, cache, external files and cache). */
    private File findAppFile(String name) {
        if (name == null) {
            return null;
        }
        File[] roots = {app.getExternalFilesDir(null), app.getFilesDir(), app.getCacheDir(), app.getExternalCacheDir()};
        for (File root : roots) {
            File f = root == null ? null : findFile(root, name, 6);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static File findFile(File dir, String name, int depth) {
        File[] files = dir.listFiles();
        if (files == null || depth < 0) {
            return null;
        }
        for (File f : files) {
            if (f.isFile() && f.getName().equals(name)) {
                return f;
            }
        }
        for (File f : files) {
            File found = f.isDirectory() ? findFile(f, name, depth - 1) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The fleet posts an announcement; Firebase delivers its data message to the app's service. */
    private void push(String title, String body) {
        String id = FleetServer.get().addAnnouncement(title, body, body);
        Bundle data = new Bundle();
        data.putString("notification_type", "MESSAGE");
        data.putString("message", title);
        data.putString("body", body);
        data.putString("message_id", id);
        // Each push creates a new service instance that is never destroyed, and the message holds
        // only these four data keys, with no sender or sent time.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        events.add("push delivered: message_id=" + id);
    }

    /** The app swiped away from recents: its screens go; its running services stop with the task or hear of it. */
    private void recents() throws Exception {
        // Only screens and services go: the process keeps running, so App is not created again and
        // static state survives, whereas a phone may kill the process here.
        Intent root = stack.isEmpty() ? null : stack.get(0).intent;
        for (int i = stack.size() - 1; i >= 0; i--) {
            destroy(stack.get(i));
        }
        atHome = true;
        for (Map.Entry<String, ServiceController<?>> s : new ArrayList<>(services.entrySet())) {
            Service service = (Service) s.getValue().get();
            ServiceInfo info = app.getPackageManager().getServiceInfo(new ComponentName(pkg, s.getKey()), 0);
            boolean withTask = (info.flags & ServiceInfo.FLAG_STOP_WITH_TASK) != 0;
            if (!withTask && !shadowOf(service).isStoppedBySelf()) {
                service.onTaskRemoved(root);
                events.add("task removed: " + service.getClass().getSimpleName() + ".onTaskRemoved");
            }
            if (withTask || shadowOf(service).isStoppedBySelf()) {
                s.getValue().destroy();
                services.remove(s.getKey());
            }
        }
    }

    /** Taps a shown notification (with that title, or the latest): it sends its content intent. */
    private void openNotification(String title) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification chosen = null;
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            CharSequence t = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            if ((title.isEmpty() || title.equals(String.valueOf(t)))
                    && (chosen == null || sbn.getPostTime() >= chosen.getPostTime())) {
                chosen = sbn;
            }
        }
        if (chosen == null) {
            throw new IllegalArgumentException(title.isEmpty() ? "no notification is shown" : "no notification titled \"" + title + "\"");
        }
        Notification note = chosen.getNotification();
        if ((note.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            nm.cancel(chosen.getTag(), chosen.getId());
        }
        if (note.contentIntent == null) {
            events.add("(the notification opens nothing)");
            return;
        }
        note.contentIntent.send();
        events.add("notification opened: \"" + note.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
    }

    private void start(String[] w) throws Exception {
        String name = arg(w, 1);
        String className = null;
        if (name.contains(".")) {
            className = name;
        } else {
            PackageInfo info = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo ai : info.activities) {
                    if (ai.name.equals(name) || ai.name.endsWith("." + name)) {
                        className = ai.name;
                    }
                }
            }
        }
        if (className == null) {
            throw new IllegalArgumentException("no activity " + name + " in the manifest");
        }
        Intent intent = new Intent().setClassName(pkg, className);
        // Extras are always strings: k=5 gives the string "5", not an int, so getIntExtra returns
        // its default.
        for (int i = 2; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            if (eq > 0) {
                intent.putExtra(w[i].substring(0, eq), w[i].substring(eq + 1));
            }
        }
        startIntent(intent, -1);
    }

    /* ------------------------------------------------------------------ the activity stack */

    private Activity current() {
        return stack.isEmpty() || atHome ? null : stack.get(stack.size() - 1).activity;
    }

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private static boolean finishing(Entry e) {
        return e.activity.isFinishing() || e.activity.isDestroyed();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startIntent(Intent intent, int requestCode) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null && pkg.equals(ri.activityInfo.packageName)) {
                cn = new ComponentName(pkg, ri.activityInfo.name);
            }
        }
        // The system's permission dialog is only logged: the calling activity is not paused as it
        // would be under a phone's dialog, and nothing answers the request until a grant action.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            String[] asked = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            events.add("permission request: " + (asked == null ? "?" : String.join(", ", asked)).replace("android.permission.", "")
                    + "  (answer: grant)");
            return;
        }
        // An intent for another app is only queued: the caller stays resumed instead of pausing,
        // and only a camera intent is ever answered (by photo), while on a phone backing out of
        // the other app returns RESULT_CANCELED.
        if (cn == null || !pkg.equals(cn.getPackageName())) {
            events.add("outside the app: " + intent.toUri(0));
            Outside o = new Outside();
            o.caller = top();
            o.intent = intent;
            o.requestCode = requestCode;
            outside.add(o);
            return;
        }
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        Entry prev = top();
        if (prev != null) {
            pause(prev);
        }
        Entry e = new Entry();
        e.intent = intent;
        e.requestCode = requestCode;
        e.caller = prev;
        e.controller = (ActivityController) Robolectric.buildActivity((Class) cls, intent);
        e.activity = e.controller.get();
        stack.add(e);
        // create runs with a null saved state, and no launch mode or task affinity is looked at:
        // every start pushes a new instance.
        e.controller.create();
        if (!finishing(e)) {
            e.controller.start();
            e.started = true;
        }
        if (!finishing(e)) {
            e.controller.postCreate(null);
            e.controller.resume();
            e.resumed = true;
        }
        atHome = false;
        if (!finishing(e)) {
            e.controller.visible();
            e.controller.topActivityResumed(true);
            idleMain(); // laid out, the window's surfaces come
        }
        if (!finishing(e)) {
            surfaces(e, true);
        }
        // FLAG_ACTIVITY_CLEAR_TASK is honoured on its own, while on a phone it takes effect only
        // together with FLAG_ACTIVITY_NEW_TASK; other flags such as FLAG_ACTIVITY_CLEAR_TOP or
        // FLAG_ACTIVITY_SINGLE_TOP are not looked at.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry old : new ArrayList<>(stack)) {
                if (old != e) {
                    destroy(old);
                }
            }
        } else if (prev != null && !finishing(e)) {
            stop(prev);
        }
    }

    private void pause(Entry e) {
        if (e.resumed) {
            e.controller.pause();
            e.resumed = false;
        }
    }

    private void stop(Entry e) {
        pause(e);
        if (e.started) {
            surfaces(e, false);
            e.controller.stop();
            e.started = false;
        }
    }

    private void destroy(Entry e) {
        stop(e);
        e.controller.destroy();
        stack.remove(e);
    }

    /** As on a phone: a shown screen's SurfaceViews get their surface, a hidden screen's lose it. */
    private static void surfaces(Entry e, boolean shown) {
        if (e.surface == shown) {
            return;
        }
        e.surface = shown;
        List<SurfaceView> views = new ArrayList<>();
        surfaceViews(e.activity.getWindow().getDecorView(), views);
        for (SurfaceView v : views) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                if (shown) {
                    cb.surfaceCreated(holder);
                    cb.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
                } else {
                    cb.surfaceDestroyed(holder);
                }
            }
        }
    }

    private static void surfaceViews(View v, List<SurfaceView> out) {
        // A visible SurfaceView gets its surface even inside a hidden parent, and one made visible
        // after the screen is shown gets none until the screen is shown again; a phone follows the
        // view's real visibility.
        if (v instanceof SurfaceView && v.getVisibility() == View.VISIBLE) {
            out.add((SurfaceView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                surfaceViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Takes finished activities off the stack, answers their callers and resumes the new top. */
    private boolean reapFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i >= stack.size()) {
                continue;
            }
            Entry e = stack.get(i);
            if (!finishing(e)) {
                continue;
            }
            changed = true;
            boolean wasTop = e == top();
            pause(e);
            stack.remove(e);
            if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
                ShadowActivity s = shadowOf(e.activity);
                shadowOf(e.caller.activity).receiveResult(e.intent, s.getResultCode(), s.getResultIntent());
            }
            Entry below = top();
            if (wasTop && below != null) {
                if (!below.started) {
                    below.controller.restart();
                    below.started = true;
                }
                if (!below.resumed) {
                    below.controller.resume();
                    below.resumed = true;
                    below.controller.topActivityResumed(true);
                    surfaces(below, true);
                }
            }
            stack.add(e); // destroy() removes it again
            destroy(e);
            if (stack.isEmpty()) {
                events.add("app closed: no activity left (use start <Activity>)");
            }
        }
        return changed;
    }

    /** Starts what the app asked for: its own services and activities. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean follow() throws Exception {
        boolean changed = false;
        Intent si;
        while ((si = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            ComponentName cn = si.getComponent();
            if (cn == null || !pkg.equals(cn.getPackageName())) {
                continue;
            }
            // A service that called stopSelf stays here, not destroyed, until recents, and a later
            // start reuses it; on a phone it gets onDestroy at once and a later start creates a
            // new instance.
            ServiceController<?> sc = services.get(cn.getClassName());
            if (sc == null) {
                Class<?> cls = Class.forName(cn.getClassName());
                sc = Robolectric.buildService((Class) cls, si).create();
                services.put(cn.getClassName(), sc);
                events.add("service started: " + cls.getSimpleName());
            } else {
                sc.withIntent(si);
            }
            // The start id passed is the number of distinct services so far, not a count that
            // rises with each start of this service as on a phone.
            sc.startCommand(0, services.size());
        }
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            changed = true;
            startIntent(next.intent, next.requestCode);
        }
        return reapFinished() || changed;
    }

    /* ------------------------------------------------------------------ waiting */

    private void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until network replies are in and nothing moves (about 5 s at most). */
    private void settle() throws Exception {
        long end = System.nanoTime() + 5_000_000_000L;
        int quiet = 0;
        while (System.nanoTime() < end) {
            idleMain();
            boolean changed = follow();
            idleMain();
            // Network replies are waited for only about 5 s of host time; a later reply shows up
            // only after a later action.
            if (changed || pendingRequests() > 0) {
                quiet = 0;
            } else if (++quiet >= 5) {
                break;
            }
            Thread.sleep(20);
        }
    }

    private int pendingRequests() {
        try {
            Object queue = VolleyManager.getInstance(app).getRequestQueue();
            for (Class<?> c = queue.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals("mCurrentRequests")) {
                        f.setAccessible(true);
                        Collection<?> set = (Collection<?>) f.get(queue);
                        synchronized (set) {
                            return set.size();
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // no queue to watch
        }
        return 0;
    }

    /* ------------------------------------------------------------------ the screen */

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** The dialogs showing over the activity, bottom first. */
    private List<Dialog> dialogsOf(Activity a) {
        List<Dialog> result = new ArrayList<>();
        if (a == null) {
            return result;
        }
        try {
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                Object cb = windowCallback(root);
                if (cb instanceof Dialog) {
                    Dialog d = (Dialog) cb;
                    if (d.isShowing() && activityOf(d.getContext()) == a && !result.contains(d)) {
                        result.add(d);
                    }
                }
            }
        } catch (Throwable t) {
            for (Dialog d : dialogFragments(a).keySet()) {
                if (d.isShowing()) {
                    result.add(d);
                }
            }
            Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && activityOf(latest.getContext()) == a && !result.contains(latest)) {
                result.add(latest);
            }
        }
        return result;
    }

    /** The Dialog or Activity behind a window's root view (unwrapping AppCompat's callback wrapper). */
    private static Object windowCallback(View root) throws Exception {
        Object cb = null;
        for (Class<?> c = root.getClass(); c != null && cb == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Window.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Window w = (Window) f.get(root);
                    cb = w == null ? null : w.getCallback();
                    break;
                }
            }
        }
        for (int i = 0; i < 5 && cb != null && !(cb instanceof Dialog) && !(cb instanceof Activity); i++) {
            Object inner = null;
            for (Class<?> c = cb.getClass(); c != null && inner == null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Window.Callback.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        inner = f.get(cb);
                        break;
                    }
                }
            }
            cb = inner;
        }
        return cb;
    }

    /** Support-library dialog fragments of the activity, by their dialog. */
    private static Map<Dialog, String> dialogFragments(Activity a) {
        Map<Dialog, String> result = new IdentityHashMap<>();
        if (a instanceof android.support.v4.app.FragmentActivity) {
            collectDialogFragments(((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager(), result);
        }
        return result;
    }

    private static void collectDialogFragments(android.support.v4.app.FragmentManager fm, Map<Dialog, String> result) {
        for (android.support.v4.app.Fragment f : fm.getFragments()) {
            if (f == null) {
                continue;
            }
            if (f instanceof android.support.v4.app.DialogFragment
                    && ((android.support.v4.app.DialogFragment) f).getDialog() != null) {
                result.put(((android.support.v4.app.DialogFragment) f).getDialog(), f.getClass().getSimpleName());
            }
            if (f.isAdded()) {
                collectDialogFragments(f.getChildFragmentManager(), result);
            }
        }
    }

    private String dialogName(Dialog d, Map<Dialog, String> fragments) {
        String name = fragments.get(d);
        return name != null ? name + " (dialog fragment)" : d.getClass().getSimpleName();
    }

    /** The view with that id name, in the top dialog (dialogs are modal) or else the activity. */
    private View findView(String idName, int nth) {
        Activity a = current();
        if (a == null) {
            throw new IllegalStateException("no screen is showing");
        }
        List<Dialog> dialogs = dialogsOf(a);
        View root = dialogs.isEmpty() ? a.getWindow().getDecorView()
                : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
        List<View> found = new ArrayList<>();
        collect(root, idName, found);
        if (found.size() >= nth) {
            return found.get(nth - 1);
        }
        throw new IllegalArgumentException((found.isEmpty() ? "no visible view named " : "only " + found.size() + " views named ")
                + idName + (dialogs.isEmpty() ? " on " + a.getClass().getSimpleName() : " in the dialog on top"));
    }

    /** "<id> [n]" or else a button's label ("tap Sign in"). */
    private View findTarget(String rest) {
        if (rest.isEmpty()) {
            throw new IllegalArgumentException("missing id");
        }
        String[] t = rest.split("\\s+");
        IllegalArgumentException notFound = null;
        if (t.length == 1 || (t.length == 2 && t[1].matches("\\d+"))) {
            try {
                return findView(t[0], t.length == 2 ? Integer.parseInt(t[1]) : 1);
            } catch (IllegalArgumentException e) {
                notFound = e;
            }
        }
        String label = rest.replaceAll("^\"|\"$", "");
        Activity a = current();
        List<Dialog> dialogs = dialogsOf(a);
        View root = dialogs.isEmpty() ? a.getWindow().getDecorView()
                : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
        View v = findByLabel(root, label);
        if (v != null) {
            return v;
        }
        throw notFound != null ? notFound : new IllegalArgumentException("no visible view labelled \"" + label + "\"");
    }

    /** The first clickable view labelled so (a label inside a clickable row counts for the row). */
    private static View findByLabel(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().trim().equalsIgnoreCase(label)) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.isClickable() || c.getParent() instanceof AdapterView) {
                    return c;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = firstUncovered((ViewGroup) v); i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByLabel(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void collect(View v, String idName, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = idName(v);
        if (idName.equals(name) && !(idName.equals("_") && !(v instanceof EditText))) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = firstUncovered(g); i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), idName, found);
            }
        }
    }

    private String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID) {
            return "_";
        }
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (Throwable t) {
            return "0x" + Integer.toHexString(id);
        }
    }

    private void printScreen(int n, String action) {
        Activity a = current();
        List<Dialog> dialogs = dialogsOf(a);
        Map<Dialog, String> fragments = a == null ? new IdentityHashMap<Dialog, String>() : dialogFragments(a);
        String name = a != null ? a.getClass().getSimpleName() : atHome ? "(home screen)" : "(no activity)";
        String header = name;
        if (!dialogs.isEmpty()) {
            header += " + " + dialogName(dialogs.get(dialogs.size() - 1), fragments);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("== [").append(n).append("] ").append(action).append(" -> ").append(header).append('\n');
        for (String e : events) {
            sb.append("   ").append(e.replace("\n", "\n     ")).append('\n');
        }
        events.clear();
        if (a != null) {
            sb.append("   screen ").append(name).append(":\n");
            walk(a.getWindow().getDecorView(), sb);
            for (Dialog d : dialogs) {
                sb.append("   dialog ").append(dialogName(d, fragments)).append(":\n");
                walk(d.getWindow().getDecorView(), sb);
            }
        }
        int toasts = ShadowToast.shownToastCount();
        if (toasts > toastCount) {
            sb.append("   toast: \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        }
        toastCount = toasts;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification note : shadowOf(nm).getAllNotifications()) {
            sb.append("   notification: \"").append(note.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append("\" - \"").append(note.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
        }
        if (a != null) {
            String png = savePng(n, name, a, dialogs);
            if (png != null) {
                sb.append("   png: ").append(png).append('\n');
            }
        }
        out(sb.toString());
    }

    private void walk(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String cls = v.getClass().getName();
        if (cls.contains("SnackbarLayout") || cls.contains("SnackbarContentLayout")) {
            List<String> texts = new ArrayList<>();
            texts(v, texts);
            sb.append("     snackbar: ").append(String.join(" | ", texts)).append('\n');
            return;
        }
        String id = idName(v);
        if (v instanceof WebView) {
            sb.append("     web ").append(id).append(": ").append(webText((WebView) v)).append('\n');
            return;
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            String text = e.getText().toString();
            int variation = e.getInputType() & InputType.TYPE_MASK_VARIATION;
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                    || variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
                text = text.replaceAll(".", "*");
            }
            sb.append("     field ").append(id).append(": \"").append(text).append('"');
            if (e.getHint() != null) {
                sb.append("  (hint \"").append(e.getHint()).append("\")");
            }
            sb.append('\n');
            return;
        }
        if (v instanceof CompoundButton) {
            CompoundButton c = (CompoundButton) v;
            sb.append("     check ").append(id).append(c.isChecked() ? " [x] " : " [ ] ")
                    .append(quote(c.getText())).append('\n');
            return;
        }
        if (v instanceof Button || (v.hasOnClickListeners() && v.isClickable())) {
            StringBuilder label = new StringBuilder();
            if (v instanceof TextView) {
                label.append(quote(((TextView) v).getText()));
            } else if (v.getContentDescription() != null) {
                label.append("(").append(v.getContentDescription()).append(")");
            }
            sb.append("     button ").append(id).append(label.length() > 0 ? " " : "").append(label)
                    .append(v.isEnabled() ? "" : " (disabled)").append('\n');
            if (!(v instanceof ViewGroup)) {
                return;
            }
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                sb.append("     text").append(id.equals("_") ? "" : " " + id).append(": ")
                        .append(quote(t)).append('\n');
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = firstUncovered(g); i < g.getChildCount(); i++) {
                walk(g.getChildAt(i), sb);
            }
        }
    }

    /** Children drawn before an opaque child that covers the whole group are hidden (stacked fragments). */
    private static int firstUncovered(ViewGroup g) {
        int w = g.getWidth();
        int h = g.getHeight();
        if (w == 0 || h == 0) {
            return 0;
        }
        // A child under an opaque sibling that fills the group is treated as absent, so tap cannot
        // find it, even where a phone would pass the touch down to it.
        for (int i = g.getChildCount() - 1; i > 0; i--) {
            View c = g.getChildAt(i);
            if (c.getVisibility() == View.VISIBLE && c.getLeft() <= 0 && c.getTop() <= 0
                    && c.getRight() >= w && c.getBottom() >= h && c.getBackground() != null
                    && c.getBackground().getOpacity() == PixelFormat.OPAQUE) {
                return i;
            }
        }
        return 0;
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(v instanceof Button ? "[" + t + "]" : "\"" + t + "\"");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String webText(WebView w) {
        try {
            org.robolectric.shadows.ShadowWebView s = shadowOf(w);
            String data = null;
            if (s.getLastLoadDataWithBaseURL() != null) {
                data = s.getLastLoadDataWithBaseURL().data;
            } else if (s.getLastLoadData() != null) {
                data = s.getLastLoadData().data;
            }
            if (data != null) {
                String plain = data.replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                return "\"" + (plain.length() > 300 ? plain.substring(0, 300) + "..." : plain) + "\"";
            }
            return s.getLastLoadedUrl() == null ? "(empty)" : "url " + s.getLastLoadedUrl();
        } catch (Throwable t) {
            return "(?)";
        }
    }

    private static String quote(CharSequence t) {
        return "\"" + (t == null ? "" : t.toString().replace("\n", "\\n")) + "\"";
    }

    /** Best-effort picture of the screen with its dialogs centred on top. */
    private String savePng(int n, String name, Activity a, List<Dialog> dialogs) {
        try {
            View decor = a.getWindow().getDecorView();
            int w = a.getResources().getDisplayMetrics().widthPixels;
            int h = a.getResources().getDisplayMetrics().heightPixels;
            layoutIfNeeded(decor, w, h);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            decor.draw(canvas);
            for (Dialog d : dialogs) {
                View dv = d.getWindow().getDecorView();
                layoutIfNeeded(dv, w * 9 / 10, h * 9 / 10);
                // Each dialog is drawn over a fixed 0x99000000 dim and centred, at most 90% of the
                // screen, whatever the dialog window's own gravity, size or dim amount.
                canvas.drawColor(0x99000000);
                int save = canvas.save();
                canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restoreToCount(save);
            }
            File file = new File(screensDir, String.format(Locale.ROOT, "%02d-%s.png", n, name));
            try (FileOutputStream os = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            return "target/screens/" + file.getName();
        } catch (Throwable t) {
            return null;
        }
    }

    private static void layoutIfNeeded(View v, int w, int h) {
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
    }

    private static String describe(Throwable t) {
        StringBuilder sb = new StringBuilder();
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        sb.append(t);
        if (root != t) {
            sb.append("\n  caused by ").append(root);
        }
        StackTraceElement[] trace = root.getStackTrace();
        for (int i = 0, shown = 0; i < trace.length && shown < 6; i++) {
            if (trace[i].getClassName().startsWith("com.solbevio") || shown < 2) {
                sb.append("\n    at ").append(trace[i]);
                shown++;
            }
        }
        return sb.toString();
    }

    private static void out(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
