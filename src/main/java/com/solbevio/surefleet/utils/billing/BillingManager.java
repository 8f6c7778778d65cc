/*
 * Runs the purchase of one subscription through the Play Billing client, as a singleton. start
 * stores the activity and listener, builds a client and connects. A successful setup queries
 * details for the subscription product id, and a matching entry launches the purchase flow on the
 * stored activity. The purchase callback then reports success to the listener and ends the
 * connection. start must be called first, since every later step uses the client and activity it
 * sets.
 */
package com.solbevio.surefleet.utils.billing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solbevio.surefleet.RequestHeaders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BillingManager {
    private static final BillingManager INSTANCE = new BillingManager();
    /**
     * Replaced on every start call, so only the latest caller is told the result.
     */
    private PurchaseListener listener;

    private String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"; // Base64-encoded RSA public key

    private int retryCount = 0;
    /**
     * With one retry allowed, the first service disconnect raises retryCount to 1. The reconnect
     * attempt then stops at the limit check and shows a toast, so no second connection is made.
     * start does not reset retryCount, so the count carries over between calls on the singleton.
     */
    private int maxRetries = 1;
    /**
     * A weak reference, so the singleton does not keep the activity alive; get() returns null once
     * the activity is collected.
     */
    private WeakReference<Activity> activityRef;
    private BillingClient billingClient;

    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
            Log.e("purchase updated", "" +responseCode);
            if (responseCode == BillingClient.BillingResponse.OK) {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getSku().equals(RequestHeaders.subscriptionProductId)) {
                            listener.onPurchaseResult(true);
                        }
                    }
                }
            }
            // Handle an error caused by a user cancelling the purchase flow.
            else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                Log.i("TAG", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            } else {
                Log.w("TAG", "onPurchasesUpdated() got unknown resultCode: "+responseCode);
            }

            // The connection ends after any purchase result, so each new purchase needs another
            // start call.
            billingClient.endConnection();
        }
    };

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        return INSTANCE;
    }

    private void handlePurchases(List<SkuDetails> purchases) {
        for (SkuDetails purchase : purchases) {
            // The query asked only for this id, so the match picks at most that one product's
            // entries.
            if (purchase.getSku().equals(RequestHeaders.subscriptionProductId)) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(purchase).build();
                billingClient.launchBillingFlow(activityRef.get(), flowParams);
            }
        }
    }

    private void startConnection() {
        if (retryCount >= maxRetries) {
            Toast.makeText(activityRef.get(), "App can't connect to the billing service", Toast
                    .LENGTH_LONG).show();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d("TAG", "Setup finished. Response code: " + responseCode);
                if (responseCode == BillingClient.BillingResponse.OK) {
                    querySubscriptions();

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                retryCount += 1;
                startConnection();
            }
        });
    }

    private void querySubscriptions() {
        List<String> skuList = new ArrayList<>();
        skuList.add(RequestHeaders.subscriptionProductId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Asks for subscription products rather than one-time in-app items.
        params.setSkusList(skuList).setType("subs");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    handlePurchases(skuDetailsList);

                }
            }
        });
    }

    public void start(Activity ref, PurchaseListener listener) {
        this.listener = listener;
        activityRef = new WeakReference<>(ref);
        // Each start builds a new client that replaces the earlier one; the earlier one's
        // connection is not ended here.
        billingClient = BillingClient.newBuilder(ref).setListener(purchasesUpdatedListener).build();
        startConnection();
    }
}
