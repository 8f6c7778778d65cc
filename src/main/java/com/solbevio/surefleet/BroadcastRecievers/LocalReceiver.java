package com.solbevio.surefleet.BroadcastRecievers;

import android.content.BroadcastReceiver;

/** Receiver the messaging service registers for the local "notification" broadcast. */
public abstract class LocalReceiver extends BroadcastReceiver {
}
