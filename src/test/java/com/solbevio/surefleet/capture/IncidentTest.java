/*
 * Crash-flow tests on the dashcam screen, built on VideoScreenTest. driving starts a paid
 * recording at 10 m/s. A 2.1 g shake, or the report button, then starts a capture. The tests check
 * the stored Accident and the upload intent, the processing, false-detection and crash dialogs,
 * the alert sound, and the Inspection made when a report is chosen. They also cover saving after
 * the screen was left, cancel, and the 20-second dialog timeout.
 */
package com.solbevio.surefleet.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.ReportAccidentActivity;
import com.solbevio.surefleet.activity.VideoScreenTest;
import com.solbevio.surefleet.model.Accident;
import com.solbevio.surefleet.model.Inspection;
import com.solbevio.surefleet.model.Telemetry;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class IncidentTest extends VideoScreenTest {

    /** Records at 10 m/s, with a few camera frames sampled for speed. */
    private void driving() throws Exception {
        driver(true);
        open();
        fix(10f);
        tap(screen, R.id.btn_record);
        // null is passed as the texture; the calls count only as frames.
        for (int i = 0; i < 3; i++) screen.onFrameAvailable(null);
        waitFor(() -> true);
    }

    /**
     * The first stored Accident. Each test here triggers at most one capture.
     */
    private Accident accident() {
        return Realm.getDefaultInstance().where(Accident.class).findFirst();
    }

    /** An impact stores the Accident, saves the clip 10 s later, and (speed kept) flags a false detection. */
    @Test
    public void impactSavesClipAndSpotsFalseDetection() throws Exception {
        driving();
        // 2.1 g becomes about 20.59 m/s² on the Y axis through shake.
        shake(2.1f);
        // The processing dialog appears at once on impact, before the clip is saved.
        assertNotNull(dialog("processing_dialog"));
        Accident accident = accident();
        assertEquals(51.5, accident.getLatitude(), 1e-9);
        assertEquals(-0.12, accident.getLongitude(), 1e-9);
        // The report URL ends in a path built from the Accident's uuid.
        assertTrue(accident.getReportUrlValue().endsWith("/4Sight/" + accident.getUuid() + ".mp4"));
        Intent upload = saveClip();
        // The upload's "single" extra carries the Accident uuid, which links the upload to the
        // record.
        assertEquals(accident.getUuid(), upload.getStringExtra("single"));
        // The Telemetry row is found by a sessionId equal to the Accident uuid. Its provider is
        // then compared as an exact string, leading space included.
        Telemetry speed = Realm.getDefaultInstance().where(Telemetry.class)
                .equalTo("sessionId", accident.getUuid()).findFirst();
        assertEquals(" 22.369", speed.getProvider());
        // Once saved, the processing dialog is gone. With speed still 10 m/s, the false-detection
        // dialog shows and the Accident is archived.
        assertNull(dialog("processing_dialog"));
        assertNotNull(dialog("false_detection_dialog"));
        assertTrue(accident().realmGetArchived());
        // Reporting from the false-detection dialog still leads to the crash dialog.
        tapIn("false_detection_dialog", R.id.report_incident_button);
        assertNotNull(dialog("crash_dialog"));
    }

    /** A speed drop after the impact sounds the alert and asks about the crash. */
    @Test
    public void speedDropSoundsAlertAndShowsCrashDialog() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // A 60-second duration for any source lets the alert player prepare and start. The create
        // listener collects each player's shadow so its state can be read.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        driving();
        shake(2.1f);
        // Speed drops from 10 m/s to 0 after the impact.
        fix(0f);
        saveClip();
        assertNull(dialog("false_detection_dialog"));
        assertNotNull(dialog("crash_dialog"));
        // The first MediaPlayer created is taken to be the alert.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /** Report button, then report: the Inspection is made for the Accident and the report opens. */
    @Test
    public void reportOpensAccidentReport() throws Exception {
        driving();
        // The report button starts a capture without any impact.
        tap(screen, R.id.btn_report);
        saveClip();
        tapIn("crash_dialog", R.id.return_report);
        Intent next = nextScreen(screen);
        assertEquals(ReportAccidentActivity.class.getName(), next.getComponent().getClassName());
        Inspection report = Realm.getDefaultInstance().where(Inspection.class)
                .equalTo("title", next.getStringExtra("ACCIDENT_UUID")).findFirst();
        // The Inspection is found by a title equal to the ACCIDENT_UUID extra. Its owner must be
        // the Accident named by VIDEO_UUID, and its location the driver's vehicle registration.
        assertEquals(next.getStringExtra("VIDEO_UUID"), report.getOwner().getUuid());
        assertEquals("AB12CDE", report.getLocation());
        assertEquals(report.getTitle(), accident().getType().getTitle());
        waitForEvent("ACCIDENT_REPORT_INITIATED");
    }

    /** Left before the clip is saved, the screen saves it once it is back and its encoder with it. */
    @Test
    public void leavingBeforeTheSaveSavesOnReturn() throws Exception {
        driving();
        shake(2.1f);
        // Paused and stopped before the 10 seconds pass, so the delayed save comes due while the
        // screen is stopped.
        controller.pause().stop();
        advance(Duration.ofSeconds(10));
        controller.restart().resume();
        // The fake holder does not fire callbacks on resume, so the surface is created again by
        // hand.
        showSurface();
        assertEquals(accident().getUuid(), saveClip().getStringExtra("single"));
    }

    @Test
    public void cancelGoesBackToRecording() throws Exception {
        driving();
        tap(screen, R.id.btn_report);
        saveClip();
        tapIn("crash_dialog", R.id.return_cancel);
        assertNull(dialog("crash_dialog"));
        assertTrue(recording());
        waitForEvent("ACCIDENT_CANCELLED");
    }

    /** Unanswered for 20 s, the crash dialog goes and recording carries on; a new impact is caught. */
    @Test
    public void unansweredCrashDialogTimesOut() throws Exception {
        driving();
        tap(screen, R.id.btn_report);
        saveClip();
        // Moves past the crash dialog's 20-second limit.
        advance(Duration.ofSeconds(20));
        assertNull(dialog("crash_dialog"));
        assertTrue(recording());
        // A new impact after the timeout shows that detection is active again.
        shake(2.1f);
        assertNotNull(dialog("processing_dialog"));
    }
}
