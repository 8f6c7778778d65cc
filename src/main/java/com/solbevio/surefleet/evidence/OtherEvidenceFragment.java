/*
 * Second photo screen, for type 1, shown with the other-evidence layout; everything else comes
 * from EvidenceFragment.
 */
package com.solbevio.surefleet.evidence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbevio.surefleet.R;

public class OtherEvidenceFragment extends EvidenceFragment implements View.OnClickListener {

    /**
     * The accident UUID is the only argument EvidenceFragment reads.
     */
    public static OtherEvidenceFragment newInstance(String accidentUUID) {
        OtherEvidenceFragment f = new OtherEvidenceFragment();
        Bundle args = new Bundle();
        args.putString("ACCIDENT_UUID", accidentUUID);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);

        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_crash_evidence_other;
    }

    @Override
    public void onClick(View view) {
        // The base runs first, so new-image and back clicks are handled there; submit then opens
        // the road photo screen and passes type 1 to showFragment.
        super.onClick(view);

        int viewId = view.getId();
       if( viewId == R.id.btn_submit) {
           showFragment(RoadEvidenceFragment.newInstance(accidentUUID), "crash_evidence_road", 1);
       }
    }
}
