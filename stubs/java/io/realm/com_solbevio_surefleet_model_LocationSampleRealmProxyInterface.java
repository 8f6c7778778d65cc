// Stand-in for the Realm-generated proxy interface that model/LocationSample.java implements
// (io.realm.com_solbevio_surefleet_model_LocationSampleRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

import java.util.Date;

/**
 * Realm's generated interface declares a getter and a setter for every persisted field; only some
 * are declared here.
 */
public interface com_solbevio_surefleet_model_LocationSampleRealmProxyInterface {
    String realmGetProvider();
    void realmSetSpeed(float speed);
    void realmSetTime(Date date);
    float realmGetSpeed();
    void realmSetAccuracy(float accuracy);
    float realmGetAccuracy();
    void realmSetBearing(float bearing);
    float realmGetBearing();
    Date realmGetTime();
}
