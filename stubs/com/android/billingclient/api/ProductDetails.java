// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
// Only the members LorleNo calls; it answers as a store with nothing bought: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

/** Never made by the stand-in, which offers no products; the app only reads these. */
public abstract class ProductDetails {
    public abstract String getProductId();
    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class SubscriptionOfferDetails {
        public abstract PricingPhases getPricingPhases();
        public abstract String getBasePlanId();
        public abstract String getOfferId();
        public abstract String getOfferToken();
    }
    public abstract static class PricingPhases {
        public abstract List<PricingPhase> getPricingPhaseList();
    }
    public abstract static class PricingPhase {
        public abstract String getBillingPeriod();
        public abstract long getPriceAmountMicros();
        public abstract int getRecurrenceMode();
        public abstract String getFormattedPrice();
    }
}
