/*
 * A single callback carrying no data; implementers need only onComplete.
 */
package com.solbevio.surefleet.activity;

/** Told by the hosting activity that the user is stepping back from this screen. */
public interface ActivityCallback {
    void onComplete();
}
