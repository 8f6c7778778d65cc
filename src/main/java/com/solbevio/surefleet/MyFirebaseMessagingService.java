/*
 * Handles Firebase Cloud Messaging traffic for the app. An incoming data message of type MESSAGE
 * is stored as a Note and triggers an announcement refresh, and a notification is posted once that
 * refresh reports success through a local broadcast. A token refresh is forwarded to the stored
 * user, and a static helper deletes the Firebase instance id away from the main thread. Posting a
 * notification also pushes the inactivity reminder alarm back through scheduleReminder.
 */
package com.solbevio.surefleet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solbevio.surefleet.BroadcastRecievers.LocalReceiver;
import com.solbevio.surefleet.activity.MessagesActivity.MessageContent;
import com.solbevio.surefleet.model.Announcement;
import com.solbevio.surefleet.model.Note;
import com.solbevio.surefleet.model.User;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.realm.Realm;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    String tag = "MyFirebaseMessagingService";

    public static void deleteFirebaseInstance() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // deleteInstanceId is a blocking network call, so it runs on a separate
                    // thread; any failure is only printed.
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void showNotification(Context context, String body, String message, String noteId) {
        Intent intent = new Intent(context, MessageContent.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("message_id", noteId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one PendingIntent and
        // overwrite its message_id extra.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace the previous one. Receiver's reminder
        // uses the same id, so a reminder and a message notification also replace each other.
        int notificationId = 1;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,null)
                .setContentTitle(message)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentText(body)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentIntent(pendingIntent);
        // Channels exist only from Android O, and re-creating a channel with an existing id does
        // not add a second one, so this runs on every message. Before O, the same settings go on
        // the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("my_channel_push_notification", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(body);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationBuilder.setContentTitle(message)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVibrate(new long[]{100, 250})
                    .setLights(0xffffff00, 500, 5000)
                    .setAutoCancel(true);

        }
        // The support builder ignores this below Android O.
        notificationBuilder.setChannelId("my_channel_push_notification");
        notificationManager.notify(notificationId, notificationBuilder.build());

        // Replaces any pending reminder alarm with one counted from now, which pushes the reminder
        // back.
        AppLifecycleTracker.scheduleReminder();
    }


    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.d(tag, "From: " + remoteMessage.getFrom());
        // Only data payloads are handled; a message without one is just logged.
        if (remoteMessage.getData().size() > 0) {
            Log.d(tag, "Message data payload: " + remoteMessage.getData());
            final String notificationType = remoteMessage.getData().get("notification_type");
            if (notificationType.equals("MESSAGE")) {
                final String body = remoteMessage.getData().get("body");
                final String message = remoteMessage.getData().get("message");
                final String noteId = remoteMessage.getData().get("message_id");
                // The Note is saved at once; it is removed only if a later "notification"
                // broadcast carries shouldDelete=true.
                final Note note = new Note(noteId);
                note.save();
                final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                IntentFilter intentFilter = new IntentFilter("notification");
                intentFilter.setPriority(-1000);
                // A one-slot array lets the fetch callback, which is created before the receiver
                // exists, reach that receiver. An anonymous class can capture only effectively
                // final variables, and here the array reference stays final while its slot is
                // filled by the registerReceiver call below.
                final LocalReceiver[] receiver = new LocalReceiver[1];
                // A successful fetch sends a plain "notification" broadcast. With neither extra
                // set, the receiver below shows the notification and deletes nothing. A failed
                // fetch sends none, so it unregisters the receiver.
                Announcement.fetchAnnouncements(this, new Announcement.SyncCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success)
                            localBroadcastManager.sendBroadcast(new Intent("notification"));
                        else
                            localBroadcastManager.unregisterReceiver(receiver[0]);
                    }
                });
                localBroadcastManager.registerReceiver(receiver[0] = new LocalReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Other senders of a "notification" broadcast can set these extras:
                        // shouldCancel suppresses this message's notification, and shouldDelete
                        // removes its stored Note.
                        boolean shouldCancel = intent.getBooleanExtra("shouldCancel", false);
                        boolean shouldDelete = intent.getBooleanExtra("shouldDelete", false);

                        if (!shouldCancel) {
                            showNotification(MyFirebaseMessagingService.this, body, message, noteId);

                        }

                        if (shouldDelete) {
                            final Realm realm = Realm.getDefaultInstance();
                            realm.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // Finds the stored Note by the value of the one saved above;
                                    // if it is already gone, nothing happens.
                                    Note n = realm.where(Note.class).equalTo("value", note.getValue()).findFirst();
                                    if(n != null)
                                        n.deleteFromRealm();
                                }
                            });
                            realm.close();
                        }

                        // Each message registers its own receiver, so the receiver unregisters
                        // after a single broadcast. Without this, receivers from earlier messages
                        // would also respond to later broadcasts and post their old notifications.
                        localBroadcastManager.unregisterReceiver(this);

                    }
                }, intentFilter);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // If a user is stored locally, this hands off to its fetchPushToken with this service as
        // the context. With no stored user, the token only reaches the superclass.
        Realm realm = Realm.getDefaultInstance();
        User user = realm.where(User.class).findFirst();
        if (user != null)
            user.fetchPushToken(this);
        realm.close();
        super.onNewToken(token);
    }
}
