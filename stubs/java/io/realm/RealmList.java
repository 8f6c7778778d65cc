// Stand-in for io.realm.RealmList (Realm Java 5.x): a plain list; copying its owner into the Realm
// stores its elements too.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    public RealmList() {
    }

    @Override
    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }

    @Override
    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(size() - 1);
    }

    @Override
    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /**
     * Sorting, like deleteAllFromRealm, works on any list here, unlike Realm, which throws
     * UnsupportedOperationException when the list is not managed.
     */
    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(null, null, null, this, fieldName, sortOrder);
    }

    @Override
    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E element : new ArrayList<>(this))
            if (element instanceof RealmObject && ((RealmObject) element).realmStore != null)
                ((RealmObject) element).deleteFromRealm();
        clear();
        return any;
    }
}
