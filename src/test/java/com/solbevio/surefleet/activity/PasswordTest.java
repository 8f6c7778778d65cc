/*
 * Checks the change-password screen against the test server. The change helper signs in, arms an
 * optional server failure and submits the form. Outcomes are read from the server's
 * password_changes list, the logged events and the text shown on screen.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;

import org.junit.Test;

public class PasswordTest extends AppTest {

    /**
     * Waits for the login event and the messages request so that sign-in's follow-up traffic is
     * done before failNext is armed. Callers pass 0 when no failure is wanted and 500 for a server
     * error.
     */
    private PasswordActivity change(String current, String fresh, String confirm, int failure) {
        signIn("ada@fleet.test", "engine1843");
        waitFor(() -> sentEvent("LOGGED_IN") && server.received("requests").stream()
                .anyMatch(r -> r.get("path").getAsString().equals("/api/messages")));
        PasswordActivity screen = launch(PasswordActivity.class);
        server.failNext(failure);
        type(screen, R.id.edit_password, current);
        type(screen, R.id.edit_new_password, fresh);
        type(screen, R.id.edit_new_password_confirm, confirm);
        tap(screen, R.id.btn_update);
        return screen;
    }

    /** Current/new/confirm are posted; the notice shows and CHANGED_PASSWORD is logged. */
    @Test
    public void changeShowsNoticeAndLogs() {
        PasswordActivity screen = change("engine1843", "analytic1842", "analytic1842", 0);
        waitFor(() -> sentEvent("CHANGED_PASSWORD"));
        assertEquals(1, server.received("password_changes").size());
        assertTrue(shownText(screen).contains("Password changed"));
    }

    @Test
    public void wrongCurrentPasswordShowsValidation() {
        PasswordActivity screen = change("guess", "analytic1842", "analytic1842", 0);
        waitFor(() -> shownText(screen).contains("Please fill in the required fields"));
        // A wrong current password is refused with the validation notice, and no change is
        // recorded on the server.
        assertTrue(server.received("password_changes").isEmpty());
    }

    @Test
    public void serverErrorOffersRetry() {
        PasswordActivity screen = change("engine1843", "analytic1842", "analytic1842", 500);
        waitFor(() -> shownText(screen).contains("Server error, please try again"));
    }
}
