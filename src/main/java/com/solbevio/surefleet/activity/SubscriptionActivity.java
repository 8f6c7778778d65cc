/*
 * Shows subscription details by placing a SubscriptionFragment into the layout's fragment
 * container on creation.
 */
package com.solbevio.surefleet.activity;

import android.os.Bundle;
import android.view.View;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.evidence.SubscriptionFragment;

/**
 * Hosts SubscriptionFragment, the subscription's details, opened from the payment dialog.
 */
public class SubscriptionActivity extends TemplateActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_subscription;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has set the layout, because fragment_container must already
        // exist.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, new SubscriptionFragment(), "subscription")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Both back paths finish outright, so the fragment's back-stack entry is never popped
        // first.
        finish();
    }
}
