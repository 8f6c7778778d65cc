/*
 * Lists the drivers stored for one accident, followed by an "add" row, and opens
 * DriverFormFragment in place of the current screen when a row is tapped. The adapter owns a Realm
 * instance opened in the constructor. The live results and their change listener depend on it, so
 * close() must be called to release both. Row positions double as driver indexes: position n shows
 * driver n+1, and the last position is the add row.
 */
package com.solbevio.surefleet.witnesses;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.evidence.DriverFormFragment;
import com.solbevio.surefleet.model.Contact;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class DriverListAdapter extends RecyclerView.Adapter {
    private RealmResults<Contact> drivers;
    private String accidentUuid;
    private Realm realm;
    private FragmentManager fragmentManager;

    public DriverListAdapter(String accidentUuid, FragmentManager fragmentManager){
        this.accidentUuid = accidentUuid;
        // The results and their change listener depend on this Realm instance staying open until
        // close().
        realm = Realm.getDefaultInstance();
        // Contacts are matched on a lastName equal to the accident id. Any change to the results
        // redraws the whole list.
        drivers = realm.where(Contact.class).equalTo("lastName", accidentUuid).findAll();
        drivers.addChangeListener(new RealmChangeListener() {
            @Override
            public void onChange(Object o) {
                notifyDataSetChanged();
            }
        });
        this.fragmentManager = fragmentManager;
    }

    /** Called when the list's view is destroyed: stops listening and closes the Realm. */
    public void close() {
        drivers.removeAllChangeListeners();
        realm.close();
    }

    @Override
    public int getItemCount() {
        // One extra row for the "add driver" item
        return drivers.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With two drivers the count is 3, so positions 0 and 1 get type 0 (driver) and position 2
        // gets type 1 (add row). With no drivers, only the type 1 row remains.
        if(position < (getItemCount() - 1))
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types produce a DriverViewHolder, which is the type onBindViewHolder casts to.
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDriver((DriverListAdapter.DriverViewHolder)holder, position);
    }

    public void onSelectionChanged(int selectedPosition){
    }

    public void bindDriver(DriverViewHolder viewHolder, int position) {
        // The add row has no driver data, so it keeps the texts from its layout.
        if(position >= (getItemCount() - 1)) {
            return;
        }

        Contact driver = drivers.get(position);
        // Titles are one-based, so position 0 shows "Driver 1". The second text shows the
        // contact's address field.
        String driverTitle = "Driver " + (position+1);
        viewHolder.titleText.setText(driverTitle);
        viewHolder.nameText.setText(driver.getAddress());
    }

    public DriverViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 1) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_driver, parent, false);
            return new DriverViewHolder(item);
        }
        else{
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_witness, parent, false);
            return new DriverViewHolder(item);
        }
    }

    public class DriverViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleText;
        public TextView nameText;

        public DriverViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.witness_title);
            nameText = itemView.findViewById(R.id.witness_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // For a driver row, pos indexes drivers. A first name is looked up and passed only
            // when the tapped view's id is witness_info; otherwise null is passed along with pos.
            // The fragment replaces the container and goes on the back stack, so back returns to
            // this list.
            int pos = getAdapterPosition();
            DriverFormFragment newFrag = DriverFormFragment.newInstance(accidentUuid, (v.getId() == R.id.witness_info ? drivers.get(pos).getFirstName(): null), pos);
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, newFrag, "other_drivers")
                    .addToBackStack(null)
                    .commit();
        }
    }

}
