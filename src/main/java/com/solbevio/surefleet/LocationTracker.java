/*
 * Process-wide singleton that listens for GPS fixes and keeps only the most recent one, which
 * callers read through getLastLocation(). Registration happens once, in the constructor. If
 * neither location permission is granted at that moment, it never registers, and because the
 * instance is kept, lastLocation stays null for the life of the process.
 */
package com.solbevio.surefleet;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class LocationTracker {

    private static Context appContext;
    private static LocationTracker instance;
    private LocationManager locationManager;
    private Location lastLocation;

    private LocationTracker(Context context) {
        appContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix overwrites the last one and no history is kept; the value is null until
                // the first fix arrives.
                lastLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Requests fixes no more often than about every 500 ms, with no minimum distance.
        // Callbacks run on the calling thread's Looper, which is the main thread when App.onCreate
        // creates the tracker.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);

    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
