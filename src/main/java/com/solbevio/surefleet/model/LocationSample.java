package com.solbevio.surefleet.model;

import io.realm.RealmObject;

import java.util.Date;

// The single-letter accessors implement the generated Realm proxy interface
public class LocationSample extends RealmObject implements io.realm.j {
    /**
     * Overloads share a letter but not a field. a() returns provider while a(float) sets speed and
     * a(Date) sets time. b() returns speed while b(float) sets accuracy.
     */
    private Date time;
    private String provider;
    private float speed;
    private float accuracy;
    private float bearing;

    @Override
    public String a() {
        return provider;
    }

    @Override
    public void a(float speed) {
        this.speed = speed;
    }

    @Override
    public void a(Date date) {
        time = date;
    }

    @Override
    public float b() {
        return speed;
    }

    @Override
    public void b(float accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public float c() {
        return accuracy;
    }

    @Override
    public void c(float bearing) {
        this.bearing = bearing;
    }

    @Override
    public float d() {
        return bearing;
    }

    @Override
    public Date e() {
        return time;
    }
}
