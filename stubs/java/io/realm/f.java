// Stand-in for the Realm-generated proxy interface that model/Contact.java implements
// (io.realm.com_solbevio_surefleet_model_ContactRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

public interface f {
    String f();
    String g();
    String h();
    void h(String lastName);
    String i();
    void i(String phone);
    String j();
    void j(String address);
    String k();
    void k(String postcode);
    void l(String country);
}
