package com.solbevio.surefleet.BroadcastRecievers;

import android.content.BroadcastReceiver;

/** Receiver an open screen registers, at a higher priority, for the local "notification" broadcast. */
public abstract class ActivityReceiver extends BroadcastReceiver {
}
