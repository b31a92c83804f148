/*
 * Stand-in for Google Play Billing (the library's 5.x API), which no registry here serves: see
 * README, "Stand-ins". A store that takes no payments: it lists the subscriptions of its
 * catalogue, every purchase flow ends unpaid, and nothing is ever owned, so no purchase is found
 * or acknowledged. Answers arrive on the main thread after the call returns.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The store's catalogue: each subscription with the pricing phases of its one offer (billing
     * period, price in micros, price as shown); a free phase is a trial.
     */
    private static final List<ProductDetails> CATALOGUE = Arrays.asList(
            new ProductDetails("premium_trial_annual", ProductType.SUBS,
                    new ProductDetails.PricingPhase("P7D", 0, "Free"),
                    new ProductDetails.PricingPhase("P1Y", 19990000, "€19.99")),
            new ProductDetails("premium_month", ProductType.SUBS,
                    new ProductDetails.PricingPhase("P1M", 2990000, "€2.99")));

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(OK));
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
    }

    /** The catalogue's products among those asked for, of the type asked for. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : CATALOGUE) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (product.productId.equals(details.getProductId()) && product.productType.equals(details.productType)) {
                    found.add(details);
                }
            }
        }
        handler.post(() -> listener.onProductDetailsResponse(OK, found));
    }

    /** The flow opens, and ends without payment: this store takes none. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "This store takes no payments."), null));
        return OK;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> listener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has the token " + params.purchaseToken + ".")));
    }

    /** Nothing is owned in this store. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        handler.post(() -> listener.onQueryPurchasesResponse(OK, Collections.<Purchase>emptyList()));
    }
}
