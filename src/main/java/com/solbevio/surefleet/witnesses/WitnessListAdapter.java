/*
 * Lists the witnesses stored for one accident, followed by an "add" row, and opens WitnessFragment
 * in place of the current screen when a row is tapped. The adapter owns a Realm instance opened in
 * the constructor. The live results and their change listener depend on it, so close() must be
 * called to release both. Row positions double as witness indexes: position n shows witness n+1,
 * and the last position is the add row.
 */
package com.solbevio.surefleet.witnesses;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.evidence.WitnessFragment;
import com.solbevio.surefleet.model.UserProfile;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class WitnessListAdapter extends RecyclerView.Adapter {
    private RealmResults<UserProfile> witnesses;
    private String accidentUuid;
    private Realm realm;
    private FragmentManager fragmentManager;

    public WitnessListAdapter(String accidentUuid, FragmentManager fragmentManager){
        this.accidentUuid = accidentUuid;
        // The results and their change listener depend on this Realm instance staying open until
        // close().
        realm = Realm.getDefaultInstance();
        // Profiles are matched on a lastName equal to the accident id. Any change to the results
        // redraws the whole list.
        witnesses = realm.where(UserProfile.class).equalTo("lastName", accidentUuid).findAll();
        witnesses.addChangeListener(new RealmChangeListener() {
            @Override
            public void onChange(Object o) {
                notifyDataSetChanged();
            }
        });
        this.fragmentManager = fragmentManager;
    }

    /** Called when the list's view is destroyed: stops listening and closes the Realm. */
    public void close() {
        witnesses.removeAllChangeListeners();
        realm.close();
    }

    @Override
    public int getItemCount() {
        // One extra row for the "add witness" item
        return witnesses.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With three witnesses the count is 4, so positions 0 to 2 get type 0 (witness) and
        // position 3 gets type 1 (add row). With no witnesses, only the type 1 row remains.
        if(position < (getItemCount() - 1))
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types produce a WitnessViewHolder, which is the type onBindViewHolder casts
        // to.
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindWitness((WitnessViewHolder) holder, position);
    }

    public void onSelectionChanged(int selectedPosition){
    }

    public void bindWitness(WitnessViewHolder viewHolder, int position) {
        // The add row has no witness data, so it keeps the texts from its layout.
        if(position >= (getItemCount() - 1)) {
            return;
        }

        UserProfile witness = witnesses.get(position);
        // Titles are one-based, so position 0 shows "Witness 1". The second text joins email and
        // phone with a space.
        String witnessTitle = "Witness " + (position+1);
        viewHolder.titleText.setText(witnessTitle);
        viewHolder.nameText.setText(witness.getEmail() + " " + witness.getPhone());
    }

    public WitnessViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 1) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_witness, parent, false);
            return new WitnessViewHolder(item);
        }
        else{
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_witness, parent, false);
            return new WitnessViewHolder(item);
        }
    }

    public class WitnessViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleText;
        public TextView nameText;

        public WitnessViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.witness_title);
            nameText = itemView.findViewById(R.id.witness_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // For a witness row, pos indexes witnesses. A first name is looked up and passed only
            // when the tapped view's id is witness_info; otherwise null is passed along with pos.
            // The fragment replaces the container under the tag "witness" and goes on the back
            // stack, so back returns to this list.
            int pos = getAdapterPosition();
            WitnessFragment witnessFrag = WitnessFragment.newInstance(accidentUuid, (v.getId() == R.id.witness_info ? witnesses.get(pos).getFirstName(): null), pos);
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, witnessFrag, "witness")
                    .addToBackStack(null)
                    .commit();
        }
    }

}
