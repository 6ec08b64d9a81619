// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
// Only the members LorleNo calls; it answers as a store with nothing bought: see BillingClient.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        public Builder setProductType(String type) { return this; }
        public Builder includeSuspendedSubscriptions(boolean include) { return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
