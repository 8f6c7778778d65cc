/*
 * Calls MyFirebaseMessagingService directly with built MESSAGE pushes and checks what happens
 * depending on the screen that is open. With no screen open it posts a system notification, the
 * settings screen shows a badge count, and the messages list adds a row. Each push stores a Note
 * with the message id and fetches the announcement from the test server. Notifications are read
 * from Robolectric's shadow NotificationManager. A separate test checks that a new token
 * re-registers the device.
 */
package com.solbevio.surefleet.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.MyFirebaseMessagingService;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.VolleyManager;
import com.solbevio.surefleet.activity.SettingsActivity;
import com.solbevio.surefleet.activity.MessagesActivity.MessagesActivity;
import com.solbevio.surefleet.activity.MessagesActivity.MessageContent;
import com.solbevio.surefleet.model.Announcement;
import com.solbevio.surefleet.model.Note;
import com.solbevio.surefleet.network.MessagesRequest;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    /** A MESSAGE push stores its note, fetches the announcement and posts a notification opening it. */
    @Test
    public void messageStoresNoteAndNotifiesToOpenIt() {
        signIn("ada@fleet.example", "secret123");
        // The announcement id comes from the test server and is passed into the push, so the push
        // refers to an announcement that can be fetched.
        String id = server.addAnnouncement("Depot closed", "Closed Monday", "<p>Closed</p>");
        push(id);
        waitFor(() -> notifications().length == 1);

        Notification shown = notifications()[0];
        // The content intent can hold several saved intents. The last one is the screen that opens
        // the message.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(MessageContent.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("message_id"));
        assertEquals("Depot closed", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Realm realm = Realm.getDefaultInstance();
        assertEquals(id, realm.where(Note.class).findFirst().getValue());
        assertEquals("Depot closed", realm.where(Announcement.class).equalTo("id", id).findFirst().getTitle());
        realm.close();
    }

    /** A push whose announcement fetch fails leaves no receiver to notify on a later broadcast. */
    @Test
    public void failedFetchLeavesNoStaleReceiver() {
        // A one-element array gives the lambda a flag it can set and the test thread can read.
        boolean[] fetched = {false};
        // The listener sees every request. Only a finished MessagesRequest counts, whether it
        // succeeded or failed.
        VolleyManager.getInstance(app).getRequestQueue().addRequestEventListener((request, event) ->
                fetched[0] |= request instanceof MessagesRequest && event == RequestQueue.RequestEvent.REQUEST_FINISHED);
        server.setFailure(500);
        push("7");
        waitFor(() -> fetched[0]);
        // After the failed fetch, this broadcast would reach any receiver the push left
        // registered; the test requires that none of them posts a notification.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("notification"));
        waitFor(() -> true);
        assertEquals(0, notifications().length);
    }

    /** A new token re-registers the signed-in driver's device with it. */
    @Test
    public void newTokenReRegistersDevice() throws Exception {
        signIn("ada@fleet.example", "secret123");
        // Waiting for the single sign-in event makes sure device registration at sign-in has run
        // before the token changes.
        waitFor(() -> server.received("events").size() == 1);
        // Deleting the instance id forces a new token, so onNewToken receives a value different
        // from the one registered at sign-in.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        waitFor(() -> token.equals(server.received("devices").get(0).get("token").getAsString()));
        // One device record holding the new token means re-registration replaced the record
        // instead of adding one.
        assertEquals(1, server.received("devices").size());
    }

    /** With settings open, a push raises the badge (stored notes, hidden at none) instead of notifying. */
    @Test
    public void settingsScreenTakesPushAsBadge() {
        signIn("ada@fleet.example", "secret123");
        SettingsActivity screen = launch(SettingsActivity.class);
        TextView badge = screen.findViewById(R.id.notification_text_view);
        // With no stored notes, the badge starts hidden.
        assertEquals(View.GONE, badge.getVisibility());

        // One note saved before the push plus the note the push stores gives the expected count of
        // 2.
        new Note("earlier").save();
        push(server.addAnnouncement("Depot closed", "Closed Monday", "<p>Closed</p>"));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        assertEquals(0, notifications().length);
    }

    /** With the messages list open, a push shows the announcement there, drops its note and does not notify. */
    @Test
    public void messagesScreenTakesPushIntoList() {
        signIn("ada@fleet.example", "secret123");
        MessagesActivity screen = launch(MessagesActivity.class);
        RecyclerView list = screen.findViewById(R.id.messages_recyclerview);

        push(server.addAnnouncement("Depot closed", "Closed Monday", "<p>Closed</p>"));
        // Both conditions are required: the row appears, and the note the push stored is removed
        // once the message is shown.
        waitFor(() -> list.getChildCount() == 1 && notes() == 0);
        assertEquals("Depot closed", ((TextView) list.getChildAt(0).findViewById(R.id.message_title)).getText());
        assertEquals(0, notifications().length);
    }

    private static long notes() {
        Realm realm = Realm.getDefaultInstance();
        long n = realm.where(Note.class).findAll().size();
        // Closes the Realm instance opened for the count.
        realm.close();
        return n;
    }

    private static void push(String messageId) {
        Bundle data = new Bundle();
        data.putString("from", "fleet");
        // notification_type MESSAGE selects the announcement path these tests cover, and
        // message_id names the announcement to fetch.
        data.putString("notification_type", "MESSAGE");
        data.putString("message", "Depot closed");
        data.putString("body", "Closed Monday");
        data.putString("message_id", messageId);
        // Each call builds and creates a new service instance, so no service object carries state
        // between pushes.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    private static Notification[] notifications() {
        NotificationManager manager = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
    }
}
