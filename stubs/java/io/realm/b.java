// Stand-in for the Realm-generated proxy interface that model/Inspection.java implements
// (io.realm.com_solbevio_surefleet_model_InspectionRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

import com.solbevio.surefleet.model.Accident;

public interface b {
    void b(Accident accident);
    void f(String notes);
    void g(String status);
    void h(String location);
    String j();
    String k();
    String l();
    String m();
    Accident n();
    RealmList o();
    RealmList p();
    RealmList q();
    RealmList r();
    RealmList s();
}
