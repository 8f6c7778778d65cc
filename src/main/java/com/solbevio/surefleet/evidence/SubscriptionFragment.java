/*
 * Shows the fragment_subscription layout through BaseFormFragment with no views, listeners or data
 * of its own; onCreateView only returns what the base class builds.
 */
package com.solbevio.surefleet.evidence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbevio.surefleet.R;

public class SubscriptionFragment extends BaseFormFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_subscription;
    }

}
