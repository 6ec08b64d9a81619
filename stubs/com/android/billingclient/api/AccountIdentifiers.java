// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
// Only the members LorleNo calls; it answers as a store with nothing bought: see BillingClient.
package com.android.billingclient.api;

public abstract class AccountIdentifiers {
    public abstract String getObfuscatedAccountId();
    public abstract String getObfuscatedProfileId();
}
