// Stand-in for the Realm-generated proxy interface that model/Inspection.java implements
// (io.realm.com_solbevio_surefleet_model_InspectionRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

import com.solbevio.surefleet.model.Accident;

/**
 * Realm's generated interface declares a getter and a setter for every persisted field, lists
 * included; only some are declared here.
 */
public interface com_solbevio_surefleet_model_InspectionRealmProxyInterface {
    void realmSetOwner(Accident accident);
    void realmSetNotes(String notes);
    void realmSetStatus(String status);
    void realmSetLocation(String location);
    String realmGetTitle();
    String realmGetNotes();
    String realmGetStatus();
    String realmGetLocation();
    Accident realmGetOwner();
    RealmList realmGetPhotos();
    RealmList realmGetContacts();
    RealmList realmGetDamages();
    RealmList realmGetReviews();
    RealmList realmGetComments();
}
