package com.solbevio.surefleet.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.solbevio.surefleet.LocationTracker;

public class SpeedTracker {
    private double speed;

    public SpeedTracker(Context c) {
        Location l = LocationTracker.getInstance(c).getLastLocation();

        // Without a last known location, speed stays at 0.
        if (l!= null) {
            // Location.getSpeed() is in metres per second and is scaled by 2.2369 to miles per hour,
            // so 10 m/s stores 22.369.
            setSpeed(l.getSpeed() * 2.2369F);
            Log.d(System.currentTimeMillis() + "", speed + "");
        }

    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
