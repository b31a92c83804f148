package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * What a BillingManager tells its screen. activePurchase is the subscription the store found
 * owned (onPurchasesLoaded), or null.
 */
public abstract class BillingListener {

    public Purchase activePurchase;

    /** The store is connected; the exception is null. */
    public abstract void onSetupFinished(Exception e);

    public abstract void onError(String message, int responseCode);

    public abstract void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);

    /** Purchases just made in the purchase flow. */
    public abstract void onPurchasesUpdated(List<Purchase> purchases);

    /** The subscriptions the store has for this user; a pending one is not active. */
    public void onPurchasesLoaded(List<Purchase> purchases) {
        activePurchase = null;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                activePurchase = purchase;
                break;
            }
        }
    }
}
