// Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing 1.2).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
