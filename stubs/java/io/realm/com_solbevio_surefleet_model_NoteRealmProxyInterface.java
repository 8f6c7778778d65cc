// Stand-in for the Realm-generated proxy interface that model/Note.java implements
// (io.realm.com_solbevio_surefleet_model_NoteRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

/**
 * Realm's generated interface also declares a setter for each field.
 */
public interface com_solbevio_surefleet_model_NoteRealmProxyInterface {
    String realmGetValue();
}
