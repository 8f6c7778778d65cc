/*
 * Generic list adapter that passes a live Realm collection to RealmBaseAdapter, which supplies
 * item counting and lookup for any Realm model type.
 */
package com.solbevio.surefleet;

import android.view.View;
import android.view.ViewGroup;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;
import io.realm.RealmModel;

public class RealmItemAdapter<T extends RealmModel> extends RealmBaseAdapter<T> {
    public RealmItemAdapter(OrderedRealmCollection<T> realmResults) {
        super(realmResults);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
