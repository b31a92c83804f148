/*
 * Stand-in for Google Play Billing: see BillingClient and README, "Stand-ins".
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
