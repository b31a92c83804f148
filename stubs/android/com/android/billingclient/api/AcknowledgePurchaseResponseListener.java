/*
 * Stand-in for Google Play Billing: see BillingClient and README, "Stand-ins".
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
