// Stand-in for io.realm.RealmResults (Realm Java 5.x): a live result; every read re-runs the query
// (or re-reads the list it was sorted from), iteration runs over a snapshot.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E> extends java.util.AbstractList<E> implements OrderedRealmCollection<E> {
    final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions;
    private final List<E> base;
    private final String sortField;
    private final Sort sortOrder;

    RealmResults(Realm realm, Class<E> clazz, List<Predicate<Object>> conditions, List<E> base,
                 String sortField, Sort sortOrder) {
        this.realm = realm;
        this.clazz = clazz;
        this.conditions = conditions;
        this.base = base;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @SuppressWarnings("unchecked")
    List<E> snapshot() {
        List<E> rows = new ArrayList<>();
        if (base != null) {
            rows.addAll(base);
        } else {
            synchronized (realm.store) {
                next:
                for (RealmObject o : realm.store.table(clazz)) {
                    for (Predicate<Object> condition : conditions) if (!condition.test(o)) continue next;
                    rows.add((E) o);
                }
            }
        }
        if (sortField != null) {
            final int direction = sortOrder == Sort.DESCENDING ? -1 : 1;
            Collections.sort(rows, (a, b) -> direction * Realm.compare(
                    Realm.read(a, Realm.field(a.getClass(), sortField)),
                    Realm.read(b, Realm.field(b.getClass(), sortField))));
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return snapshot().get(location);
    }

    @Override
    public int size() {
        return snapshot().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(snapshot()).iterator();
    }

    @Override
    public E first() {
        List<E> rows = snapshot();
        if (rows.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return rows.get(0);
    }

    @Override
    public E last() {
        List<E> rows = snapshot();
        if (rows.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return rows.get(rows.size() - 1);
    }

    @Override
    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        if (clazz != null) Realm.field(clazz, fieldName);
        return new RealmResults<>(realm, clazz, conditions, base, fieldName, sortOrder);
    }

    @Override
    public boolean deleteAllFromRealm() {
        List<E> rows = snapshot();
        for (E row : rows) ((RealmObject) row).deleteFromRealm();
        return !rows.isEmpty();
    }

    /** The listener is called after each commit to this Realm, on the looper of the adding thread. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (realm.store) {
            realm.store.watches.add(new Realm.Watch(this, listener));
        }
    }

    /**
     * A null listener throws nothing here, unlike Realm, which throws IllegalArgumentException;
     * here it only removes watches on this result that were stored with a null listener.
     */
    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (realm.store) {
            for (int i = realm.store.watches.size() - 1; i >= 0; i--) {
                Realm.Watch watch = realm.store.watches.get(i);
                if (watch.results == this && watch.listener == listener) realm.store.watches.remove(i);
            }
        }
    }

    public void removeAllChangeListeners() {
        synchronized (realm.store) {
            for (int i = realm.store.watches.size() - 1; i >= 0; i--)
                if (realm.store.watches.get(i).results == this) realm.store.watches.remove(i);
        }
    }
}
