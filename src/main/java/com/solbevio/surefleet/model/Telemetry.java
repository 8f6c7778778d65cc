/*
 * Telemetry is a Realm record of one position report: device and session ids, latitude and
 * longitude as floats, a recordedAt string, a provider and a free-text note. It has no primary
 * key. Public getters exist for recordedAt, provider and note, and the other fields are read
 * through realmGet* accessors. Setters forward to realmSet*, except setDeviceId, which assigns the
 * field and is what putDeviceId calls.
 */
package com.solbevio.surefleet.model;

import io.realm.RealmObject;

// The realmGet/realmSet accessors implement the generated Realm proxy interface
public class Telemetry extends RealmObject implements io.realm.com_solbevio_surefleet_model_TelemetryRealmProxyInterface {

    private String deviceId;
    private String sessionId;

    /**
     * Floats keep 24 bits of mantissa. Near 51.5 degrees the gap between representable values is
     * 2^-18, about 0.0000038 degrees or roughly 0.4 m of latitude, so finer precision in the
     * source value is lost.
     */
    private float latitude;
    private float longitude;

    /**
     * A plain String, and no format is checked when it is set.
     */
    private String recordedAt;

    private String provider;
    private String note;

    public String getRecordedAt() {
        return realmGetRecordedAt();
    }

    /**
     * Latitude and longitude are written only through realmSetLatitude(float) and
     * realmSetLongitude(float) and read through realmGetLatitude() and realmGetLongitude().
     */
    @Override
    public void realmSetLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void putDeviceId(String deviceId) {
        setDeviceId(deviceId);
    }

    public String getProvider() {
        return realmGetProvider();
    }

    @Override
    public void realmSetLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setSessionId(String sessionId) {
        realmSetSessionId(sessionId);
    }

    public String getNote() {
        return realmGetNote();
    }

    public void setRecordedAt(String recordedAt) {
        realmSetRecordedAt(recordedAt);
    }

    @Override
    public String realmGetDeviceId() {
        return deviceId;
    }

    public void setProvider(String provider) {
        realmSetProvider(provider);
    }

    @Override
    public String realmGetSessionId() {
        return sessionId;
    }

    public void setNote(String note) {
        realmSetNote(note);
    }

    @Override
    public float realmGetLatitude() {
        return latitude;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public float realmGetLongitude() {
        return longitude;
    }

    @Override
    public void realmSetSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String realmGetRecordedAt() {
        return recordedAt;
    }

    @Override
    public void realmSetRecordedAt(String recordedAt) {
        this.recordedAt = recordedAt;
    }

    @Override
    public String realmGetProvider() {
        return provider;
    }

    @Override
    public void realmSetProvider(String provider) {
        this.provider = provider;
    }

    @Override
    public String realmGetNote() {
        return note;
    }

    @Override
    public void realmSetNote(String note) {
        this.note = note;
    }
}
