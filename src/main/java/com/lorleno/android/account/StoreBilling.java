/*
 * Validates Google Play subscription data that arrives as JSON and turns server results into text
 * shown to the user. Configuration.parse checks the store configuration once. Its productId and
 * basePlan lookups then map the plan names "monthly" and "yearly" onto those ids for later checks
 * such as deferredChange. initialPurchaseAvailable and changeSubscription read an account's
 * subscription list to decide whether a first purchase or a plan change may start, and both use
 * endedHistory to skip finished entries. The other static helpers are stateless predicates and
 * text mappers over values the caller supplies.
 */
package com.lorleno.android.account;

import com.android.billingclient.api.BillingFlowParams;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play billing validation and user-facing copy.
 */
public final class StoreBilling {
    private StoreBilling() {
    }

    /**
     * Holds the checked Google Play settings. When available is false every string is empty, so
     * productId and basePlan return empty ids for any plan.
     */
    public record Configuration(boolean available, String accountId, String monthlyProduct,
                                String yearlyProduct, String monthly, String yearly) {
        /**
         * Throws a JSONException if the "google" object is missing. When the store is available it
         * also needs the product_ids and base_plan_ids objects. Absent or null keys inside them
         * become empty strings, which then fail the patterns below and raise the IOException.
         */
        public static Configuration parse(JSONObject store) throws Exception {
            JSONObject google = store.getJSONObject("google");
            // A disabled store returns before any id is read, so its nested objects may be absent.
            if (!google.optBoolean("available")) return new Configuration(false, "", "", "", "", "");
            JSONObject products = google.getJSONObject("product_ids");
            JSONObject plans = google.getJSONObject("base_plan_ids");
            String account = optionalString(google, "obfuscated_account_id");
            String monthlyProduct = optionalString(products, "monthly");
            String yearlyProduct = optionalString(products, "yearly");
            String monthly = optionalString(plans, "monthly");
            String yearly = optionalString(plans, "yearly");
            // Account id: 16 to 64 letters, digits, underscores or hyphens. Product ids: start
            // with a lowercase letter or digit, at most 150 characters. Base plan ids: at most 63
            // characters, with hyphens allowed instead of dots. Equal monthly and yearly product
            // ids are rejected because deferredChange needs the two plans to map to different
            // products.
            if (!account.matches("[A-Za-z0-9_-]{16,64}")
                    || !monthlyProduct.matches("[a-z0-9][a-z0-9_.]{0,149}")
                    || !yearlyProduct.matches("[a-z0-9][a-z0-9_.]{0,149}")
                    || monthlyProduct.equals(yearlyProduct)
                    || !monthly.matches("[a-z0-9][a-z0-9-]{0,62}")
                    || !yearly.matches("[a-z0-9][a-z0-9-]{0,62}")) {
                throw new IOException("Google Play purchase configuration is unavailable.");
            }
            return new Configuration(true, account, monthlyProduct, yearlyProduct, monthly, yearly);
        }

        /**
         * Any name other than "monthly" or "yearly", including null, yields an empty string, which
         * callers treat as an invalid plan.
         */
        public String productId(String plan) {
            return "monthly".equals(plan) ? monthlyProduct : "yearly".equals(plan) ? yearlyProduct : "";
        }

        public String basePlan(String plan) {
            return "monthly".equals(plan) ? monthly : "yearly".equals(plan) ? yearly : "";
        }
    }

    /**
     * True only for a plain base price: no offer token, a refund type of 1, exactly one billing
     * cycle, a positive amount in micros, and a basePlanId matching the plan's ISO 8601 period.
     * For example, plan "yearly" with "P1M" returns false.
     */
    public static boolean basePriceMatches(String plan, String offerToken, String basePlanId,
                                           long amountMicros, int billingCycleCount,
                                           int subscriptionRefundType) {
        // The plan/period pair is grouped in parentheses because && binds tighter than ||, so the
        // token, refund, cycle and price checks apply to both plans.
        return (offerToken == null || offerToken.isEmpty()) && subscriptionRefundType == 1
                && billingCycleCount == 1 && amountMicros > 0L
                && ("monthly".equals(plan) && "P1M".equals(basePlanId)
                || "yearly".equals(plan) && "P1Y".equals(basePlanId));
    }

    /**
     * Any plan other than "monthly", null included, gets the yearly suffix. For example,
     * ("yearly", "9.99") gives "9.99 / year. Renews automatically until canceled in Google Play."
     */
    public static String priceText(String plan, String googleFormattedPrice) {
        return googleFormattedPrice + ("monthly".equals(plan) ? " / month" : " / year")
                + ". Renews automatically until canceled in Google Play.";
    }

    /**
     * Checking isNull first returns "" for an explicit JSON null as well as for a missing key, so
     * a null is never read back as text.
     */
    public static String optionalString(JSONObject object, String name) {
        return object.isNull(name) ? "" : object.optString(name, "");
    }

    /**
     * Expired, revoked and canceled always count as ended. Refunded counts only when
     * renewal_status is also "ended", because the final && binds tighter than the ||s.
     */
    private static boolean endedHistory(JSONObject subscription) {
        String status = subscription.optString("status");
        return status.equals("expired") || status.equals("revoked") || status.equals("canceled") ||
                status.equals("refunded") && subscription.optString("renewal_status").equals("ended");
    }

    /**
     * A first purchase is allowed only when the account is not mobile_pro, has a subscriptions
     * array, and every entry is ended. An empty array passes, while a missing array or a
     * non-object entry blocks.
     */
    public static boolean initialPurchaseAvailable(JSONObject account) {
        if (account == null || account.optBoolean("mobile_pro")) return false;
        JSONArray subscriptions = account.optJSONArray("subscriptions");
        if (subscriptions == null) return false;
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.optJSONObject(i);
            if (subscription == null) return false;
            if (!endedHistory(subscription)) return false;
        }
        return true;
    }

    /**
     * Returns the one subscription that can change plan, or null. Ended entries are skipped. Every
     * other entry must be a Google subscription that is active and renewing, has no pending plan
     * or change time, has a non-empty id, and has a monthly or yearly plan. A second such entry,
     * any live entry failing a check, or an empty or missing list makes the result null.
     */
    public static JSONObject changeSubscription(JSONObject account) {
        if (account == null) return null;
        JSONArray subscriptions = account.optJSONArray("subscriptions");
        if (subscriptions == null) return null;
        JSONObject active = null;
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.optJSONObject(i);
            if (subscription == null) return null;
            String status = subscription.optString("status");
            if (endedHistory(subscription)) continue;
            // active != null rejects a second live entry, so the caller never has to choose
            // between two.
            if (active != null || !subscription.optString("source").equals("google")
                    || !status.equals("active") || !subscription.optString("renewal_status").equals("renewing")
                    || !optionalString(subscription, "pending_plan").isEmpty()
                    || subscription.optLong("pending_change_at") > 0
                    || subscription.optString("id").isEmpty()
                    || !subscription.optString("plan").equals("monthly")
                    && !subscription.optString("plan").equals("yearly")) return null;
            active = subscription;
        }
        return active;
    }

    /**
     * Carries the old purchase token and product id that deferredChange checked into the Billing
     * Library's update and replacement parameter builders.
     */
    public record DeferredChange(String oldToken, String oldProduct, long effectiveAt) {
        public BillingFlowParams.SubscriptionUpdateParams updateParams() {
            return BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldToken)
                    .build();
        }

        public BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams replacementParams() {
            return BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder()
                    .setOldProductId(oldProduct)
                    .setReplacementMode(5)
                    .build();
        }
    }

    /**
     * Checks a server plan-change preparation against the local configuration. The original plan
     * must map to a product, differ from the target and equal old_product_id. The target product
     * must differ from the old one and equal product_id. replacement_mode must be "deferred", the
     * token must be 1 to 4096 allowed characters, and effective_at must be positive. For example,
     * monthly to yearly needs old_product_id to be the monthly product and product_id the yearly
     * one.
     */
    public static DeferredChange deferredChange(JSONObject preparation, Configuration expected,
                                                String originalPlan, String targetPlan) throws Exception {
        String oldToken = optionalString(preparation, "old_purchase_token");
        String oldProduct = optionalString(preparation, "old_product_id");
        // getLong throws when effective_at is missing or not numeric, so such preparations fail
        // before the checks run.
        long effectiveAt = preparation.getLong("effective_at");
        if (expected.productId(originalPlan).isEmpty() || originalPlan.equals(targetPlan)
                || !expected.productId(originalPlan).equals(oldProduct)
                || oldProduct.equals(expected.productId(targetPlan))
                || !optionalString(preparation, "product_id").equals(expected.productId(targetPlan))
                || !optionalString(preparation, "replacement_mode").equals("deferred")
                || !oldToken.matches("[A-Za-z0-9_.:=-]{1,4096}") || effectiveAt <= 0L) {
            throw new IOException("The next-renewal plan change could not be verified. "
                    + "Refresh membership and try again.");
        }
        return new DeferredChange(oldToken, oldProduct, effectiveAt);
    }

    /**
     * True only when the server marks the purchase durable, the acknowledgement state is pending,
     * acknowledged or not_required, and a subscription object is present.
     * StorePurchaseJournal.verified reads that object after this check.
     */
    public static boolean durable(JSONObject purchaseResponse) {
        String acknowledgement = purchaseResponse.optString("acknowledgement_state");
        return purchaseResponse.optBoolean("durable")
                && (acknowledgement.equals("pending") || acknowledgement.equals("acknowledged")
                || acknowledgement.equals("not_required"))
                && purchaseResponse.optJSONObject("subscription") != null;
    }

    /**
     * Confirms a result still belongs to the current session. Empty values never match, even when
     * both sides are empty. A null actualAccount or actualToken throws NullPointerException, while
     * a null expected value simply fails equals.
     */
    public static boolean sessionScope(boolean signedIn, boolean refreshing, String actualAccount,
                                       String expectedAccount, String actualToken, String expectedToken) {
        return signedIn && !refreshing && !actualAccount.isEmpty()
                && actualAccount.equals(expectedAccount) && !actualToken.isEmpty()
                && actualToken.equals(expectedToken);
    }

    /**
     * Several codes share one message, and any unknown code gets the generic text. A null code
     * makes the string switch throw NullPointerException.
     */
    public static String errorText(String code) {
        return switch (code) {
            case "provider_not_configured" -> "Google Play purchases are not available yet. Please try again later.";
            case "store_unavailable" -> "The membership service is unavailable. Check your connection and try again.";
            case "purchase_conflict" -> "Your account already has a membership or an unfinished purchase. "
                    + "Manage the existing subscription or restore purchases.";
            case "purchase_pending" -> "Payment is pending in Google Play. Complete or cancel it there "
                    + "before starting another purchase.";
            case "purchase_verification_failed", "invalid_purchase", "invalid_purchase_token", "unsupported_purchase" ->
                    "Google Play could not verify this purchase. Try restoring purchases.";
            case "intent_expired", "purchase_intent_expired", "invalid_intent" -> "This purchase request expired. Try again.";
            case "request_conflict" -> "This purchase request changed. Close this sheet and try again.";
            case "subscription_change_unavailable" -> "This subscription cannot be changed here now. "
                    + "Refresh membership or manage it in Google Play.";
            case "subscription_not_found" -> "This Google Play subscription is no longer available on your account. "
                    + "Restore purchases and refresh membership.";
            case "purchase_intent_mismatch" -> "This plan change does not match the original purchase account. "
                    + "Restore purchases using that LorleNo account.";
            case "purchase_claim_required" -> "This purchase cannot be linked automatically. "
                    + "Account transfer is not available here yet.";
            case "purchase_owner_mismatch" -> "This purchase belongs to another LorleNo account. "
                    + "Sign in to that account to restore it.";
            case "unauthorized" -> "Your session expired. Sign in again.";
            default -> "Could not complete this purchase. Try again or restore purchases.";
        };
    }

    /**
     * True only for response code 3 or 4 with no purchases. If any purchase came back the result
     * is false whatever the code.
     */
    public static boolean failedWithoutPurchase(int billingResponseCode, boolean hasPurchases) {
        return !hasPurchases && (billingResponseCode == 3 || billingResponseCode == 4);
    }
}
