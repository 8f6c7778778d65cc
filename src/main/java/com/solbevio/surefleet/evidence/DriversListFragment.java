/*
 * Screen listing the other drivers of one accident in a RecyclerView, filled by a
 * DriverListAdapter built from the accident UUID. A left swipe on a row reports that row's
 * position to the adapter's onSelectionChanged, while rows of view type 1 cannot be swiped. The
 * next button opens a YourEvidenceFragment for the same accident on top of this screen, and
 * onDestroyView closes the adapter.
 */
package com.solbevio.surefleet.evidence;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.ReportAccidentActivity;
import com.solbevio.surefleet.witnesses.DriverListAdapter;

import java.lang.ref.WeakReference;

public class DriversListFragment extends BaseFormFragment implements View.OnClickListener {

    private DriverListAdapter driverAdapter;
    /**
     * Static, so all instances share it and each new view replaces it; the next button only
     * proceeds while it still holds the activity.
     */
    private static WeakReference<ReportAccidentActivity> activityRef;
    private String accidentUUID;

    public static DriversListFragment newInstance(String accidentUUID) {
        DriversListFragment f = new DriversListFragment();

        Bundle args = new Bundle();
        args.putString("ACCIDENT_UUID", accidentUUID);

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        activityRef = new WeakReference<>((ReportAccidentActivity) getActivity());
        accidentUUID = getArguments().getString("ACCIDENT_UUID");

        RecyclerView driverList = rootView.findViewById(R.id.driver_list);
        // A fixed size lets the RecyclerView skip relaying out itself when the adapter's contents
        // change.
        driverList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        driverList.setLayoutManager(layoutManager);

        driverAdapter = new DriverListAdapter(accidentUUID, getFragmentManager());
        driverList.setAdapter(driverAdapter);

        // Swiping a row to the left is passed on to the adapter
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Drag flags are 0 in the constructor, so reordering is off and false is returned
                // regardless.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if( direction == ItemTouchHelper.LEFT ) {
                    if( viewHolder.getItemViewType() != 1 ) // Rows of view type 1 are not passed on
                        driverAdapter.onSelectionChanged(viewHolder.getAdapterPosition());
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // For holders where getItemViewType() is 1 this returns 0 instead of the default flags from
                // super.
                if( viewHolder.getItemViewType() == 1 ) {
                    return 0;
                }
                // Other rows keep the left-swipe flag given to the constructor.
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(driverList);

        rootView.findViewById(R.id.btn_next).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is closed with the view it served; the next onCreateView builds a new one.
        driverAdapter.close();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_other_drivers_details;
    }

    @Override
    public void onClick(View view) {

        int viewId = view.getId();
        if( viewId == R.id.backImage) {
            super.onClick(view);
        } else if( viewId == R.id.btn_next ) {
            if( activityRef.get() != null ) {
                // The new screen is added over this one, not in place of it, and put on the back
                // stack, so back returns here; the tag lets it be found by name.
                getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, YourEvidenceFragment.newInstance(accidentUUID), "crash_evidence_your")
                    .addToBackStack(null)
                    .commit();
            }
        } else
            super.onClick(view);

    }
}
