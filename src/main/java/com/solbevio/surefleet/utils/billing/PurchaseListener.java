/*
 * Callback through which the purchase flow reports its outcome.
 */
package com.solbevio.surefleet.utils.billing;

public interface PurchaseListener {
    void onPurchaseResult(boolean purchased);
}
