/*
 * Stand-in for Google Play Billing: see BillingClient and README, "Stand-ins".
 */
package com.android.billingclient.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Describes a product with one subscription offer made from the given pricing phases.
 */
public final class ProductDetails {
    private final String productId;
    final String productType;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, PricingPhase... phases) {
        this.productId = productId;
        this.productType = productType;
        this.subscriptionOfferDetails = Collections.singletonList(
                new SubscriptionOfferDetails(productId + ":offer", new PricingPhases(Arrays.asList(phases))));
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Always one offer, with token productId plus ":offer", whatever the product type; the library
     * gives null here for one-time products.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String billingPeriod;
        private final long priceAmountMicros;
        private final String formattedPrice;

        PricingPhase(String billingPeriod, long priceAmountMicros, String formattedPrice) {
            this.billingPeriod = billingPeriod;
            this.priceAmountMicros = priceAmountMicros;
            this.formattedPrice = formattedPrice;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
