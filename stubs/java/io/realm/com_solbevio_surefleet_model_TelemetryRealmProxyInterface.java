// Stand-in for the Realm-generated proxy interface that model/Telemetry.java implements
// (io.realm.com_solbevio_surefleet_model_TelemetryRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

/**
 * Realm's generated interface declares a getter and a setter for every persisted field; only some
 * are declared here.
 */
public interface com_solbevio_surefleet_model_TelemetryRealmProxyInterface {
    void realmSetLatitude(float latitude);
    void realmSetLongitude(float longitude);
    String realmGetDeviceId();
    String realmGetSessionId();
    float realmGetLatitude();
    float realmGetLongitude();
    void realmSetSessionId(String sessionId);
    String realmGetRecordedAt();
    void realmSetRecordedAt(String recordedAt);
    String realmGetProvider();
    void realmSetProvider(String provider);
    String realmGetNote();
    void realmSetNote(String note);
}
