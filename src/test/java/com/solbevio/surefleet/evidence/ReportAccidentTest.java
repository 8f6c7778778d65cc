/*
 * Tests the step-by-step accident report in ReportAccidentActivity. startReport stores an Accident
 * and its Inspection the way the dashcam does, then launches the screen; the helpers act on
 * whichever fragment sits in fragment_container. The flow runs: confirm the vehicle (or enter
 * another's registration), the drivers list, three photo screens, the witnesses, then Next. Next
 * hands the report to SendPendingVideosService and shows a success or failure dialog that leads
 * back to VideoActivity. Other tests cover validation, in-place edits, the back stack, recreation,
 * photo storage and deletion, delayed photo saves, and Realm closing.
 */
package com.solbevio.surefleet.evidence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.ReportAccidentActivity;
import com.solbevio.surefleet.activity.VideoActivity;
import com.solbevio.surefleet.model.Accident;
import com.solbevio.surefleet.model.Contact;
import com.solbevio.surefleet.model.Inspection;
import com.solbevio.surefleet.model.Review;
import com.solbevio.surefleet.model.User;
import com.solbevio.surefleet.service.SendPendingVideosService;
import com.solbevio.surefleet.view.NumberPlateView;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class ReportAccidentTest extends AppTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own uuid, which is used as
     * the Inspection title.
     */
    private final String accidentUuid = UUID.randomUUID().toString();
    /**
     * One Realm on the test thread, shared by the setup transaction, the helpers and the
     * assertions.
     */
    private final Realm realm = Realm.getDefaultInstance();

    /** A saved clip and its report as VideoActivity's onReport stores them, then the report screen it opens. */
    private ReportAccidentActivity startReport() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // paths of an earlier test's files dir
        // Registers a 1-second duration for the upload alert resource, so a MediaPlayer set to
        // that source can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.upload_alert), new ShadowMediaPlayer.MediaInfo(1000, 0));
        signIn("ada@example.com", "secret123");
        String videoUuid = UUID.randomUUID().toString();
        // Stores records in this shape: the Accident's uuid is the video uuid, and the
        // Inspection's title is the accident uuid, its notes the video uuid and its owner the
        // Accident.
        realm.executeTransaction(r -> {
            Accident accident = new Accident();
            accident.setUuid(videoUuid);
            accident.setStartTime(new Date());
            r.copyToRealm(accident);
            Inspection inspection = new Inspection();
            inspection.putTitle(accidentUuid);
            inspection.setNotes(videoUuid);
            inspection.setOwner(accident);
            // The location is the signed-in user's vehicle registration, which the first screen
            // shows as the number plate.
            inspection.setLocation(r.where(User.class).equalTo("id", app.getStoredUserId()).findFirst().getVehicleRegistration());
            r.copyToRealm(inspection);
            accident.setType(r.where(Inspection.class).equalTo("title", accidentUuid).findFirst());
            accident.setLabel(accidentUuid);
        });
        Intent intent = new Intent(app, ReportAccidentActivity.class)
                .putExtra("VIDEO_UUID", videoUuid).putExtra("ACCIDENT_UUID", accidentUuid);
        ReportAccidentActivity screen = launch(ReportAccidentActivity.class, intent);
        while (nextScreen(screen) != null) ; // sign-in's own next screen
        return screen;
    }

    private Inspection report() {
        return realm.where(Inspection.class).equalTo("title", accidentUuid).findFirst();
    }

    /**
     * The fragment now in the container. Every helper below goes through it, so after a transition
     * they act on the new screen.
     */
    private static Fragment top(ReportAccidentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View find(ReportAccidentActivity screen, int id) {
        return top(screen).getView().findViewById(id);
    }

    /**
     * Idling the main looper runs the work the click posted before the next step.
     */
    private static void press(ReportAccidentActivity screen, int id) {
        find(screen, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(ReportAccidentActivity screen, int id, String text) {
        ((EditText) find(screen, id)).setText(text);
    }

    private static String text(ReportAccidentActivity screen, int id) {
        return ((TextView) find(screen, id)).getText().toString();
    }

    /** The row at position of the top screen's list, as laid out on screen. */
    private static View row(ReportAccidentActivity screen, int listId, int position) {
        // Moves the clock 100 ms so the RecyclerView lays out. findViewByPosition returns null for
        // a row that has not been laid out.
        advance(Duration.ofMillis(100));
        return ((RecyclerView) find(screen, listId)).getLayoutManager().findViewByPosition(position);
    }

    private static void open(ReportAccidentActivity screen, int listId, int position) {
        row(screen, listId, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(ReportAccidentActivity screen) {
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the camera as the camera app would: a small JPEG in the EXTRA_OUTPUT file. */
    private void takePhoto(ReportAccidentActivity screen) throws Exception {
        // The camera request is read as a started-for-result intent. The file is written under the
        // same last path segment as its EXTRA_OUTPUT uri, where the app then looks for it.
        press(screen, R.id.new_image);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        try (FileOutputStream file = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        ViewGroup thumbnails = (ViewGroup) find(screen, R.id.image_list_layout);
        // The child count is taken before the result is delivered, because the photo is added
        // asynchronously.
        int before = thumbnails.getChildCount();
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> thumbnails.getChildCount() > before);
    }

    private static void addWitness(ReportAccidentActivity screen, int row, String surname) {
        open(screen, R.id.witness_list, row);
        fill(screen, R.id.witness_edit_first, "Wendy");
        fill(screen, R.id.witness_edit_surname, surname);
        fill(screen, R.id.witness_edit_contact, "07700900123");
        press(screen, R.id.btn_add);
    }

    /**
     * Confirms the vehicle, passes the drivers list, then submits the three photo screens with no
     * photos.
     */
    private static void toWitnesses(ReportAccidentActivity screen) {
        press(screen, R.id.btn_confirm);
        press(screen, R.id.btn_next);
        for (int i = 0; i < 3; i++) press(screen, R.id.btn_submit);
    }

    /**
     * Skips other started services until a SendPendingVideosService intent appears. If none was
     * started, getNextStartedService returns null and the loop throws.
     */
    private static Intent upload() {
        Intent started;
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(SendPendingVideosService.class.getName()));
        return started;
    }

    /**
     * Joins the text of every child, in order, into one string.
     */
    private static String plate(ViewGroup plate) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < plate.getChildCount(); i++) text.append(((TextView) plate.getChildAt(i)).getText());
        return text.toString();
    }

    /** Confirm the vehicle, add a driver, a photo of each kind and a witness; Next uploads, says so and returns. */
    @Test
    public void reportWalksThroughEvidenceAndUploads() throws Exception {
        ReportAccidentActivity screen = startReport();
        assertEquals("AB12CDE", plate((ViewGroup) find(screen, R.id.number_plate)));
        // A NumberPlateView built outside the screen must give the same text.
        assertEquals("AB12CDE", plate(new NumberPlateView(screen, "AB12CDE")));
        press(screen, R.id.btn_confirm);
        open(screen, R.id.driver_list, 0);
        fill(screen, R.id.driver_edit_reg, "XY99ZZZ");
        fill(screen, R.id.driver_edit_name, "Bob Other");
        press(screen, R.id.btn_add);
        assertEquals("Bob Other", ((TextView) row(screen, R.id.driver_list, 0).findViewById(R.id.witness_name)).getText());
        press(screen, R.id.btn_next);
        // One photo per photo screen, with submit moving on each time. This order yields the kinds
        // asserted below: your_vehicle, other_vehicle, road.
        for (int i = 0; i < 3; i++) {
            takePhoto(screen);
            press(screen, R.id.btn_submit);
        }
        addWitness(screen, 0, "Watcher");
        press(screen, R.id.btn_next);

        // The success dialog is already showing before the upload runs.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.return_success));
        // The service is built from the intent that Next started and run here directly, which is
        // what makes the upload happen.
        Robolectric.buildService(SendPendingVideosService.class, upload()).create().startCommand(0, 1);
        // Polls until the stored report's status is "sent".
        waitFor(() -> "sent".equals(report().getStatus()));
        JsonObject sent = server.received("accidents").get(0);
        assertEquals("Bob Other", sent.getAsJsonArray("drivers").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Watcher", sent.getAsJsonArray("witnesses").get(0).getAsJsonObject().get("surname").getAsString());
        assertEquals("[your_vehicle, other_vehicle, road]", sent.getAsJsonArray("photos_received").asList().stream()
                .map(p -> p.getAsJsonObject().get("kind").getAsString()).toList().toString());

        ShadowDialog.getLatestDialog().findViewById(R.id.return_success).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    /** Another vehicle needs its registration, which then becomes the report's. */
    @Test
    public void otherVehicleNeedsRegistration() {
        ReportAccidentActivity screen = startReport();
        press(screen, R.id.btn_other);
        // Submitting without a registration shows the required-fields message.
        press(screen, R.id.btn_submit);
        assertTrue(shownText(screen).contains("Please fill in the required fields"));
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick(); // Retry submits again
        assertTrue(top(screen) instanceof VehicleDetailsFragment);
        fill(screen, R.id.edit_vehicle_details_reg, "ZZ11AAA");
        press(screen, R.id.btn_submit);
        // The entered registration replaces the user's as the report's location.
        assertEquals("ZZ11AAA", report().getLocation());
        assertTrue(top(screen) instanceof DriversListFragment);
    }

    /** A driver needs a registration and a name; opening it again edits it in place. */
    @Test
    public void driverNeedsNameAndIsEditedInPlace() {
        ReportAccidentActivity screen = startReport();
        press(screen, R.id.btn_confirm);
        open(screen, R.id.driver_list, 0);
        fill(screen, R.id.driver_edit_reg, "XY99ZZZ");
        // With only the registration filled, an error shows and no Contact is stored.
        press(screen, R.id.btn_add);
        assertTrue(shownText(screen).contains("Please make sure you fill in a registration number"));
        assertEquals(0, realm.where(Contact.class).findAll().size());
        fill(screen, R.id.driver_edit_name, "Bob Other");
        press(screen, R.id.btn_add);
        open(screen, R.id.driver_list, 0);
        assertEquals("Bob Other", text(screen, R.id.driver_edit_name));
        // The button reading "Save driver" shows the form opened in edit mode.
        assertEquals("Save driver", text(screen, R.id.btn_add));
        fill(screen, R.id.driver_edit_name, "Rob Other");
        press(screen, R.id.btn_add);
        assertEquals("Rob Other", ((TextView) row(screen, R.id.driver_list, 0).findViewById(R.id.witness_name)).getText());
        // Still one contact, so saving the edit did not add another.
        assertEquals(1, report().getContacts().size());
    }

    /** Opening a witness again edits it in place. */
    @Test
    public void witnessIsEditedInPlace() {
        ReportAccidentActivity screen = startReport();
        toWitnesses(screen);
        addWitness(screen, 0, "Watcher");
        open(screen, R.id.witness_list, 0);
        assertEquals("Save witness", text(screen, R.id.btn_add));
        fill(screen, R.id.witness_edit_surname, "Watts");
        press(screen, R.id.btn_add);
        assertEquals("Wendy Watts", ((TextView) row(screen, R.id.witness_list, 0).findViewById(R.id.witness_name)).getText());
        // Adding and then editing one witness leaves one entry in the report's getPhotos list.
        assertEquals(1, report().getPhotos().size());
    }

    /** Without a connection Next shows the failure dialog, still hands the report to the upload, and OK returns. */
    @Test
    public void noConnectionShowsFailure() {
        ReportAccidentActivity screen = startReport();
        toWitnesses(screen);
        // With no active network info, the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        press(screen, R.id.btn_next);
        // The upload is still started even though the connection is gone.
        assertNotNull(upload());
        ShadowDialog.getLatestDialog().findViewById(R.id.return_failure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    /** Back (device or on-screen) steps back one screen; from the first it leaves for VideoActivity. */
    @Test
    public void backStepsThroughTheFlow() {
        ReportAccidentActivity screen = startReport();
        press(screen, R.id.btn_confirm);
        press(screen, R.id.btn_next);
        // Device back on the first photo screen returns to the drivers list. The on-screen back
        // image then returns to the vehicle screen without starting an activity.
        back(screen);
        assertTrue(top(screen) instanceof DriversListFragment);
        press(screen, R.id.backImage);
        assertTrue(top(screen) instanceof YourVehicleFragment);
        assertEquals(null, nextScreen(screen));
        back(screen);
        assertEquals(VideoActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Recreated (e.g. rotated) mid-flow, the screen stays where it was with the same back stack. */
    @Test
    public void recreatedScreenKeepsItsPlace() {
        // Reuses startReport's intent, so the new activity gets the same extras over the same
        // stored records.
        Intent intent = startReport().getIntent();
        ActivityController<ReportAccidentActivity> controller = Robolectric.buildActivity(ReportAccidentActivity.class, intent).setup();
        press(controller.get(), R.id.btn_confirm);
        ReportAccidentActivity screen = controller.recreate().get();
        assertTrue(top(screen) instanceof DriversListFragment);
        // Recreation must restore both the top fragment and the depth of the back stack.
        assertEquals(2, screen.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Each photo screen lists only its own kind when opened again. */
    @Test
    public void photoScreensListTheirOwnKind() throws Exception {
        ReportAccidentActivity screen = startReport();
        press(screen, R.id.btn_confirm);
        press(screen, R.id.btn_next);
        // One photo on the first photo screen, then submit, then two on the second. Two backs
        // return to the drivers list, and Next reopens the first photo screen.
        takePhoto(screen);
        press(screen, R.id.btn_submit);
        takePhoto(screen);
        takePhoto(screen);
        back(screen);
        back(screen);
        press(screen, R.id.btn_next);
        advance(Duration.ofMillis(100));
        // The thumbnails, then the add button.
        assertEquals(2, ((ViewGroup) find(screen, R.id.image_list_layout)).getChildCount());
        // The first screen's photo is stored through getDamages and the second screen's two
        // through getReviews.
        assertEquals(1, report().getDamages().size());
        assertEquals(2, report().getReviews().size());
        // Stored as the compressed copy.
        assertTrue(new File(report().getDamages().get(0).getComment()).getName().startsWith("tmp_"));
        // A long press deletes the photo: its thumbnail, record, link and file.
        File file = new File(report().getDamages().get(0).getComment());
        ((ViewGroup) find(screen, R.id.image_list_layout)).getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the long press is confirmed, the damage record, the file and the thumbnail go,
        // while the second screen's two records stay.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, report().getDamages().size());
        assertEquals(2, realm.where(Review.class).findAll().size());
        assertFalse(file.exists());
    }

    /** On the first photo screen, a photo is taken; its save waits until the returned task is run. */
    private static Runnable heldCapture(ReportAccidentActivity screen) {
        press(screen, R.id.btn_confirm);
        press(screen, R.id.btn_next);
        List<Runnable> saving = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(saving::add);
        press(screen, R.id.new_image);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        return saving.get(0);
    }

    /** A photo still being saved when its screen is left is kept. */
    @Test
    public void photoSavedAfterLeavingIsKept() {
        ReportAccidentActivity screen = startReport();
        Runnable save = heldCapture(screen);
        // Back leaves the photo screen before the held save runs. The save must still add the
        // damage record.
        back(screen);
        save.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, report().getDamages().size());
    }

    /** Add photo again while the last photo is still saving: the save keeps to its own file. */
    @Test
    public void nextCaptureWhileSavingKeepsItsFile() {
        ReportAccidentActivity screen = startReport();
        Runnable save = heldCapture(screen);
        press(screen, R.id.new_image);
        // The second capture's output uri is read before the first save runs. Its file must exist
        // afterwards, so the first save did not touch it.
        Uri next = shadowOf(screen).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        save.run();
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), next.getLastPathSegment()).exists());
    }

    /** The photo screens and the driver and witness lists read a Realm that is open while shown and closed when they go. */
    @Test
    public void screensCloseTheirRealmWhenTheyGo() {
        ReportAccidentActivity screen = startReport();
        press(screen, R.id.btn_confirm);
        Object drivers = ((RecyclerView) find(screen, R.id.driver_list)).getAdapter();
        press(screen, R.id.btn_next);
        // Reads the photo screen's "photos" field and then its "realm" field by reflection. The
        // test breaks if either field is renamed.
        Realm photos = ReflectionHelpers.getField(ReflectionHelpers.getField(top(screen), "photos"), "realm");
        assertFalse(photos.isClosed());
        for (int i = 0; i < 3; i++) press(screen, R.id.btn_submit);
        Object witnesses = ((RecyclerView) find(screen, R.id.witness_list)).getAdapter();
        open(screen, R.id.witness_list, 0); // the form replaces every screen under it
        assertTrue(photos.isClosed());
        assertTrue(ReflectionHelpers.<Realm>getField(drivers, "realm").isClosed());
        assertTrue(ReflectionHelpers.<Realm>getField(witnesses, "realm").isClosed());
    }

    /** On a narrow screen the vehicle buttons stack once and the layout settles. */
    @Test
    @Config(qualifiers = "w200dp")
    public void narrowScreenStacksVehicleButtons() {
        signIn("ada@example.com", "secret123");
        ShadowChoreographer.setPaused(true); // one frame per clock step, so a relayout loop cannot hang the test
        ReportAccidentActivity screen = launch(ReportAccidentActivity.class, new Intent(app, ReportAccidentActivity.class));
        // Three 100 ms steps give three paused frames for layout to settle.
        for (int i = 0; i < 3; i++) advance(Duration.ofMillis(100));
        // btn_confirm lying below btn_other means the buttons are stacked.
        assertTrue(find(screen, R.id.btn_confirm).getY() > find(screen, R.id.btn_other).getY());
        // No pending layout request on btn_other means the layout has settled rather than looping.
        assertFalse(find(screen, R.id.btn_other).isLayoutRequested());
    }
}
