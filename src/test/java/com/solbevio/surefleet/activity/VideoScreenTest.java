/*
 * Base class for dashcam screen tests. driver prepares the user, permissions, a new
 * LocationTracker, an accelerometer and optionally a purchase. open builds VideoActivity and fires
 * its surface callbacks. fix and shake feed GPS and sensor input, and dialog, tapIn, recording,
 * saveClip and events inspect the results. Call driver before open, because the tracker,
 * permissions and purchase must exist when the screen starts. Call open before the input or dialog
 * helpers, which use screen and gps.
 */
package com.solbevio.surefleet.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.billingclient.api.BillingClient;
import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.LocationTracker;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.RequestHeaders;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/** Helpers for the dashcam screen's tests: a signed-in driver with camera, GPS and accelerometer. */
public abstract class VideoScreenTest extends AppTest {

    /**
     * The LocationManager held by the tracker made in driver. fix pushes simulated locations into
     * it, and it is null until driver runs.
     */
    protected LocationManager gps;
    /**
     * Kept so subclasses can drive the lifecycle directly (pause, stop, restart, resume).
     */
    protected ActivityController<VideoActivity> controller;
    protected VideoActivity screen;

    /** Signs a driver in and grants camera and location; paid adds a subscription purchase. */
    protected void driver(boolean paid) throws Exception {
        signIn("ada@example.com", "secret123");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // The tracker is a process-wide singleton: let this test's device make it, with permission.
        Field instance = LocationTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Takes the manager from the newly built tracker, so simulated locations reach the same
        // manager the screen listens to.
        gps = LocationTracker.getInstance(app).getLocationManager();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer, so getDefaultSensor finds one both for the screen and for shake.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        if (paid) BillingClient.addTestPurchase(RequestHeaders.subscriptionProductId);
    }

    /** Opens the dashcam screen and brings up its camera surface. */
    protected VideoActivity open() {
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        screen = controller.get();
        showSurface();
        return screen;
    }

    /** The camera surface is created, as when the screen is shown. */
    protected void showSurface() {
        SurfaceView view = screen.findViewById(R.id.continuousCapture_surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks by itself, so surfaceCreated is invoked on
        // each registered one. waitFor with an always-true condition is used only to let pending
        // work run.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        waitFor(() -> true);
    }

    /** A GPS fix at this speed (m/s), a second after the last (the app asks for 500 ms apart). */
    protected void fix(float speed) {
        // Each reading is stamped with the elapsed realtime after the clock has moved a second, so
        // consecutive readings carry increasing timestamps.
        advance(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Fixed coordinates. IncidentTest asserts that the stored Accident holds exactly these
        // values.
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        location.setSpeed(speed);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(location);
        waitFor(() -> true);
    }

    /** An accelerometer reading of g on the Y axis. */
    protected void shake(float g) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0f, g * SensorManager.GRAVITY_EARTH, 0f})
                .build());
        // Idles the main looper, so work posted by the sensor listeners is done before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The dialog shown under this tag, or null. */
    protected DialogFragment dialog(String tag) {
        DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null unless the fragment exists, has a dialog and that dialog is showing, so a
        // dismissed but still attached fragment counts as absent.
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    protected void tapIn(String tag, int id) {
        // Assumes the dialog is showing. If it is not, dialog returns null and this line throws
        // NullPointerException.
        dialog(tag).getDialog().findViewById(id).performClick();
        waitFor(() -> true);
    }

    protected boolean recording() {
        // isShown is true only when the dot and all of its ancestors are visible.
        return screen.findViewById(R.id.rec_dot).isShown();
    }

    /** Runs the delayed capture; the encoder saves on its own thread. Returns the upload asked for. */
    protected Intent saveClip() {
        // Moves the clock 10 seconds to reach the delayed capture.
        advance(Duration.ofSeconds(10));
        Intent[] upload = new Intent[1];
        // A one-element array lets the lambda keep its match. The first started service carrying a
        // "single" extra is returned, which may be an earlier one if the test already saved a
        // clip.
        waitFor(() -> (upload[0] = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.hasExtra("single")).findFirst().orElse(null)) != null);
        return upload[0];
    }

    /** The event types the server has received. */
    protected List<String> events() {
        // Event types in the order the server received them, with duplicates kept.
        return server.received("events").stream()
                .map(e -> e.get("event_type_const").getAsString()).collect(Collectors.toList());
    }

    protected void waitForEvent(String type) {
        waitFor(() -> events().contains(type));
    }
}
