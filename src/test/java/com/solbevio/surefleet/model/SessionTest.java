/*
 * Checks the session lifecycle against the test server from AppTest: signing in, logging out from
 * the settings screen, and how User.refreshIfStale reacts to the fetch age kept in preferences.
 * The helpers read the server's "events" and "requests" logs by JSON field, so the assertions
 * depend on those shapes. The refresh tests must call licensedUser first, because it waits for
 * sign-in traffic to finish before it changes the stored user. refreshFetchedAgo then rewrites the
 * last-download timestamp before each refresh, so one user object can be tested at several ages.
 */
package com.solbevio.surefleet.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.LogInActivity;
import com.solbevio.surefleet.activity.SettingsActivity;

import io.realm.Realm;

import org.junit.Test;

public class SessionTest extends AppTest {

    private static final long HOUR = 3_600_000L;

    /**
     * Matches on event_type_const alone, so it is true once any matching event arrives and cannot
     * tell a repeated event from the first one.
     */
    private boolean sent(String type) {
        return server.received("events").stream().anyMatch(e -> e.get("event_type_const").getAsString().equals(type));
    }

    /**
     * Counts GET requests with that status to any path under /api/users/. The refresh tests
     * compare this to exact counts, so an extra user fetch anywhere in the flow would fail them.
     */
    private long userFetches(int status) {
        return server.received("requests").stream().filter(r -> r.get("method").getAsString().equals("GET")
                && r.get("path").getAsString().startsWith("/api/users/") && r.get("status").getAsInt() == status).count();
    }

    private static String instanceId() {
        // Reads the current instance id at once through getResult. Logout is expected to replace
        // it, and the logout test detects this by comparing the id before and after.
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getId();
    }

    /** Signs in, waits for the sign-in traffic, and marks the stored user licensed (the server never does). */
    private User licensedUser() {
        signIn("ada@fleet.example", "password1");
        // The test also waits for the /api/messages request, not only LOGGED_IN, so that sign-in
        // work still running cannot overwrite the user after the transaction below.
        waitFor(() -> sent("LOGGED_IN") && server.received("requests").stream()
                .anyMatch(r -> r.get("path").getAsString().equals("/api/messages")));
        // Clears activities queued during sign-in, so that later calls to getNextStartedActivity
        // see only what the refresh starts.
        shadowOf(app).clearNextStartedActivities();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.where(User.class).findFirst().a(true));
        // This is a managed Realm object, so later reads through it show what the refreshes write.
        return realm.where(User.class).findFirst();
    }

    /** Refreshes the user as if it was last fetched that many ms ago. */
    private void refreshFetchedAgo(User user, long ago) {
        // The stored time is now minus ago. For example, 5 * HOUR puts the last fetch 18,000,000
        // ms in the past.
        app.preferences.edit().putLong(app.getString(R.string.last_time_downloaded_user),
                System.currentTimeMillis() - ago).apply();
        user.refreshIfStale(app);
    }

    /** Logout from settings sends LOGGED_OUT and clears tokens, user id, stored user, announcements and instance id. */
    @Test
    public void logoutFromSettingsClearsSession() {
        server.addAnnouncement("Road works", "A1 closed", "<p>Detour</p>");
        signIn("ada@fleet.example", "password1");
        // Waiting until the announcement is stored makes the final null check prove that logout
        // removed it, not that it never arrived.
        waitFor(() -> Realm.getDefaultInstance().where(Announcement.class).findFirst() != null);
        String before = instanceId();
        shadowOf(app).clearNextStartedActivities();

        SettingsActivity settings = launch(SettingsActivity.class);
        waitFor(() -> settings.findViewById(R.id.logout) != null);
        tap(settings, R.id.logout);
        Intent next = nextScreen(settings);
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
        // The check tests one bit through a mask, so other flags may also be set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Cleanup finishes after the next screen has started, so the test waits for both the
        // cleared user id and a changed instance id before asserting.
        waitFor(() -> app.getStoredUserId() == null && !before.equals(instanceId()));
        assertTrue(sent("LOGGED_OUT"));
        // Tokens and the user id are expected as empty strings. A removed key would return the
        // null default and fail these checks.
        assertEquals("", app.preferences.getString("access_token", null));
        assertEquals("", app.preferences.getString("refresh_token", null));
        assertEquals("", app.preferences.getString("userID", null));
        Realm realm = Realm.getDefaultInstance();
        assertNull(realm.where(User.class).findFirst());
        assertNull(realm.where(Announcement.class).findFirst());
    }

    @Test
    public void licensedUserIsRefetchedOnlyAfterSixHours() {
        User user = licensedUser();
        // At 5 hours the refresh must not fetch, and at 7 hours it must. The wait also requires
        // the stored user to no longer be licensed after that single fetch.
        refreshFetchedAgo(user, 5 * HOUR);
        refreshFetchedAgo(user, 7 * HOUR);
        waitFor(() -> userFetches(200) == 1 && !Realm.getDefaultInstance().where(User.class).findFirst().getLicense());
        // A single User row after the fetch shows that the fetched user replaces the stored one
        // instead of adding a second row.
        assertEquals(1, Realm.getDefaultInstance().where(User.class).findAll().size());
    }

    @Test
    public void failedRefreshLogsOutOnlyAfterThreeDays() {
        User user = licensedUser();
        // failNext affects only the next request, so the second failure below has to be set again.
        server.failNext(500);
        refreshFetchedAgo(user, 7 * HOUR);
        waitFor(() -> userFetches(500) == 1);
        // At 7 hours a failed fetch keeps the session: the same user id is stored and no screen is
        // started.
        assertEquals(user.getId(), app.getStoredUserId());
        assertNull(shadowOf(app).getNextStartedActivity());

        server.failNext(500);
        // 73 hours is just past 72, so the same failure now clears the session, sends LOGGED_OUT
        // and opens the sign-in screen.
        refreshFetchedAgo(user, 73 * HOUR);
        waitFor(() -> app.getStoredUserId() == null);
        assertEquals(2, userFetches(500));
        assertTrue(sent("LOGGED_OUT"));
        assertEquals(LogInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", app.preferences.getString("access_token", null));
    }
}
