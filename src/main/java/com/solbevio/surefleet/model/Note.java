/*
 * Note is a Realm record whose only field, its string value, is also the primary key. save()
 * schedules an asynchronous transaction that upserts this object, so saving two notes with the
 * same text leaves one row.
 */
package com.solbevio.surefleet.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

// The realmGet/realmSet accessors implement the generated Realm proxy interface
public class Note extends RealmObject implements io.realm.com_solbevio_surefleet_model_NoteRealmProxyInterface {

    @PrimaryKey
    private String value;

    public Note() {}

    public Note(String value) {
        setValue(value);
    }

    /**
     * Returns before the write finishes. The catch sees only errors raised while scheduling, and
     * the instance opened here is closed in finally on every path.
     */
    public void save() {
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(Note.this);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            realm.close();
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return realmGetValue();
    }

    @Override
    public String realmGetValue() {
        return value;
    }
}
