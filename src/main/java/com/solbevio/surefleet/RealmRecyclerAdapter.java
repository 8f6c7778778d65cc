package com.solbevio.surefleet;

import android.support.v7.widget.RecyclerView;

import io.realm.RealmBaseAdapter;
import io.realm.RealmModel;

public abstract class RealmRecyclerAdapter<T extends RealmModel> extends RecyclerView.Adapter {
    private RealmBaseAdapter<T> adapter;

    public void setAdapter(RealmBaseAdapter<T> adapter) {
        this.adapter = adapter;
    }

    /**
     * setAdapter must be called before this, and position indexes the wrapped adapter.
     */
    public T getItem(int position) {
        return adapter.getItem(position);
    }

    public RealmBaseAdapter<T> getAdapter() {
        return adapter;
    }
}
