/*
 * Started service whose only job is to log a termination event when the system reports that the
 * app's task was removed, then stop itself; it cannot be bound.
 */
package com.solbevio.surefleet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solbevio.surefleet.model.UserEvent;

public class OnClearFromRecentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        UserEvent.logEvent(null, UserEvent.EventType.TERMINATED_APP, getApplicationContext());
        stopSelf();
    }
}
