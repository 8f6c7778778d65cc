/*
 * Gathers pending work in onStartCommand from one Realm read, turning each clip or report into a
 * Job whose JSON body and file paths are fixed before that Realm is closed. The Jobs of one start
 * go into an ArrayDeque that runNext sends one at a time, each Job calling its Done when its chain
 * of Volley requests ends. The static inFlight set keeps overlapping starts from queueing the same
 * key, and the running count stops the service only once every start's queue is empty. Accepted
 * items are marked by markClipSynced and markReportSent, each in its own short Realm transaction.
 */
package com.solbevio.surefleet.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solbevio.surefleet.VolleyManager;
import com.solbevio.surefleet.model.Accident;
import com.solbevio.surefleet.model.Contact;
import com.solbevio.surefleet.model.Inspection;
import com.solbevio.surefleet.model.Review;
import com.solbevio.surefleet.model.Telemetry;
import com.solbevio.surefleet.model.UserProfile;
import com.solbevio.surefleet.network.AccidentRequest;
import com.solbevio.surefleet.network.MultipartUploadRequest;
import com.solbevio.surefleet.network.VideoRequest;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends what the fleet server has not yet accepted: each saved clip (Accident) not synced and not a
 * false alarm, as VideoRequest metadata with its speed samples and then its file; then each
 * accident report (Inspection) not yet "sent", as an AccidentRequest with its drivers and
 * witnesses and then each photo. With extra "single" (a video UUID) only that clip is sent.
 * Requests are chained through Volley's callbacks, so the network work runs on Volley's threads
 * and the main thread never waits; the service stops when its last chain ends. An item is marked
 * only when the server accepted all of it, so a failure leaves it for the next start.
 */
public class SendPendingVideosService extends Service {

    private static final String TAG = "SendPendingVideos";
    private static final String API = "https://fleet-api.example/api/";
    private static final String SENT = "sent";
    /**
     * Indexed in the same order as the kinds list in reportJob: damages give "your_vehicle",
     * reviews "other_vehicle", comments "road".
     */
    private static final String[] PHOTO_KINDS = {"your_vehicle", "other_vehicle", "road"};

    /** Keys of the clips and reports being sent, so overlapping starts never send one twice. */
    private static final Set<String> inFlight = new HashSet<>();

    /**
     * Number of starts whose queues are still being worked through; each onStartCommand adds one
     * and runNext takes one off when that queue runs dry.
     */
    private int running;

    /**
     * Called once a Job's last request has answered, with true only if every request in its chain
     * was accepted.
     */
    private interface Done {
        void run(boolean accepted);
    }

    private abstract static class Job {
        /**
         * "clip " or "report " followed by the item's UUID, the form used in inFlight.
         */
        final String key;

        Job(String key) {
            this.key = key;
        }

        abstract void send(Done done);
    }

    /**
     * Maker and model as a user would read them, e.g. "Google Pixel 3"; the maker is not repeated
     * when the model already starts with it.
     */
    public static String getDeviceName() {
        // Null Build fields count as empty; an empty maker matches every model, so the model alone
        // is returned. Example: maker "maker", model "maker X1" gives "Maker X1", while model "X1"
        // gives "Maker X1" too, built from both parts.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String text) {
        // Guards charAt(0), which would throw on an empty string.
        if (text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, in which case everything pending is sent as if no "single" were
        // given.
        String single = intent == null ? null : intent.getStringExtra("single");
        ArrayDeque<Job> jobs = new ArrayDeque<>();

        Realm realm = Realm.getDefaultInstance();
        try {
            for (Accident clip : realm.where(Accident.class).equalTo("synced", false).findAll()) {
                // Clips whose archived flag is TRUE are skipped, and with "single" every clip but
                // the one with that UUID.
                if (Boolean.TRUE.equals(clip.realmGetArchived()) || (single != null && !single.equals(clip.getUuid()))) {
                    continue;
                }
                Job job = clipJob(realm, clip);
                // inFlight.add returns false when another start already has this key, so the item
                // is left to that start; a null Job means the clip file does not exist yet.
                if (job != null && inFlight.add(job.key)) {
                    jobs.add(job);
                }
            }
            if (single == null) {
                for (Inspection report : realm.where(Inspection.class).findAll()) {
                    if (SENT.equals(report.getStatus())) {
                        continue;
                    }
                    Job job = reportJob(report);
                    if (inFlight.add(job.key)) {
                        jobs.add(job);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not build an upload", e);
        } finally {
            // Closed before any request answers, which is why each Job carries plain JSON and
            // strings rather than Realm objects that would be unusable after close.
            realm.close();
        }

        // Counted even when the queue is empty; runNext then takes it straight back off and may
        // stop the service at once.
        running++;
        runNext(jobs);
        return START_NOT_STICKY;
    }

    private void runNext(final ArrayDeque<Job> jobs) {
        final Job job = jobs.poll();
        if (job == null) {
            if (--running == 0) {
                stopSelf();
            }
            return;
        }
        // The next Job is started only from this callback, so one start's Jobs go strictly one
        // after another.
        job.send(new Done() {
            @Override
            public void run(boolean accepted) {
                Log.d(TAG, job.key + (accepted ? " accepted" : " failed, left for the next start"));
                // Freed on failure too, so a later start can try this item again.
                inFlight.remove(job.key);
                runNext(jobs);
            }
        });
    }

    /** Null while the clip's file has not been written yet. */
    private Job clipJob(Realm realm, Accident clip) throws JSONException {
        final String uuid = clip.getUuid();
        // getReportUrlValue holds the clip's file path here.
        final File file = clip.getReportUrlValue() == null ? null : new File(clip.getReportUrlValue());
        if (uuid == null || file == null || !file.exists()) {
            return null;
        }
        JSONArray speeds = new JSONArray();
        // Speed samples are matched to the clip by sessionId equal to its UUID.
        for (Telemetry sample : realm.where(Telemetry.class).equalTo("sessionId", uuid).findAll()) {
            JSONObject speed = new JSONObject();
            speed.put("uuid", sample.realmGetDeviceId());
            speed.put("speed", sample.getProvider() == null ? null : sample.getProvider().trim());
            speed.put("start", sample.getRecordedAt());
            speed.put("end", sample.getNote());
            speeds.put(speed);
        }
        final JSONObject body = new JSONObject();
        body.put("uuid", uuid);
        body.put("accident_uuid", clip.getLabel());
        body.put("latitude", clip.getLatitude());
        body.put("longitude", clip.getLongitude());
        body.put("start_time", iso(clip.getStartTime()));
        body.put("file_name", file.getName());
        body.put("speeds", speeds);

        return new Job("clip " + uuid) {
            @Override
            void send(final Done done) {
                // Metadata goes first; the file upload is only sent after the server accepts it,
                // and synced is set only when both succeed.
                VideoRequest request = new VideoRequest(body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Map<String, String> params = new HashMap<>();
                        params.put("video_uuid", uuid);
                        upload(API + "videos/" + uuid + "/file", params, file, new Done() {
                            @Override
                            public void run(boolean accepted) {
                                if (accepted) {
                                    markClipSynced(uuid);
                                }
                                done.run(accepted);
                            }
                        });
                    }
                }, failed(done));
                VolleyManager.getInstance(SendPendingVideosService.this).addToRequestQueue(request);
            }
        };
    }

    private Job reportJob(Inspection report) throws JSONException {
        // getTitle serves as the report UUID, and markReportSent looks the report up by the same
        // field.
        final String uuid = report.getTitle();

        JSONArray drivers = new JSONArray();
        // Null lists give empty arrays rather than a missing key.
        if (report.getContacts() != null) {
            for (Contact driver : report.getContacts()) {
                JSONObject d = new JSONObject();
                d.put("uuid", driver.getFirstName());
                d.put("name", driver.getAddress());
                d.put("registration", driver.getPostcode());
                d.put("insurer", driver.getPhone());
                d.put("policy_number", driver.getCountry());
                drivers.put(d);
            }
        }
        JSONArray witnesses = new JSONArray();
        if (report.getPhotos() != null) {
            for (UserProfile witness : report.getPhotos()) {
                JSONObject w = new JSONObject();
                w.put("uuid", witness.getFirstName());
                w.put("first_name", witness.getEmail());
                w.put("surname", witness.getPhone());
                w.put("address", witness.getCity());
                w.put("contact", witness.getAddressLine());
                w.put("postcode", witness.getPostcode());
                witnesses.put(w);
            }
        }
        JSONArray photoList = new JSONArray();
        final List<String[]> photos = new ArrayList<>();
        List<RealmList<Review>> kinds = new ArrayList<>();
        kinds.add(report.getDamages());
        kinds.add(report.getReviews());
        kinds.add(report.getComments());
        // kind is the list's index, e.g. a photo from getReviews has kind 1 and is sent as
        // "other_vehicle".
        for (int kind = 0; kind < kinds.size(); kind++) {
            if (kinds.get(kind) == null) {
                continue;
            }
            for (Review photo : kinds.get(kind)) {
                JSONObject p = new JSONObject();
                p.put("uuid", photo.getTitle());
                p.put("kind", PHOTO_KINDS[kind]);
                photoList.put(p);
                // Each entry is {photo title, kind, getComment}, the third element being the file
                // path that sendPhotos opens.
                photos.add(new String[]{photo.getTitle(), PHOTO_KINDS[kind], photo.getComment()});
            }
        }
        final JSONObject body = new JSONObject();
        body.put("uuid", uuid);
        body.put("video_uuid", report.realmGetNotes());
        body.put("registration", report.getLocation());
        body.put("drivers", drivers);
        body.put("witnesses", witnesses);
        body.put("photos", photoList);

        return new Job("report " + uuid) {
            @Override
            void send(final Done done) {
                AccidentRequest request = new AccidentRequest(body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Photos start at index 0 only after the report itself has been accepted.
                        sendPhotos(uuid, photos, 0, new Done() {
                            @Override
                            public void run(boolean accepted) {
                                if (accepted) {
                                    markReportSent(uuid);
                                }
                                done.run(accepted);
                            }
                        });
                    }
                }, failed(done));
                VolleyManager.getInstance(SendPendingVideosService.this).addToRequestQueue(request);
            }
        };
    }

    /** photos: {photo UUID, kind, file path}; one at a time, stopping at the first refusal. */
    private void sendPhotos(final String accidentUuid, final List<String[]> photos, final int index, final Done done) {
        // Reached after the last photo, or at once when there are none, and counts as accepted.
        if (index == photos.size()) {
            done.run(true);
            return;
        }
        String[] photo = photos.get(index);
        File file = photo[2] == null ? null : new File(photo[2]);
        // A missing file is skipped without failing the Job, so the report can still be marked
        // sent without that photo.
        if (file == null || !file.exists()) {
            Log.w(TAG, "Photo file missing, skipped: " + photo[2]);
            sendPhotos(accidentUuid, photos, index + 1, done);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("accident_uuid", accidentUuid);
        params.put("photo_uuid", photo[0]);
        params.put("kind", photo[1]);
        upload(API + "accidents/" + accidentUuid + "/photos", params, file, new Done() {
            @Override
            public void run(boolean accepted) {
                if (accepted) {
                    sendPhotos(accidentUuid, photos, index + 1, done);
                } else {
                    done.run(false);
                }
            }
        });
    }

    private void upload(String url, Map<String, String> params, File file, final Done done) {
        // This constructor takes the error listener before the success listener.
        MultipartUploadRequest request = new MultipartUploadRequest(url, params, file, file.getName(), "file",
                failed(done), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        done.run(true);
                    }
                });
        // Files take longer than Volley's 2.5 s default, and a timed-out upload is not repeated.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(request);
    }

    private static Response.ErrorListener failed(final Done done) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows the HTTP status when the server answered, otherwise the VolleyError
                // itself, e.g. a timeout or no connection.
                Log.w(TAG, "Upload refused: " + (error.networkResponse != null ? error.networkResponse.statusCode : error));
                done.run(false);
            }
        };
    }

    private static void markClipSynced(final String uuid) {
        // A fresh Realm, since this runs from a request callback long after onStartCommand closed
        // its own; a clip deleted in between is ignored.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Accident clip = realm.where(Accident.class).equalTo("uuid", uuid).findFirst();
                if (clip != null) {
                    clip.setSynced(true);
                }
            }
        });
        realm.close();
    }

    private static void markReportSent(final String uuid) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Matched by title, the field reportJob used as the report UUID.
                Inspection report = realm.where(Inspection.class).equalTo("title", uuid).findFirst();
                if (report != null) {
                    report.setStatus(SENT);
                }
            }
        });
        realm.close();
    }

    private static String iso(Date date) {
        if (date == null) {
            return null;
        }
        // Built per call because SimpleDateFormat is not thread-safe; the quoted Z is correct only
        // because the zone is set to UTC, e.g. epoch 0 gives "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
