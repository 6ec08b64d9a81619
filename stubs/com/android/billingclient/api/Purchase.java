// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
// Only the members LorleNo calls; it answers as a store with nothing bought: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

/** Never made by the stand-in, which finds no purchases; the app only reads these. */
public abstract class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }
    public abstract int getPurchaseState();
    public abstract String getPurchaseToken();
    public abstract AccountIdentifiers getAccountIdentifiers();
    public abstract List<String> getProducts();
}
