/*
 * From log-in, the "How it works" view opens the tutorial and finishes log-in. The tutorial is
 * then launched from the captured intent, logs VIEWED_TUTORIAL, and its done button starts log-in
 * again and finishes.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;

import java.util.ArrayList;

import org.junit.Test;

public class TutorialTest extends AppTest {

    /** "How it works" opens the tutorial, which logs VIEWED_TUTORIAL and returns to log in. */
    @Test
    public void tutorialFromLogInReturnsThere() {
        signIn("ada@fleet.example", "password1");
        // Clears earlier starts so nextScreen returns the intent fired by the tap, not one left by
        // sign-in.
        shadowOf(app).clearNextStartedActivities();
        LogInActivity login = launch(LogInActivity.class);
        ArrayList<View> found = new ArrayList<>();
        // The view is located by its visible label, so the test breaks if that text changes.
        // found.get(0) takes the first match.
        login.getWindow().getDecorView().findViewsWithText(found, "How it works", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent open = nextScreen(login);
        assertEquals(TutorialActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // Launched with the captured intent, so the tutorial receives whatever extras log-in put
        // on it.
        TutorialActivity tutorial = launch(TutorialActivity.class, open);
        waitFor(() -> server.received("events").stream()
                .anyMatch(e -> e.get("event_type_const").getAsString().equals("VIEWED_TUTORIAL")));
        tap(tutorial, R.id.btn_done);
        assertEquals(LogInActivity.class.getName(), nextScreen(tutorial).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}
