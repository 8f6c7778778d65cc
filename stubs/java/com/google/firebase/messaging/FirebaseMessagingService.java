// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Messaging, late
// 2018): a plain Service; messages and new tokens are delivered by calling its methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    /**
     * Returns null, so nothing binds and no intent reaches onMessageReceived.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
