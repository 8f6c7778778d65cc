// Stand-in for the Realm-generated proxy interface that model/LocationSample.java implements
// (io.realm.com_solbevio_surefleet_model_LocationSampleRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

import java.util.Date;

public interface j {
    String a();
    void a(float speed);
    void a(Date date);
    float b();
    void b(float accuracy);
    float c();
    void c(float bearing);
    float d();
    Date e();
}
