// Stand-in for the Realm-generated proxy interface that model/Contact.java implements
// (io.realm.com_solbevio_surefleet_model_ContactRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

/**
 * Realm's generated interface declares a getter and a setter for every persisted field; only some
 * are declared here.
 */
public interface com_solbevio_surefleet_model_ContactRealmProxyInterface {
    String realmGetFirstName();
    String realmGetLastName();
    String realmGetPhone();
    void realmSetLastName(String lastName);
    String realmGetAddress();
    void realmSetPhone(String phone);
    String realmGetPostcode();
    void realmSetAddress(String address);
    String realmGetCountry();
    void realmSetPostcode(String postcode);
    void realmSetCountry(String country);
}
