// Stand-in for the Realm-generated proxy interface that model/Telemetry.java implements
// (io.realm.com_solbevio_surefleet_model_TelemetryRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

public interface aq {
    void a(float latitude);
    void b(float longitude);
    String d();
    String e();
    float f();
    float g();
    void g(String sessionId);
    String h();
    void h(String recordedAt);
    String i();
    void i(String provider);
    String j();
    void j(String note);
}
