/*
 * Terms screen tests. Accept and decline are tapped, and each test checks that the screen
 * finishes, that the terms flag on the first stored User changes only on accept, and that the
 * server receives the matching events.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.model.User;

import io.realm.Realm;

import org.junit.Test;

public class TermsTest extends AppTest {

    /**
     * Reads the server's event list afresh on each call, so it can serve as a waitFor condition
     * while events arrive asynchronously.
     */
    private boolean sent(String type) {
        return server.received("events").stream().anyMatch(e -> e.get("event_type_const").getAsString().equals(type));
    }

    private static boolean accepted() {
        // Reads the first stored User. This relies on sign-in having stored exactly the user under
        // test.
        return Realm.getDefaultInstance().where(User.class).findFirst().getTermsAccepted();
    }

    /** Opening logs OPENED_TERMS_AND_CONDITIONS; accept stores it on the user and logs TERMS_ACCEPTED. */
    @Test
    public void acceptStoresAcceptance() {
        signIn("ada@fleet.example", "password1");
        // A fresh sign-in starts unaccepted, so the later true can only come from the accept tap.
        assertFalse(accepted());
        TermsAndConditionsActivity screen = launch(TermsAndConditionsActivity.class);
        waitFor(() -> sent("OPENED_TERMS_AND_CONDITIONS"));
        tap(screen, R.id.btn_accept);
        assertTrue(screen.isFinishing());
        // The stored acceptance is asserted at once without waiting, unlike the event, which is
        // polled.
        assertTrue(accepted());
        waitFor(() -> sent("TERMS_ACCEPTED"));
    }

    @Test
    public void declineLogsItAndLeavesUserUnaccepted() {
        signIn("ada@fleet.example", "password1");
        TermsAndConditionsActivity screen = launch(TermsAndConditionsActivity.class);
        tap(screen, R.id.btn_decline);
        assertTrue(screen.isFinishing());
        waitFor(() -> sent("TERMS_DECLINED"));
        assertFalse(accepted());
        // Checked only after TERMS_DECLINED has arrived, so events from this screen have reached
        // the server.
        assertFalse(sent("TERMS_ACCEPTED"));
    }
}
