// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
// Only the members LorleNo calls; it answers as a store with nothing bought: see BillingClient.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * Connects at once, offers no products, finds no purchases and cannot launch a purchase, so the
 * app sees an account with nothing bought. Callbacks run on the calling thread.
 */
public abstract class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int NETWORK_ERROR = 12;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        private ProductType() {}
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        /**
         * Ignores the listener and the pending-purchase setting and never throws, whereas Play
         * Billing's build throws IllegalArgumentException when no purchases-updated listener is
         * set or pending purchases are not enabled.
         */
        public BillingClient build() { return new Unpaid(); }
    }

    public abstract void startConnection(BillingClientStateListener listener);
    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);
    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);
    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);
    public abstract void endConnection();

    private static final class Unpaid extends BillingClient {
        @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)); }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(new ArrayList<>()));
        }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>());
        }
        /**
         * Does nothing here, whereas Play Billing closes its service connection.
         */
        @Override public void endConnection() {}
    }
}
