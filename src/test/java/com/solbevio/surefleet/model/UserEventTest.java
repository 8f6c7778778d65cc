/*
 * Checks how UserEvent rows move between the local Realm store and the server's /api/user_events
 * endpoint. Events are stored, uploaded in a batch with any backlog, and deleted once the server
 * accepts them. The helpers compare the server's event types, sorted, with what is still stored,
 * and count endpoint responses by status. Every test starts with signedInAndSynced, so the
 * LOGGED_IN upload has finished and the store is empty.
 */
package com.solbevio.surefleet.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.OnClearFromRecentService;
import com.solbevio.surefleet.activity.TermsAndConditionsActivity;
import com.solbevio.surefleet.activity.TutorialActivity;

import io.realm.Realm;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserEventTest extends AppTest {

    /** Event types the server holds, sorted. */
    private List<String> sent() {
        // Sorting makes the check independent of upload order, so the expected lists are written
        // in alphabetical order.
        return server.received("events").stream().map(e -> e.get("event_type_const").getAsString())
                .sorted().collect(Collectors.toList());
    }

    private static List<String> stored() {
        return Realm.getDefaultInstance().where(UserEvent.class).findAll().stream()
                .map(UserEvent::getEventType).collect(Collectors.toList());
    }

    private long answered(int status) {
        // Counts responses of any HTTP method to the endpoint, matched by exact path and status.
        return server.received("requests").stream().filter(r -> r.get("path").getAsString().equals("/api/user_events")
                && r.get("status").getAsInt() == status).count();
    }

    private void signedInAndSynced() {
        signIn("ada@fleet.example", "password1");
        // An empty store after LOGGED_IN shows the sign-in event was accepted and deleted, so each
        // test starts with no backlog.
        waitFor(() -> sent().contains("LOGGED_IN") && stored().isEmpty());
    }

    /** An event the server refused stays stored and goes up with the next one; confirmed ones are deleted. */
    @Test
    public void backlogIsUploadedWithNextEvent() {
        signedInAndSynced();
        // setFailure keeps refusing requests until it is reset with 0. The third check below
        // depends on that reset.
        server.setFailure(500);
        launch(TutorialActivity.class);
        waitFor(() -> answered(500) == 1);
        assertEquals(List.of("VIEWED_TUTORIAL"), stored());

        server.setFailure(0);
        launch(TermsAndConditionsActivity.class);
        // Three events means LOGGED_IN plus both new ones, which shows the refused tutorial event
        // went up with the terms event.
        waitFor(() -> stored().isEmpty() && sent().size() == 3);
        assertEquals(List.of("LOGGED_IN", "OPENED_TERMS_AND_CONDITIONS", "VIEWED_TUTORIAL"), sent());
    }

    /** Removing the task (OnClearFromRecentService) stores TERMINATED_APP; the next event uploads it. */
    @Test
    public void terminatedAppWaitsForNextUpload() {
        signedInAndSynced();
        // Sign-in is expected to have started OnClearFromRecentService, and its intent is reused
        // to build the service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(OnClearFromRecentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(OnClearFromRecentService.class, service).create().get().onTaskRemoved(null);
        // A condition that is always true lets pending background work run once before the
        // asserts.
        waitFor(() -> true);
        assertEquals(List.of("TERMINATED_APP"), stored());
        assertFalse(sent().contains("TERMINATED_APP"));

        // Logging any new event is what uploads the stored backlog; until then TERMINATED_APP
        // stays stored.
        UserEvent.logEvent(null, UserEvent.EventType.OPENED_APP, app);
        waitFor(() -> stored().isEmpty());
        assertEquals(List.of("LOGGED_IN", "OPENED_APP", "TERMINATED_APP"), sent());
    }

    /** LOGGED_OUT is never stored: a refused logout is not retried, and the session is cleared anyway. */
    @Test
    public void refusedLogoutIsNotStored() {
        signedInAndSynced();
        server.setFailure(500);
        UserEvent.logEvent(null, UserEvent.EventType.LOGGED_OUT, app);
        waitFor(() -> app.getStoredUserId() == null);
        // Exactly one refused request shows that the logout event was not retried.
        assertEquals(1, answered(500));
        assertEquals(List.of(), stored());
        assertEquals("", app.preferences.getString("access_token", null));
        assertNull(Realm.getDefaultInstance().where(User.class).findFirst());
    }
}
