// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing 1.2). It answers
// unpaid: setup succeeds, SKU details come back for the asked skus, a launched purchase flow ends
// USER_CANCELED with no purchase, and queryPurchases returns none.
// Test-only: BillingClient.addTestPurchase(sku) adds a subscription purchase that queryPurchases("subs")
// then returns; BillingClient.clearTestPurchases() removes them. Nothing in the app calls either.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final List<Purchase> TEST_PURCHASES = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Test-only: records a purchased subscription with this sku. */
    public static void addTestPurchase(String sku) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.TEST-" + UUID.randomUUID())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("autoRenewing", true);
            synchronized (TEST_PURCHASES) {
                TEST_PURCHASES.add(new Purchase(json.toString(), ""));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test-only: forgets the purchases added by addTestPurchase. */
    public static void clearTestPurchases() {
        synchronized (TEST_PURCHASES) {
            TEST_PURCHASES.clear();
        }
    }

    /**
     * Always answers OK on the main looper without contacting Google Play, unlike the real client.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Empty; the real method unbinds from the billing service.
     */
    public void endConnection() {
    }

    /**
     * Always OK, with only test subscriptions and never Play's cached purchases.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.SUBS.equals(skuType)) {
            synchronized (TEST_PURCHASES) {
                purchases.addAll(TEST_PURCHASES);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /**
     * Each entry holds only productId and type, so price and title are absent, and an unknown sku
     * still gets one.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList())
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /** The flow "opens" (OK) and the user leaves it without paying. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }
}
