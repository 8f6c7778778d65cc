package com.solbevio.surefleet.model;

import io.realm.RealmObject;

import java.util.Date;

// The realmGet/realmSet accessors implement the generated Realm proxy interface
public class LocationSample extends RealmObject implements io.realm.com_solbevio_surefleet_model_LocationSampleRealmProxyInterface {
    private Date time;
    private String provider;
    /**
     * Stored as the float it is given, with no unit conversion in this class.
     */
    private float speed;
    private float accuracy;
    private float bearing;

    @Override
    public String realmGetProvider() {
        return provider;
    }

    @Override
    public void realmSetSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void realmSetTime(Date date) {
        time = date;
    }

    @Override
    public float realmGetSpeed() {
        return speed;
    }

    @Override
    public void realmSetAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public float realmGetAccuracy() {
        return accuracy;
    }

    @Override
    public void realmSetBearing(float bearing) {
        this.bearing = bearing;
    }

    @Override
    public float realmGetBearing() {
        return bearing;
    }

    @Override
    public Date realmGetTime() {
        return time;
    }
}
