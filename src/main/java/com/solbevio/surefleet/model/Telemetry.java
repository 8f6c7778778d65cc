package com.solbevio.surefleet.model;

import io.realm.RealmObject;

// The single-letter accessors implement the generated Realm proxy interface
public class Telemetry extends RealmObject implements io.realm.aq {

    private String deviceId;
    private String sessionId;

    /**
     * Coordinates are stored as float. Near 51 degrees, the step between floats is about 3.8e-6
     * degrees, roughly 0.4 m of latitude.
     */
    private float latitude;
    private float longitude;

    /**
     * recordedAt is kept as a String. No date format is applied or checked here.
     */
    private String recordedAt;

    private String provider;
    private String note;

    public String getRecordedAt() {
        return h();
    }

    /**
     * Latitude and longitude are written only through a(float) and b(float) and read through f()
     * and g(). g(String) sets sessionId instead.
     */
    @Override
    public void a(float latitude) {
        this.latitude = latitude;
    }

    public void putDeviceId(String deviceId) {
        setDeviceId(deviceId);
    }

    public String getProvider() {
        return i();
    }

    @Override
    public void b(float longitude) {
        this.longitude = longitude;
    }

    public void setSessionId(String sessionId) {
        g(sessionId);
    }

    public String getNote() {
        return j();
    }

    public void setRecordedAt(String recordedAt) {
        h(recordedAt);
    }

    @Override
    public String d() {
        return deviceId;
    }

    public void setProvider(String provider) {
        i(provider);
    }

    @Override
    public String e() {
        return sessionId;
    }

    public void setNote(String note) {
        j(note);
    }

    @Override
    public float f() {
        return latitude;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public float g() {
        return longitude;
    }

    @Override
    public void g(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String h() {
        return recordedAt;
    }

    @Override
    public void h(String recordedAt) {
        this.recordedAt = recordedAt;
    }

    @Override
    public String i() {
        return provider;
    }

    @Override
    public void i(String provider) {
        this.provider = provider;
    }

    @Override
    public String j() {
        return note;
    }

    @Override
    public void j(String note) {
        this.note = note;
    }
}
