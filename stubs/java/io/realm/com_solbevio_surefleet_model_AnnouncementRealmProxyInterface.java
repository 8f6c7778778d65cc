// Stand-in for the Realm-generated proxy interface that model/Announcement.java implements
// (io.realm.com_solbevio_surefleet_model_AnnouncementRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

import java.util.Date;

/**
 * Realm's generated interface declares a getter and a setter for every persisted field; only some
 * are declared here.
 */
public interface com_solbevio_surefleet_model_AnnouncementRealmProxyInterface {
    void realmSetTitle(String t);
    void realmSetExpireDate(Date t);
    void realmSetBody(String t);
    void realmSetContent(String t);
    void realmSetCreatedAt(String t);
    String realmGetId();
    String realmGetTitle();
    String realmGetBody();
    String realmGetContent();
    Date realmGetExpireDate();
    String realmGetCreatedAt();
}
