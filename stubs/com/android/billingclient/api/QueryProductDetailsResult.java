// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
// Only the members LorleNo calls; it answers as a store with nothing bought: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> details;
    QueryProductDetailsResult(List<ProductDetails> details) { this.details = details; }
    public List<ProductDetails> getProductDetailsList() { return details; }
}
