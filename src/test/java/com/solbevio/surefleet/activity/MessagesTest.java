/*
 * Covers the announcements list and the single-message screen. The test server supplies
 * announcements, Realm is the local store, and Note rows are counted to see what each screen
 * removes. Sign-in stores announcements and notes in Realm, so each test waits for the stored
 * state before opening a screen. The list clears all notes, a single message drops only its own,
 * and pulling to refresh fetches again and sweeps expired rows. Intents fired during sign-in are
 * cleared, so nextScreen returns only what the screen under test starts.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;

import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.MessagesActivity.MessageContent;
import com.solbevio.surefleet.activity.MessagesActivity.MessagesActivity;
import com.solbevio.surefleet.model.Announcement;
import com.solbevio.surefleet.model.Note;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MessagesTest extends AppTest {

    /** The list shows announcements newest first, clears stored notes, and a tap opens the message. */
    @Test
    public void listShowsNewestFirstAndOpensOne() throws Exception {
        server.addAnnouncement("Older", "first body", "<p>first</p>");
        // The pause keeps the two announcements from sharing a creation time, so the newest-first
        // order is decided.
        Thread.sleep(5);
        String newest = server.addAnnouncement("Newer", "second body", "<p>second</p>");
        signIn("ada@fleet.example", "secret123");
        // A note is saved for the newer announcement and awaited, so the list screen has one to
        // clear.
        new Note(newest).save();
        waitFor(() -> notes() == 1);
        // Drops intents started during sign-in, so nextScreen below returns the message screen
        // opened by the tap.
        shadowOf(app).clearNextStartedActivities();

        MessagesActivity screen = launch(MessagesActivity.class);
        waitFor(() -> notes() == 0);
        RecyclerView list = screen.findViewById(R.id.messages_recyclerview);
        // The titles helper reads the laid-out rows in display order, so newest first means the
        // newer title comes first.
        assertEquals(List.of("Newer", "Older"), titles(list));

        list.getChildAt(0).performClick();
        Intent open = nextScreen(screen);
        assertEquals(MessageContent.class.getName(), open.getComponent().getClassName());
        assertEquals(newest, open.getStringExtra("message_id"));
    }

    /** Pulling the list down fetches new announcements, shows them and sweeps stored expired ones. */
    @Test
    public void pullToRefreshShowsNewAnnouncement() throws Exception {
        signIn("ada@fleet.example", "secret123");
        MessagesActivity screen = launch(MessagesActivity.class);
        // With no announcements yet, the empty-list text is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_messages_text).getVisibility());
        server.addAnnouncement("Fresh", "just in", "<p>new</p>");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Gson's lenient parsing accepts this single-quoted, unquoted-key JSON; the row goes
        // straight into Realm with an expiry already past, bypassing the server.
        realm.copyToRealmOrUpdate(new Gson().fromJson(
                "{id:'old',title:'Gone',expires:'2020-01-01T00:00:00.000Z',created_at:'2019-12-01T00:00:00.000Z'}",
                Announcement.class));
        realm.commitTransaction();

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        // Calling setRefreshing does not call the listener, so the private listener is fetched and
        // invoked to stand in for a user's pull.
        swipe.setRefreshing(true);
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
        // The screen turns refreshing off when the fetch completes, which marks the point where
        // the list and store can be checked.
        waitFor(() -> !swipe.isRefreshing());
        RecyclerView list = screen.findViewById(R.id.messages_recyclerview);
        assertEquals(List.of("Fresh"), titles(list));
        assertEquals(View.GONE, screen.findViewById(R.id.no_messages_text).getVisibility());
        // The expired row was swept from Realm during the refresh, even though the server never
        // listed it.
        assertEquals(null, realm.where(Announcement.class).equalTo("id", "old").findFirst());
        realm.close();
    }

    /** Opening a message shows its title and HTML body, sends links outside and drops only its own note. */
    @Test
    public void messageShowsTitleAndBodyAndDropsItsNote() {
        String id = server.addAnnouncement("Depot closed", "Closed Monday", "<p>See <a href='https://fleet.example/depot'>map</a></p>");
        signIn("ada@fleet.example", "secret123");
        // Waits until sign-in has stored the announcement, since the message screen loads it from
        // Realm by id.
        waitFor(() -> Realm.getDefaultInstance().where(Announcement.class).equalTo("id", id).findFirst() != null);
        new Note(id).save();
        new Note("other").save();
        waitFor(() -> notes() == 2);
        shadowOf(app).clearNextStartedActivities();

        MessageContent screen = launch(MessageContent.class,
                new Intent(app, MessageContent.class).putExtra("message_id", id));
        // Only the opened message's note is removed, so the count falls from 2 to 1 and the
        // "other" note stays.
        waitFor(() -> notes() == 1);
        assertEquals("Depot closed", ((TextView) screen.findViewById(R.id.message_header)).getText().toString());
        WebView body = screen.findViewById(R.id.message_content);
        assertTrue(shadowOf(body).getLastLoadData().data.contains("fleet.example/depot"));

        // Returning true means the WebView does not load the link itself; the screen starts a view
        // intent instead.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "https://fleet.example/depot"));
        Intent link = nextScreen(screen);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://fleet.example/depot", link.getDataString());
    }

    /**
     * Collects the title text of each attached row in child order; rows that are not laid out are
     * left out.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.message_title)).getText().toString());
        }
        return out;
    }

    /**
     * Opens its own Realm instance and closes it on each call, so waitFor can poll it repeatedly
     * from the test thread.
     */
    private static long notes() {
        Realm realm = Realm.getDefaultInstance();
        long n = realm.where(Note.class).findAll().size();
        realm.close();
        return n;
    }
}
