// Stand-in for io.realm.RealmQuery (Realm Java 5.x): conditions on the model's fields, read by name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, 0, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, 0, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, 0, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, 0, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return condition(fieldName, 1, value);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return condition(fieldName, -1, value);
    }

    /** sign 0: equal; 1: greater than; -1: less than (nulls never match those two). */
    private RealmQuery<E> condition(String fieldName, final int sign, final Object value) {
        // The field's type is not checked against the value: a different type makes equalTo match
        // nothing, unlike Realm, which throws IllegalArgumentException. Dotted names of linked
        // fields are not supported either, which Realm queries accept.
        final Field field = Realm.field(clazz, fieldName);
        conditions.add(o -> {
            Object v = Realm.read(o, field);
            if (sign == 0) return Realm.same(v, value);
            return v != null && value != null && Integer.signum(Realm.compare(v, value)) == sign;
        });
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, new ArrayList<>(conditions), null, null, null);
    }

    public E findFirst() {
        List<E> rows = findAll().snapshot();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
