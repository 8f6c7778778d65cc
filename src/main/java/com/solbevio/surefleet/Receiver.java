/*
 * Broadcast receiver for the alarm set by AppLifecycleTracker.scheduleReminder. It posts a
 * reminder notification and then arms the next alarm, so while no activity starts, reminders keep
 * arriving one alarm interval apart. Starting an activity cancels the pending alarm and ends the
 * chain.
 */
package com.solbevio.surefleet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, null)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentText("Don't forget to use 4Sight whilst you are driving!");


        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O, sound, lights and importance come from a channel, created here with an
        // id separate from the push-message channel. Older versions take the same settings on the
        // notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_inactive_notification", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Don't forget to use 4Sight whilst you are driving!");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(notificationChannel);
        } else {
            mBuilder.setContentTitle("4Sight")
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setVibrate(new long[]{100, 250})
                    .setLights(0xffffff00, 500, 5000)
                    .setAutoCancel(true);

        }
        mBuilder.setChannelId("my_channel_inactive_notification");
        // Id 1 is also used for push notifications, so a reminder replaces any message
        // notification still on screen, and the other way round.
        mNotificationManager.notify(1, mBuilder.build());

        AppLifecycleTracker.scheduleReminder();

    }
}
