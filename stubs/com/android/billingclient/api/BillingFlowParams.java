// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
// Only the members LorleNo calls; it answers as a store with nothing bought: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

/**
 * Builds the parameters for a purchase flow; every setter here ignores its argument and each
 * build() gives an empty object, whereas the library's parameters keep the products, offer token,
 * ids and replacement settings given.
 */
public final class BillingFlowParams {
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        public Builder setObfuscatedAccountId(String id) { return this; }
        public Builder setObfuscatedProfileId(String id) { return this; }
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { return this; }
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }
    public static final class ProductDetailsParams {
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            public Builder setProductDetails(ProductDetails details) { return this; }
            public Builder setOfferToken(String token) { return this; }
            public Builder setSubscriptionProductReplacementParams(SubscriptionProductReplacementParams params) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(); }
        }
        public static final class SubscriptionProductReplacementParams {
            public static Builder newBuilder() { return new Builder(); }
            public static final class Builder {
                public Builder setOldProductId(String id) { return this; }
                public Builder setReplacementMode(int mode) { return this; }
                public SubscriptionProductReplacementParams build() { return new SubscriptionProductReplacementParams(); }
            }
        }
    }
    public static final class SubscriptionUpdateParams {
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            public Builder setOldPurchaseToken(String token) { return this; }
            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(); }
        }
    }
}
