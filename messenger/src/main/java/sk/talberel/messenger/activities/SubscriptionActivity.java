/*
 * Shows two subscription offers and starts Google Play Billing purchases for them through the
 * BillingManager created in onCreate. When billing setup finishes, the listener reads two product
 * ids from the "subscription_ids" preference, or a default pair, and queries their details. Once
 * both products come back, it builds the price buttons on the UI thread. Each product's first
 * offer is split into a free trial phase and a paid phase; trial offers get a trial-style button.
 * Purchases are logged to Firebase Analytics and acknowledged, and an active purchase reveals a
 * restore button that relaunches the matching purchase flow.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import billing.BillingListener;
import billing.BillingManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AppPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubscriptionActivity extends BillingActivity {
    private FirebaseAnalytics analytics;
    /**
     * These hold the two ids in preference order; firstSubscriptionId is matched into
     * monthlyDetails and secondSubscriptionId into annualDetails.
     */
    private String firstSubscriptionId;
    private String secondSubscriptionId;
    /**
     * Both must be non-null before updatePricesUi runs; the details response posts it only when
     * both are set.
     */
    private ProductDetails monthlyDetails;
    private ProductDetails annualDetails;
    private final BillingListener billingListener = new BillingListener() {
        private void onPricesReady() {
            SubscriptionActivity.this.updatePricesUi();
        }

        @Override
        public void onSetupFinished(Exception e) {
            // An empty setting falls back to the default pair below.
            Object subsIds = AppPreferences.getInstance().getString("subscription_ids");
            if (((CharSequence) subsIds).length() == 0) {
                subsIds = "premium_trial_annual, premium_month";
            }

            // Whitespace is stripped before splitting, so the default yields the ids
            // premium_trial_annual and premium_month.
            String[] ids = ((CharSequence) subsIds).toString().replaceAll("\\s+", "").split(",");
            // With any other number of ids, no product details are queried here.
            if (ids.length == 2) {
                SubscriptionActivity.this.firstSubscriptionId = ids[0];
                SubscriptionActivity.this.secondSubscriptionId = ids[1];
                List productList = new ArrayList();

                for (String id : ids) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductType("subs").setProductId(id).build());
                }

                SubscriptionActivity.this.billingManager.setProductList(productList);
                SubscriptionActivity.this.billingManager.queryProductDetails();
            }

        }

        @Override
        public void onError(String s, int i) {
            SubscriptionActivity.this.showBillingError();
        }

        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
            // Response code 0 is the billing OK code; a failed or empty response shows a toast
            // instead.
            if (billingResult.getResponseCode() == 0 && !productDetailsList.isEmpty()) {
                Iterator iterator = productDetailsList.iterator();

                while(iterator.hasNext()) {
                    ProductDetails productDetails = (ProductDetails)iterator.next();
                    // Products other than the two configured ids are ignored.
                    if (productDetails.getProductId().equals(SubscriptionActivity.this.firstSubscriptionId)) {
                        SubscriptionActivity.this.monthlyDetails = productDetails;
                    } else if (productDetails.getProductId().equals(SubscriptionActivity.this.secondSubscriptionId)) {
                        SubscriptionActivity.this.annualDetails = productDetails;
                    }
                }

                if (SubscriptionActivity.this.annualDetails != null && SubscriptionActivity.this.monthlyDetails != null) {
                    // Building the buttons touches views, so it is posted to the UI thread.
                    SubscriptionActivity.this.runOnUiThread(() -> this.onPricesReady());
                }
            } else {
                Toast.makeText(SubscriptionActivity.this, "Failed to load subscriptions details.", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onPurchasesUpdated(List purchases) {
            // The progress layout is made visible before the purchase list is checked.
            SubscriptionActivity.this.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            if (!purchases.isEmpty()) {
                // Only the first purchase is logged and acknowledged, with its first product id as
                // the analytics "type".
                Purchase purchase = (Purchase)purchases.get(0);
                Bundle bundle = new Bundle();
                bundle.putString("type", (String)purchase.getProducts().get(0));
                SubscriptionActivity.this.getAnalytics().logEvent("subscription_buy", bundle);
                SubscriptionActivity.this.billingManager.acknowledgePurchase(purchase.getPurchaseToken());
            }

        }

        @Override
        public void onPurchasesLoaded(List purchases) {
            // The superclass call runs before showRestoreButton checks activePurchase.
            super.onPurchasesLoaded(purchases);
            SubscriptionActivity.this.showRestoreButton();
        }
    };

    private void showRestoreButton() {
        // The button stays hidden while no active purchase is known.
        if (this.billingListener.activePurchase != null) {
            Button restoreButton = (Button)this.findViewById(R.id.restore);
            restoreButton.setVisibility(View.VISIBLE);
            restoreButton.setOnClickListener((v) -> {
                this.onRestoreClicked(v);
            });
        }

    }

    private void buyMonthly(ProductDetails details, View view) {
        // Both buy methods launch the purchase flow for whichever details they are given.
        this.billingManager.launchPurchaseFlow(details);
    }

    private void buyAnnual(ProductDetails details, View view) {
        this.billingManager.launchPurchaseFlow(details);
    }

    private void onRestoreClicked(View view) {
        // A purchase containing the first id reruns the monthlyDetails flow; any other reruns the
        // annualDetails flow.
        if (this.billingListener.activePurchase.getProducts().contains(this.firstSubscriptionId)) {
            this.billingManager.launchPurchaseFlow(this.monthlyDetails);
        } else {
            this.billingManager.launchPurchaseFlow(this.annualDetails);
        }

    }

    private void updatePricesUi() {
        // Only the first offer of each product is read; within it, the last free phase and the
        // last paid phase found win.
        ProductDetails.PricingPhase firstTrialPhase = null;
        ProductDetails.PricingPhase firstPricingPhase = null;
        ProductDetails.PricingPhase secondTrialPhase = null;
        ProductDetails.PricingPhase secondPricingPhase = null;
        Iterator iterator;
        ProductDetails.PricingPhase pricingPhase;
        if (this.monthlyDetails.getSubscriptionOfferDetails() != null) {
            iterator = ((ProductDetails.SubscriptionOfferDetails)this.monthlyDetails.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().iterator();

            while(iterator.hasNext()) {
                pricingPhase = (ProductDetails.PricingPhase)iterator.next();
                // A free pricing phase is the trial
                if (pricingPhase.getPriceAmountMicros() == 0L) {
                    firstTrialPhase = pricingPhase;
                } else {
                    firstPricingPhase = pricingPhase;
                }
            }
        }

        if (this.annualDetails.getSubscriptionOfferDetails() != null) {
            iterator = ((ProductDetails.SubscriptionOfferDetails)this.annualDetails.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().iterator();

            while(iterator.hasNext()) {
                pricingPhase = (ProductDetails.PricingPhase)iterator.next();
                if (pricingPhase.getPriceAmountMicros() == 0L) {
                    secondTrialPhase = pricingPhase;
                } else {
                    secondPricingPhase = pricingPhase;
                }
            }
        }

        // Both products need a paid phase; if either is missing, the failure toast shows and no
        // buttons are built.
        if (firstPricingPhase != null && secondPricingPhase != null) {
            // These four values feed setSubscriptionInfo; a trial on the second product overrides
            // values taken from the first.
            String period = "";
            String trialPeriod = "";
            String productId = "";
            String price = "";
            if (firstTrialPhase == null) {
                // Without a free phase the product gets a plain price button.
                this.firstButton = this.createPriceButton(this.monthlyDetails, firstPricingPhase, this.buttonContainer);
            } else {
                this.firstButton = this.createTrialButton(this.monthlyDetails, firstPricingPhase, firstTrialPhase.getBillingPeriod(), this.buttonContainer);
                period = firstPricingPhase.getBillingPeriod();
                trialPeriod = firstTrialPhase.getBillingPeriod();
                productId = this.monthlyDetails.getProductId();
                price = firstPricingPhase.getFormattedPrice();
            }

            if (secondTrialPhase == null) {
                this.secondButton = this.createPriceButton(this.annualDetails, secondPricingPhase, this.buttonContainer);
            } else {
                this.secondButton = this.createTrialButton(this.annualDetails, secondPricingPhase, secondTrialPhase.getBillingPeriod(), this.buttonContainer);
                period = secondPricingPhase.getBillingPeriod();
                trialPeriod = secondTrialPhase.getBillingPeriod();
                productId = this.annualDetails.getProductId();
                price = secondPricingPhase.getFormattedPrice();
            }

            // No trial offered: emphasize the first button
            if (period.isEmpty()) {
                this.firstButton.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_btn_subscribe_trial));
                int white = this.getResources().getColor(android.R.color.white);
                ((TextView)this.firstButton.findViewById(R.id.period)).setTextColor(white);
                ((TextView)this.firstButton.findViewById(R.id.price)).setTextColor(white);
                // The info then describes the first product's paid phase.
                period = firstPricingPhase.getBillingPeriod();
                // With no trial, the trial period sent to setSubscriptionInfo is the fixed string
                // "3".
                trialPeriod = "3";
                productId = this.monthlyDetails.getProductId();
                price = firstPricingPhase.getFormattedPrice();
            }

            this.setSubscriptionInfo(period, trialPeriod, productId, price);
            this.showSubscriptionButtons();
        } else {
            Toast.makeText(this, "Failed to load subscriptions details.", Toast.LENGTH_SHORT).show();
        }
    }

    private View createPriceButton(ProductDetails details, ProductDetails.PricingPhase pricingPhase, ViewGroup parent) {
        View view = LayoutInflater.from(this).inflate(R.layout.subscribe_button, parent, false);
        String period = this.formatBillingPeriod(pricingPhase.getBillingPeriod(), true);
        ((TextView)view.findViewById(R.id.period)).setText(period);
        ((TextView)view.findViewById(R.id.price)).setText(pricingPhase.getFormattedPrice());
        // Whichever product this button was built for, the click goes through buyMonthly, which
        // launches that product's flow.
        view.setOnClickListener((v) -> {
            this.buyMonthly(details, v);
        });
        return view;
    }

    private View createTrialButton(ProductDetails details, ProductDetails.PricingPhase pricingPhase, String trialPeriod, ViewGroup parent) {
        View view = LayoutInflater.from(this).inflate(R.layout.subscribe_button_with_trial, parent, false);
        // Non-digits are removed from the trial billing period; for example, an ISO 8601 period
        // P7D becomes 7.
        trialPeriod = trialPeriod.replaceAll("[^\\d]+", "");
        String price = pricingPhase.getFormattedPrice();
        String period = this.formatBillingPeriod(pricingPhase.getBillingPeriod(), false);
        ((TextView)view.findViewById(R.id.trial_days)).setText(this.getString(R.string.free_trial_text, trialPeriod, price, period.toLowerCase()));
        // The click listener sits on the inner button view, not on the whole inflated layout.
        View button = view.findViewById(R.id.button);
        button.setOnClickListener((v) -> {
            this.buyAnnual(details, v);
        });
        return view;
    }

    public FirebaseAnalytics getAnalytics() {
        // Created on first use and reused afterwards.
        if (this.analytics == null) {
            this.analytics = FirebaseAnalytics.getInstance(this);
        }

        return this.analytics;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is handed the listener above, whose callbacks drive the query, pricing and
        // purchase steps.
        this.billingManager = new BillingManager(this, this.billingListener);
    }
}
