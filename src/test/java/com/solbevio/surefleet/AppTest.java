/*
 * Base class for Robolectric tests that drive the app through its real screens against a local
 * FleetServer. Before each test the server is started and reset, test purchases are cleared, the
 * App is fetched and the LocalBroadcastManager singleton is dropped. Helpers then launch
 * activities, type and tap by view id, and read shown text or started intents. Replies and timers
 * are delivered on the main looper, so waitFor and advance are what let them run, and signIn and
 * sentEvent are built on these.
 */
package com.solbevio.surefleet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.solbevio.surefleet.activity.SignInActivity;

import device.FleetRouting;
import device.FleetServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: a fresh device (App, Realm) per test, with the fleet API stand-in on
 * loopback behind the app's own URLs, and nothing bought.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected FleetServer server;
    protected App app;

    @Before
    public void startDevice() {
        // Started and then reset, so users and received requests from an earlier test do not carry
        // over.
        server = FleetServer.start();
        server.reset();
        BillingClient.clearTestPurchases();
        // The App under test, for reaching system services and shadows.
        app = (App) RuntimeEnvironment.getApplication();
    }

    /** Local broadcasts start with no receivers: screens left open by earlier tests would take them. */
    @Before
    public void freshLocalBroadcasts() throws ReflectiveOperationException {
        // Clearing the singleton field makes the next getInstance build a new manager with no
        // receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Idles the main looper, where Volley and Realm answer, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms, idling the main looper each time, so replies that arrive from other
        // threads get delivered; waitFor(() -> true) just idles once.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs whatever the last satisfied check let through.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the device clock, running what falls due on the main looper. */
    protected static void advance(Duration duration) {
        // Moves Robolectric's clock forward, so delayed posts and timers fall due without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup drives the activity through create, start and resume, so it is visible and ready
        // for clicks.
        return controller.setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // Idled after the click so work it posted runs before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started, or null. */
    protected static Intent nextScreen(Activity activity) {
        // Consumes the recorded intent, so a second call returns the one started after it, or
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Texts of the TextViews shown in the activity's window (snackbars included), one a line. */
    protected static String shownText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        // A hidden view is skipped with its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Whether the fleet server has received a user event of this type. */
    protected boolean sentEvent(String type) {
        // Matches the event_type_const field of each body the server received on "events".
        return server.received("events").stream().anyMatch(e -> type.equals(e.get("event_type_const").getAsString()));
    }

    /** No network: the fleet hosts point at a closed loopback port until the next test starts. */
    protected static void cutNetwork() throws IOException {
        // Port 0 picks a free loopback port, and the try closes the socket at once, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(FleetRouting.PORT, String.valueOf(socket.getLocalPort()));
        }
    }

    /**
     * Signs a driver in through SignInActivity, as a user would, and waits until the app has stored
     * the token and moved on. Returns the user id the server gave.
     */
    protected String signIn(String email, String password) {
        // The user exists on the server before the screen opens, so the sign-in request can
        // succeed.
        String id = server.addUser("Ada", "Driver", email, password, "AB12CDE");
        SignInActivity screen = launch(SignInActivity.class);
        type(screen, R.id.edit_email, email);
        type(screen, R.id.edit_password, password);
        tap(screen, R.id.btn_sign_in);
        // Finishing is taken as the sign that the token was stored and the next screen started.
        waitFor(() -> screen.isFinishing());
        return id;
    }
}
