// Stand-in for io.realm.RealmObject (Realm Java 5.x), the models' base class. Its state is
// transient so Gson leaves it out.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient Realm.Store realmStore;

    /**
     * A deleted object stays readable here, unlike Realm, where reading it afterwards throws
     * IllegalStateException.
     */
    public final void deleteFromRealm() {
        if (realmStore == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        realmStore.remove(this);
    }
}
