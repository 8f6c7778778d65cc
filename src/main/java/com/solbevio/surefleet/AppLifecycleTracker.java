/*
 * Tracks whether any activity of the app is visible by counting activities that have started but
 * not yet stopped, and reacts when that count changes state. When it goes from none to one, it
 * opens the terms screen for a stored user who hasn't accepted them, logs an open event, starts
 * OnClearFromRecentService and cancels the pending reminder alarm. When it drops back to none, it
 * logs a close event and arms a reminder alarm through scheduleReminder, which the notification
 * code also calls.
 */
package com.solbevio.surefleet;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solbevio.surefleet.activity.TermsAndConditionsActivity;
import com.solbevio.surefleet.model.User;
import com.solbevio.surefleet.model.UserEvent;

import io.realm.Realm;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Counts activities between onActivityStarted and onActivityStopped; 0 means the app is in the
     * background. When switching from activity A to B, B starts before A stops, so the count goes
     * 1→2→1 and no close event fires.
     */
    private int startedCount = 0;

    public static void scheduleReminder() {
        Intent intent = new Intent(App.getInstance().getApplicationContext(), Receiver.class);
        // Uses the same request code and Intent as onActivityStarted, so both resolve to one
        // PendingIntent and cancel() there removes the alarm set here. Calling this again replaces
        // the earlier alarm instead of adding a second one.
        int mNotificationId = 131313;
        PendingIntent notificationIntent = PendingIntent.getBroadcast(App.getInstance().getApplicationContext(), mNotificationId, intent, 0);

        AlarmManager alarmManager = (AlarmManager)
                App.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            long futureInMillis = System.currentTimeMillis() + (259200000);  // 3 days
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, notificationIntent);
        }

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount == 0) {
            Realm realm = Realm.getDefaultInstance();
            User user = realm.where(User.class).findFirst();
            if (user != null) {
                if (!user.getTermsAccepted()) {
                    Intent intent = new Intent(activity, TermsAndConditionsActivity.class);
                    activity.startActivity(intent);
                }
            }
            realm.close();

            UserEvent.logEvent(null, UserEvent.EventType.OPENED_APP, App.getInstance().getApplicationContext());
            activity.startService(new Intent(activity, OnClearFromRecentService.class)); // logs TERMINATED_APP when the task is removed

            int mNotificationId = 131313;
            Intent intent = new Intent(App.getInstance().getApplicationContext(), Receiver.class);
            PendingIntent pending = PendingIntent.getBroadcast(App.getInstance().getApplicationContext(), mNotificationId, intent, 0);
            AlarmManager alarmManager = (AlarmManager)
                    App.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pending);
            }
        }
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            UserEvent.logEvent(null, UserEvent.EventType.CLOSED_APP, App.getInstance().getApplicationContext());
            scheduleReminder();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


}
