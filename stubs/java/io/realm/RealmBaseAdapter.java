// Stand-in for io.realm.RealmBaseAdapter (realm-android-adapters): a BaseAdapter over an
// OrderedRealmCollection that refreshes after each commit when the data are RealmResults.
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmModel> extends BaseAdapter {
    protected OrderedRealmCollection<T> adapterData;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        this.adapterData = data;
        // Unmanaged data, which have no Realm, simply get no change listener here, whereas the
        // library's adapter throws IllegalStateException for them.
        if (data instanceof RealmResults && ((RealmResults) data).realm != null) {
            ((RealmResults<T>) data).addChangeListener(new RealmChangeListener<RealmResults<T>>() {
                @Override
                public void onChange(RealmResults<T> results) {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
