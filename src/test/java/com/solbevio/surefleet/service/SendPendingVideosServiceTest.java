/*
 * Tests the service that uploads recorded clips with their speed samples and files, plus accident
 * reports. storeClip writes a 2048-byte file under external storage and saves an Accident with two
 * Telemetry rows in one Realm transaction. send starts the service, optionally with a "single"
 * uuid, and blocks until the service stops itself, so the assertions see a finished run. Results
 * are checked both in the stored records (isSynced, report status) and in what the server
 * collected under "videos", "uploads", "accidents" and "devices".
 */
package com.solbevio.surefleet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.model.Accident;
import com.solbevio.surefleet.model.Inspection;
import com.solbevio.surefleet.model.Telemetry;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

public class SendPendingVideosServiceTest extends AppTest {

    @Before
    public void signedIn() {
        // Manufacturer and model are set before sign-in, because the device is registered at
        // sign-in and the first test reads the model string from that registration.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 3");
        signIn("ada@example.com", "secret123");
    }

    /** A saved clip as VideoActivity stores it: the Accident, its file and two speed samples. */
    private static String storeClip(boolean falseAlarm) throws Exception {
        String uuid = UUID.randomUUID().toString();
        // The leading slash in the child name still resolves inside the external storage
        // directory.
        File dir = new File(Environment.getExternalStorageDirectory(), "/4Sight/");
        dir.mkdirs();
        File file = new File(dir, uuid + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 2048 zero bytes; the first test expects the server to report exactly this
            // file size.
            out.write(new byte[2048]);
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Accident clip = new Accident();
            clip.setUuid(uuid);
            clip.setResolved(false);
            clip.setReportUrl(file.getAbsolutePath());
            clip.setLatitude(51.5);
            clip.setLongitude(-0.12);
            clip.setStartTime(new Date());
            // The falseAlarm argument goes into the archived flag, and clips stored with true must
            // not be sent.
            clip.realmSetArchived(falseAlarm);
            r.copyToRealm(clip);
            // Each speed string has a leading space and three decimals. The first test expects the
            // second one as "12.500", with no space.
            for (String speed : new String[] {" 30.000", " 12.500"}) {
                Telemetry sample = new Telemetry();
                sample.setDeviceId(UUID.randomUUID().toString());
                // The session id is set to the clip's uuid, which links both samples to this clip.
                sample.setSessionId(uuid);
                sample.setProvider(speed);
                sample.setRecordedAt("00:00:00.000");
                sample.setNote("00:00:01.000");
                r.copyToRealm(sample);
            }
        });
        realm.close();
        return uuid;
    }

    /** Starts the service as VideoActivity does and waits until it stops itself. */
    private static void send(String single) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendPendingVideosService.class);
        if (single != null) intent.putExtra("single", single);
        // startCommand(0, 1) passes flags 0 and start id 1, the same as one ordinary start.
        SendPendingVideosService service = Robolectric.buildService(SendPendingVideosService.class, intent).create().startCommand(0, 1).get();
        // Blocking until stopSelf means each send call covers the service's whole run before the
        // next step.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private static boolean synced(String uuid) {
        return Realm.getDefaultInstance().where(Accident.class).equalTo("uuid", uuid).findFirst().isSynced();
    }

    private int sent(String collection) {
        return server.received(collection).size();
    }

    /** A clip goes with its speeds, then its file; a report goes too; both are marked. */
    @Test
    public void sendsClipWithSpeedsThenFileAndReport() throws Exception {
        String clip = storeClip(false);
        String accident = UUID.randomUUID().toString();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Inspection report = new Inspection();
            // The report gets its own uuid. The clip uuid set through setNotes is expected at the
            // server as video_uuid.
            report.putTitle(accident);
            report.setNotes(clip);
            report.setLocation("AB12CDE");
            r.copyToRealm(report);
        });
        send(null);
        assertTrue(synced(clip));
        assertEquals("sent", realm.where(Inspection.class).findFirst().getStatus());

        JsonObject video = server.received("videos").get(0);
        assertEquals(clip, video.get("uuid").getAsString());
        // Index 1 is the second stored sample, whose speed was " 12.500".
        assertEquals("12.500", video.getAsJsonArray("speeds").get(1).getAsJsonObject().get("speed").getAsString());
        assertEquals(2048, video.getAsJsonObject("file").get("size").getAsInt());
        JsonObject report = server.received("accidents").get(0);
        assertEquals(clip, report.get("video_uuid").getAsString());
        assertEquals("AB12CDE", report.get("registration").getAsString());
        // The device registered at sign-in names its model as a user reads it.
        assertEquals("Google Pixel 3", server.received("devices").get(0).get("device_model").getAsString());
    }

    /** A refused upload leaves the clip unsynced, and the next start sends it. */
    @Test
    public void failedUploadIsSentOnNextStart() throws Exception {
        String clip = storeClip(false);
        server.setFailure(500);
        send(null);
        assertFalse(synced(clip));
        server.setFailure(0);
        send(null);
        assertTrue(synced(clip));
        // After two starts the server holds exactly one upload, so the refused attempt left no
        // upload entry and the retry was not sent twice.
        assertEquals(1, sent("uploads"));
    }

    /** False-alarm clips stay on the phone. */
    @Test
    public void falseAlarmIsNotSent() throws Exception {
        String alarm = storeClip(true);
        String real = storeClip(false);
        send(null);
        assertTrue(synced(real));
        assertFalse(synced(alarm));
        // Only the real clip reaches the "videos" collection; the archived clip stays unsynced.
        assertEquals(1, sent("videos"));
    }

    /** With `single`, only that clip is sent. */
    @Test
    public void singleSendsOnlyThatClip() throws Exception {
        String other = storeClip(false);
        String clip = storeClip(false);
        send(clip);
        assertTrue(synced(clip));
        // The other clip was stored first, yet it stays unsent, so the "single" extra limits the
        // run to the named uuid.
        assertFalse(synced(other));
        assertEquals(1, sent("videos"));
    }
}
