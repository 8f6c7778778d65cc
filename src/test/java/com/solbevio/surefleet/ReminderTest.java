/*
 * Drives a signed-in SignInActivity through going to the background and coming back with an
 * ActivityController, checking the events the server records, the AlarmManager alarms and the
 * posted notification at each step.
 */
package com.solbevio.surefleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.solbevio.surefleet.activity.SignInActivity;
import com.solbevio.surefleet.activity.TermsAndConditionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ReminderTest extends AppTest {

    private boolean sent(String type) {
        // Same check as sentEvent in AppTest.
        return server.received("events").stream().anyMatch(e -> e.get("event_type_const").getAsString().equals(type));
    }

    /**
     * Leaving the app logs CLOSED_APP and arms a 3-day reminder; the alarm posts the reminder and
     * re-arms; coming back logs OPENED_APP, cancels it and asks for the unaccepted terms.
     */
    @Test
    public void backgroundArmsReminderAndReturnCancelsIt() {
        server.addUser("Ada", "Driver", "ada@fleet.example", "password1", "AB12CDE");
        // A held controller, unlike launch, lets the test pause, stop and restart the same
        // activity.
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity screen = controller.get();
        type(screen, R.id.edit_email, "ada@fleet.example");
        type(screen, R.id.edit_password, "password1");
        tap(screen, R.id.btn_sign_in);
        waitFor(screen::isFinishing);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // While the app is in the foreground no alarm may be armed.
        assertEquals(0, alarms.getScheduledAlarms().size());

        // Taken just before stopping; the trigger must be 3 × 86,400,000 = 259,200,000 ms later,
        // within 60,000 ms.
        long left = System.currentTimeMillis();
        controller.pause().stop();
        waitFor(() -> sent("CLOSED_APP"));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(Receiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - left - 3 * 86_400_000L) < 60_000);

        alarms.fireAlarm(alarm);
        // Idles once so the alarm's receiver work completes.
        waitFor(() -> true);
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Don't forget to use 4Sight whilst you are driving!",
                shadowOf(notes).getNotification(1).extras.getCharSequence("android.text").toString());
        // Still exactly one alarm after firing, so the reminder armed itself again.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Cleared so the next started activity checked below comes from the restart.
        shadowOf(app).clearNextStartedActivities();
        controller.restart();
        waitFor(() -> sent("OPENED_APP"));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(TermsAndConditionsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
