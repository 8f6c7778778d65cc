/*
 * Lists the witnesses of one accident and hands the next step to the host activity. onAttach takes
 * the host as an OnAddWitnessListener. onCreateView builds a WitnessListAdapter for the accident
 * id and adds left-swipe handling, and onDestroyView closes that adapter. The next button calls
 * the listener and then logs an ACCIDENT_REPORTED event.
 */
package com.solbevio.surefleet.evidence;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.ReportAccidentActivity;
import com.solbevio.surefleet.model.UserEvent;
import com.solbevio.surefleet.witnesses.WitnessListAdapter;

import java.lang.ref.WeakReference;

public class WitnessDetailsFragment extends BaseFormFragment implements View.OnClickListener {

    /**
     * Static, so all instances share it and each onCreateView overwrites it; being weak, it does
     * not keep the activity alive.
     */
    private static WeakReference<ReportAccidentActivity> activityRef;

    private OnAddWitnessListener listener;

    private RecyclerView witnessList;
    private WitnessListAdapter adapter;
    private String accidentUuid;


    public static WitnessDetailsFragment newInstance(String accidentUuid) {
        WitnessDetailsFragment fragment = new WitnessDetailsFragment();

        Bundle args = new Bundle();
        args.putString("ACCIDENT_UUID", accidentUuid);

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View superView = super.onCreateView(inflater, container, savedInstanceState);

        activityRef = new WeakReference<>((ReportAccidentActivity) getActivity());

        accidentUuid = getArguments().getString("ACCIDENT_UUID");

        /*
        Assign Views
         */

        witnessList = superView.findViewById(R.id.witness_list);
        // Tells the RecyclerView that its own size does not change with the adapter contents.
        witnessList.setHasFixedSize(true);

        LinearLayoutManager llManager = new LinearLayoutManager(getContext());
        llManager.setOrientation(LinearLayoutManager.VERTICAL);
        witnessList.setLayoutManager(llManager);


        // The adapter receives the fragment manager along with the accident id.
        adapter = new WitnessListAdapter(accidentUuid, getFragmentManager());
        witnessList.setAdapter(adapter);

        // Drag flags of 0 disable moving and only left swipes are enabled. Rows of view type 1 get
        // no swipe at all through getSwipeDirs below.
        ItemTouchHelper.SimpleCallback mCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Called when a witness is swiped from the list
            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                if (direction == ItemTouchHelper.LEFT) {


                    // View type 1 is skipped here as well; any other row passes its current
                    // adapter position to the adapter.
                    if (holder.getItemViewType() != 1) {
                        adapter.onSelectionChanged(holder.getAdapterPosition());
                    }


                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int viewType = viewHolder.getItemViewType();
                if (viewType == 1) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Never called with a real move, since dragging is disabled in the constructor.
                return false;
            }
        };


        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mCallback);
        itemTouchHelper.attachToRecyclerView(witnessList);

        /*
        Set data, listener e.c.t
         */
        superView.findViewById(R.id.btn_next).setOnClickListener(this);


        return superView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails at attach time with a message naming the host if it does not implement the
            // interface, so onClick can call the listener without a check.
            listener = (OnAddWitnessListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnAddWitnessListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is closed together with the view, because onCreateView builds a new one each
        // time.
        adapter.close();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_witness_details;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_next) {
            listener.onAddWitness();
            UserEvent.logEvent(null, UserEvent.EventType.ACCIDENT_REPORTED, getContext());
        } else {
            super.onClick(view);
        }
    }


    /**
     * Must be implemented by the host activity; onAttach enforces this.
     */
    public interface OnAddWitnessListener {
        void onAddWitness();
    }
}
