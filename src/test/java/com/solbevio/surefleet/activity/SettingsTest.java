/*
 * Robolectric tests of the settings screen for a signed-in user. Each row tap is checked against
 * the activity its intent names, the privacy row against a view intent and a logged event, and
 * logout against the log-in screen. A second test checks that recreating the screen keeps a single
 * fragment and that back still starts VideoActivity.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.MessagesActivity.MessagesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

    /** Each settings row opens its screen; the privacy policy opens its URL outside and is logged; logout leaves for login. */
    @Test
    public void eachEntryOpensItsScreen() {
        signIn("ada@fleet.example", "secret123");
        // Clears any queued starts left from before this screen, so nextScreen returns only
        // intents fired by the taps below.
        shadowOf(app).clearNextStartedActivities();
        SettingsActivity screen = launch(SettingsActivity.class);
        // rows and screens are parallel arrays, so index i pairs a row with the activity it must
        // start. A new row needs its class added at the same index, or every later pair goes out
        // of step.
        int[] rows = {R.id.crash_sensitivity, R.id.account, R.id.messages, R.id.password, R.id.add_contact,
                R.id.terms_and_conditions};
        Class<?>[] screens = {CrashSensitivityActivity.class, AccountInfo.class, MessagesActivity.class,
                PasswordActivity.class, ContactActivity.class, TermsAndConditionsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(screen, rows[i]);
            assertEquals(screens[i].getName(), nextScreen(screen).getComponent().getClassName());
        }

        tap(screen, R.id.privacy_policy);
        Intent policy = nextScreen(screen);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(app.getString(R.string.privacy_policy_url), policy.getDataString());
        // The event reaches the server off the main flow, so it is polled with waitFor rather than
        // asserted once.
        waitFor(() -> server.received("events").stream()
                .anyMatch(e -> e.get("event_type_const").getAsString().equals("OPENED_PRIVACY_POLICY")));

        tap(screen, R.id.logout);
        assertEquals(LogInActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    /** Recreated (e.g. rotated), the screen keeps its one settings fragment, and back still leaves. */
    @Test
    public void recreatedScreenKeepsOneSettingsFragment() {
        signIn("ada@fleet.example", "secret123");
        // setup and then recreate run the lifecycle twice, so a screen that re-added its fragment
        // on recreation would report two fragments here.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
        // Back is expected to start VideoActivity, not merely to finish this screen.
        screen.onBackPressed();
        assertEquals(VideoActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
