/*
 * Wraps a BillingClient for one activity, reporting to a BillingListener and storing the premium
 * flag in AppPreferences. The constructor connects at once. On success it reports setup and
 * queries owned subscriptions; once the listener picks activePurchase, that result sets
 * "subscription_active". setProductList must be called before queryProductDetails, whose answer
 * goes straight to the listener. Purchases made in the flow arrive through onPurchasesUpdated.
 * acknowledgePurchase takes a token and, on success, sets the flag to true and finishes the
 * activity with RESULT_OK.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sk.talberel.messenger.helpers.AppPreferences;

/**
 * A screen's side of Google Play Billing: connects to the store, lists the subscriptions asked
 * for, runs the purchase flow, acknowledges a purchase and finds the owned subscriptions. Only the
 * store's answers set the premium state, preference "subscription_active".
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String SUBSCRIPTION_ACTIVE = "subscription_active";

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * Starts empty and is replaced by reference, not copied, by setProductList.
     */
    private List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // enablePendingPurchases lets the store report purchases that are still awaiting payment.
        // onPurchasesUpdated filters those out.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onSetupFinished(null);
                    // Owned subscriptions are checked on every successful connection, so the
                    // stored flag follows the store each time a BillingManager is created.
                    queryPurchases();
                } else {
                    listener.onError(billingResult.getDebugMessage(), billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection reaches the screen as an error with code
                // BILLING_UNAVAILABLE.
                listener.onError("Billing service disconnected.", BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
            }
        });
    }

    public void setProductList(List<QueryProductDetailsParams.Product> productList) {
        this.productList = productList;
    }

    public void queryProductDetails() {
        // Uses the list most recently given to setProductList. The listener receives the raw
        // result and the product list.
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                listener::onProductDetailsResponse);
    }

    private void queryPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, purchases) -> {
                    // After a failed query the stored flag keeps its old value, so a failed lookup
                    // does not switch premium off.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onError(billingResult.getDebugMessage(), billingResult.getResponseCode());
                        return;
                    }
                    listener.onPurchasesLoaded(purchases);
                    // Written after onPurchasesLoaded so that the listener's choice decides the
                    // flag. With the base onPurchasesLoaded, an owned PURCHASED subscription gives
                    // true, and no subscriptions or only pending ones give false.
                    AppPreferences.getInstance().setBoolean(SUBSCRIPTION_ACTIVE, listener.activePurchase != null);
                });
    }

    /** Buys the product's first offer. */
    public void launchPurchaseFlow(ProductDetails productDetails) {
        // Takes get(0) of the subscription offers, so productDetails must be a subscription with
        // at least one offer. The first offer's token decides which plan is bought.
        BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params)).build());

        // Only a failure to start the flow is reported here. The purchase outcome arrives later
        // through onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onError(result.getDebugMessage(), result.getResponseCode());
        }
    }

    /** A new subscription counts once the store has taken its acknowledgement; then the screen closes. */
    public void acknowledgePurchase(String purchaseToken) {
        billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                billingResult -> {
                    // Only an OK acknowledgement sets the flag to true and ends the screen with
                    // RESULT_OK. On failure the flag is left unchanged and the listener gets the
                    // error.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        AppPreferences.getInstance().setBoolean(SUBSCRIPTION_ACTIVE, true);
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        listener.onError(billingResult.getDebugMessage(), billingResult.getResponseCode());
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();

        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            List<Purchase> purchased = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // Keeps only PURCHASED entries. For example, two purchases with one still pending
                // give the listener a one-item list.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased.add(purchase);
                }
            }
            // A pending purchase waits for its payment; the store tells again when it is made.
            if (!purchased.isEmpty()) {
                listener.onPurchasesUpdated(purchased);
            }
        } else if (code != BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onError(billingResult.getDebugMessage(), code);
        }
    }
}
