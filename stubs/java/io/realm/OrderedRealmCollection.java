// Stand-in for io.realm.OrderedRealmCollection (Realm Java 5.x), implemented by RealmResults and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    E first();

    E last();

    RealmResults<E> sort(String fieldName);

    RealmResults<E> sort(String fieldName, Sort sortOrder);

    boolean deleteAllFromRealm();
}
