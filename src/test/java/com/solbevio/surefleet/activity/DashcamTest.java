/*
 * Drives the dashcam screen through the video screen test helpers, which set up a driver with or
 * without a licence, open the screen, feed location fixes and motion, and look up dialogs by tag.
 * Tests cover camera choice and recording, and the payment gate for unlicensed drivers. They also
 * cover camera permission granted late, GPS off at open or switched off mid-recording, automatic
 * start with dimming, leaving while recording, and the header buttons. Events the screen logs are
 * awaited on the test server, not read from local state.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.solbevio.surefleet.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class DashcamTest extends VideoScreenTest {

    /** A subscribed driver's camera runs; record starts and stops, and the server hears both. */
    @Test
    public void subscribedDriverStartsAndStopsRecording() throws Exception {
        // Clearing Robolectric's camera list first means only the two cameras defined here exist:
        // id 0 faces front and id 1 faces back.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
        }
        driver(true);
        open();
        // Opening id 1 shows the screen picked the back-facing camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // A licensed driver never sees the payment dialog.
        assertNull(dialog("pay_dialog"));
        tap(screen, R.id.btn_record);
        assertTrue(recording());
        waitForEvent("STARTED_RECORDING");
        tap(screen, R.id.btn_record);
        assertFalse(recording());
        // The label returns to its idle text once recording stops.
        assertEquals("Tap to record", ((TextView) screen.findViewById(R.id.txt_record)).getText().toString());
        waitForEvent("STOPPED_RECORDING");
    }

    /** Licence gate: unpaid and unlicensed gets the payment dialog; paying goes through billing. */
    @Test
    public void unpaidDriverGetsPaymentDialog() throws Exception {
        driver(false);
        open();
        assertNotNull(dialog("pay_dialog"));
        waitForEvent("NOT_LICENSED");
        tapIn("pay_dialog", R.id.btn_pay);
        dialog("pay_dialog").getDialog().cancel();
        // Waiting until the tag no longer resolves makes sure the dialog is gone before record is
        // tapped, so the check below sees a newly shown dialog.
        waitFor(() -> dialog("pay_dialog") == null);
        tap(screen, R.id.btn_record);
        // Record is refused while unlicensed, and the payment dialog is shown again.
        assertFalse(recording());
        assertNotNull(dialog("pay_dialog"));
        tapIn("pay_dialog", R.id.btn_details);
        // Launches the intent the details button started, so the subscription screen is built from
        // the extras the dashcam sent.
        SubscriptionActivity details = launch(SubscriptionActivity.class, nextScreen(screen));
        assertTrue(details.getSupportFragmentManager().findFragmentByTag("subscription").isVisible());
    }

    /** Camera allowed at the prompt, after the surface was made: the preview still starts. */
    @Test
    public void cameraAllowedLaterStartsPreview() throws Exception {
        driver(true);
        // Denying at open means the camera surface exists before the permission does.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        open();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand with the screen's camera request code, so the preview
        // must start from this callback alone.
        screen.onRequestPermissionsResult(9222, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The camera field is private, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void gpsOffAsksToTurnItOn() throws Exception {
        driver(true);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        // Picks the first showing dialog that has a standard message view, skipping any dialog
        // without one.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && d.findViewById(android.R.id.message) != null).findFirst().get();
        assertEquals(app.getString(R.string.gps_disabled_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is always true, so this call matters only for whatever it runs before
        // checking.
        waitFor(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextScreen(screen).getAction());
    }

    @Test
    public void gpsSwitchedOffStopsRecording() throws Exception {
        driver(true);
        open();
        tap(screen, R.id.btn_record);
        // Turning the provider off while recording must stop the recording and show a dialog
        // explaining why.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor(() -> true);
        assertFalse(recording());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString()
                .startsWith("So we can inform emergency services of your location"));
    }

    /** Driving at 5 mph or more starts recording; 15 s later the screen dims. */
    @Test
    public void drivingStartsRecordingAndDims() throws Exception {
        driver(true);
        open();
        fix(2.3f);
        shake(1f);
        assertTrue(recording());
        // The clock is moved on 15 s; the brightness is then compared with a 0.001 tolerance.
        advance(Duration.ofSeconds(15));
        assertEquals(0.07f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void leavingWhileRecordingNotifies() throws Exception {
        driver(true);
        open();
        tap(screen, R.id.btn_record);
        // Pausing then stopping the activity plays the user leaving the app with recording on.
        controller.pause().stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The warning is posted as notification id 0, and an alarm is scheduled as well, as
        // checked below.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("4Sight is no longer recording. Please re-enter the app to resume.",
                n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void accountAndHelpButtons() throws Exception {
        driver(true);
        open();
        tap(screen, R.id.img_account);
        assertEquals(SettingsActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
        tap(screen, R.id.img_demo_video);
        // The help button passes VideoActivity as the class to return to.
        assertEquals(VideoActivity.class, nextScreen(screen).getSerializableExtra("redirect_class"));
    }
}
