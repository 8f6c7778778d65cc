// Stand-in for the Realm-generated proxy interface that model/User.java implements
// (io.realm.com_solbevio_surefleet_model_UserRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

import java.util.Date;

/**
 * Realm's generated interface declares a getter and a setter for every persisted field; only some
 * are declared here.
 */
public interface com_solbevio_surefleet_model_UserRealmProxyInterface {
    void a(Boolean b);
    void realmSetLastLoggedIn(Date date);
    void realmSetLastCheckedForAuth(Date date);
    void realmSetTermsAccepted(boolean b);
    Boolean f_();
    void realmSetEmail(String email);
    boolean realmGetTermsAccepted();
    void realmSetForename(String forename);
    void realmSetSurname(String surname);
    void realmSetAddress(String address);
    String realmGetId();
    void realmSetInsurer(String insurer);
    String realmGetEmail();
    void realmSetTelephone(String telephone);
    String realmGetForename();
    void realmSetVehicleRegistration(String reg);
    String realmGetSurname();
    void realmSetAccessToken(String accessToken);
    String realmGetAddress();
    String realmGetInsurer();
    String realmGetTelephone();
    String realmGetVehicleRegistration();
    String realmGetAccessToken();
    Date realmGetLastLoggedIn();
    Date realmGetLastCheckedForAuth();
}
