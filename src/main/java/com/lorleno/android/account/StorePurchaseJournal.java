/*
 * Keeps a persisted journal of purchase intents and received purchases so an interrupted Google
 * Play flow can be resumed or cleaned up. Each instance method first reloads the whole state from
 * Storage, edits the in-memory JSON, then saves a copy. Callers get copies back and must go
 * through these methods to change anything. An intent starts as preparing through begin or
 * beginChange, becomes prepared through prepared, then moves on through intentState, verified or
 * abandonUnlaunched. recordPurchase links a purchase token to an intent by intent id and account
 * id, and the owner-scoped queries read both lists to drive recovery.
 */
package com.lorleno.android.account;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Locally persisted purchase intents and purchases used for recovery. */
public final class StorePurchaseJournal {
    /**
     * Backing store for the journal's whole JSON state. A null from load starts an empty journal.
     */
    public interface Storage {
        JSONObject load() throws Exception;

        void save(JSONObject state) throws Exception;
    }

    private final Storage storage;
    private final String environment;
    /**
     * Holds the environment, intents and purchases. Every reload replaces it, so nothing in it
     * survives between calls except through storage.
     */
    private JSONObject data;

    public StorePurchaseJournal(String environment, Storage storage) throws Exception {
        this.storage = storage;
        this.environment = environment;
        reload();
    }

    /**
     * Rejects state saved under a different environment instead of mixing histories, and a null
     * load yields a fresh state. The two getJSONArray calls throw early if stored state lacks
     * either array, so later methods can assume both exist.
     */
    private void reload() throws Exception {
        JSONObject candidate = storage.load();
        if (candidate != null && !environment.equals(candidate.optString("environment"))) {
            throw new IOException("Purchase history belongs to another environment.");
        }
        data = candidate != null ? candidate : new JSONObject().put("environment", environment)
                .put("intents", new JSONArray()).put("purchases", new JSONArray());
        data.getJSONArray("intents");
        data.getJSONArray("purchases");
    }

    /**
     * Reserializing hands storage a deep copy rather than a reference to the live data.
     */
    private void save() throws Exception {
        storage.save(new JSONObject(data.toString()));
    }

    public JSONObject begin(String owner, String plan) throws Exception {
        return begin(owner, plan, null);
    }

    /**
     * Applies the same change-ready checks as StoreBilling.changeSubscription and also requires a
     * different target plan. For example, a monthly subscription with plan "monthly" is rejected.
     */
    public JSONObject beginChange(String owner, String plan, JSONObject subscription) throws Exception {
        if (subscription == null || !"google".equals(subscription.optString("source"))
                || !"active".equals(subscription.optString("status"))
                || !"renewing".equals(subscription.optString("renewal_status"))
                || !StoreBilling.optionalString(subscription, "pending_plan").isEmpty()
                || subscription.optLong("pending_change_at") > 0
                || subscription.optString("id").isEmpty()
                || !subscription.optString("plan").equals("monthly")
                && !subscription.optString("plan").equals("yearly")
                || subscription.optString("plan").equals(plan)) {
            throw new IOException("This subscription is not ready for a plan change.");
        }
        return begin(owner, plan, subscription);
    }

    /**
     * Reuses the newest still-preparing intent with the same owner, plan and subscription id, so
     * repeated requests keep one idempotency key. Otherwise it appends a new intent with a random
     * UUID key and saves. Initial purchases use an empty subscription id, so they never match a
     * change intent.
     */
    private JSONObject begin(String owner, String plan, JSONObject subscription) throws Exception {
        reload();
        // Checked after reload, so an environment mismatch is reported before a bad owner or plan.
        if (owner.isEmpty() || !plan.equals("monthly") && !plan.equals("yearly")) {
            throw new IOException("Invalid purchase request.");
        }
        String subscriptionId = subscription == null ? "" : subscription.getString("id");
        JSONArray intents = data.getJSONArray("intents");
        for (int i = intents.length() - 1; i >= 0; i--) {
            JSONObject purchase = intents.getJSONObject(i);
            if (owner.equals(purchase.getString("owner")) && plan.equals(purchase.getString("plan"))
                    && subscriptionId.equals(purchase.optString("subscription_id"))
                    && "preparing".equals(purchase.optString("state"))) return new JSONObject(purchase.toString());
        }
        JSONObject purchase = new JSONObject()
                .put("owner", owner)
                .put("plan", plan)
                .put("idempotency_key", UUID.randomUUID().toString())
                .put("state", "preparing");
        if (subscription != null) {
            purchase.put("action", "change").put("subscription_id", subscriptionId)
                    .put("original_plan", subscription.getString("plan"));
        }
        intents.put(purchase);
        save();
        return new JSONObject(purchase.toString());
    }

    /**
     * Returns the live intent rather than a copy, so callers can update it and then save. An
     * unknown key throws.
     */
    private JSONObject request(String key) throws Exception {
        JSONArray intents = data.getJSONArray("intents");
        for (int i = 0; i < intents.length(); i++) {
            if (key.equals(intents.getJSONObject(i).getString("idempotency_key"))) {
                return intents.getJSONObject(i);
            }
        }
        throw new IOException("Purchase request is missing.");
    }

    public JSONObject prepared(String owner, String key, JSONObject context,
                               StoreBilling.Configuration expected) throws Exception {
        reload();
        JSONObject purchase = request(key);
        JSONObject storeContext = context.getJSONObject("store_context");
        if (!expected.available() || !owner.equals(purchase.getString("owner"))
                || !StoreBilling.optionalString(storeContext, "obfuscated_account_id").equals(expected.accountId())
                || !StoreBilling.optionalString(storeContext, "product_id")
                .equals(expected.productId(purchase.getString("plan")))
                || !StoreBilling.optionalString(storeContext, "base_plan_id")
                .equals(expected.basePlan(purchase.getString("plan")))) {
            throw new IOException("Purchase account binding could not be verified.");
        }
        String intentId = context.getString("intent_id");
        // UUID.fromString throws IllegalArgumentException for any other format. The parsed value
        // itself is not kept.
        UUID.fromString(intentId);
        long expiresAt = context.getLong("expires_at");
        if (expiresAt <= 0) throw new IOException("Invalid purchase expiry.");
        if ("change".equals(purchase.optString("action"))) {
            StoreBilling.deferredChange(storeContext, expected, purchase.getString("original_plan"),
                    purchase.getString("plan"));
        } else if (storeContext.has("old_purchase_token") || storeContext.has("replacement_mode")) {
            throw new IOException("Initial purchase unexpectedly replaced an existing subscription.");
        }
        purchase.put("intent_id", intentId).put("expires_at", expiresAt)
                .put("store_context", new JSONObject(storeContext.toString())).put("state", "prepared");
        save();
        return new JSONObject(purchase.toString());
    }

    /**
     * Sets whatever state is given, except that cancel_pending or canceled never overwrite
     * delivered or submitted. This way a late cancellation cannot undo a purchase the server has
     * already accepted.
     */
    public void intentState(String key, String state) throws Exception {
        reload();
        JSONObject purchase = request(key);
        if ((state.equals("cancel_pending") || state.equals("canceled"))
                && (purchase.optString("state").equals("delivered")
                || purchase.optString("state").equals("submitted"))) return;
        purchase.put("state", state);
        save();
    }

    public JSONObject recordPurchase(String token, String account, String intentId,
                                     int purchaseState) throws Exception {
        reload();
        if (token.isEmpty()) throw new IOException("Invalid purchase.");
        JSONArray purchases = data.getJSONArray("purchases");
        JSONObject entry = null;
        for (int i = 0; i < purchases.length(); i++) {
            if (token.equals(purchases.getJSONObject(i).getString("purchase_token"))) {
                entry = purchases.getJSONObject(i);
            }
        }
        if (entry == null) {
            entry = new JSONObject().put("purchase_token", token);
            purchases.put(entry);
            JSONArray intents = data.getJSONArray("intents");
            for (int i = 0; i < intents.length(); i++) {
                JSONObject intent = intents.getJSONObject(i);
                JSONObject context = intent.optJSONObject("store_context");
                if (context != null && !intentId.isEmpty() && intentId.equals(intent.optString("intent_id"))
                        && account.equals(context.optString("obfuscated_account_id"))) {
                    entry.put("initial_owner", intent.getString("owner"))
                            .put("intent_id", intentId)
                            .put("action", intent.optString("action"));
                    break;
                }
            }
        }
        entry.put("purchase_state", purchaseState);
        save();
        return new JSONObject(entry.toString());
    }

    /**
     * Returns the linked intent id only when the given owner started the purchase, otherwise an
     * empty string.
     */
    public static String intentFor(JSONObject purchase, String intentOwner) {
        return intentOwner.equals(purchase.optString("initial_owner"))
                ? purchase.optString("intent_id") : "";
    }

    /**
     * Requires a response that passes StoreBilling.durable, and throws if no entry has the token,
     * so recordPurchase must run first. The linked intent becomes submitted while the server
     * subscription is still pending, and delivered otherwise.
     */
    public void verified(String token, String owner, JSONObject response) throws Exception {
        reload();
        if (!StoreBilling.durable(response)) throw new IOException("Purchase delivery has not been verified.");
        JSONArray purchases = data.getJSONArray("purchases");
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.getJSONObject(i);
            if (!token.equals(purchase.getString("purchase_token"))) continue;
            boolean serverPending = "pending".equals(response.getJSONObject("subscription").optString("status"));
            purchase.put("verified_owner", owner).put("durable", true)
                    .put("acknowledgement_state", response.getString("acknowledgement_state"))
                    .put("server_pending", serverPending);
            JSONArray intents = data.getJSONArray("intents");
            for (int j = 0; j < intents.length(); j++) {
                JSONObject intent = intents.getJSONObject(j);
                if (!purchase.optString("intent_id").isEmpty()
                        && purchase.optString("intent_id").equals(intent.optString("intent_id"))) {
                    intent.put("state", serverPending ? "submitted" : "delivered");
                }
            }
            save();
            return;
        }
        throw new IOException("Purchase history is missing.");
    }

    /**
     * Returns copies of this owner's intents waiting for cancellation, including those
     * abandonUnlaunched marked.
     */
    public JSONArray cancellations(String owner) throws Exception {
        reload();
        JSONArray result = new JSONArray();
        JSONArray intents = data.getJSONArray("intents");
        for (int i = 0; i < intents.length(); i++) {
            JSONObject intent = intents.getJSONObject(i);
            if (owner.equals(intent.getString("owner"))
                    && "cancel_pending".equals(intent.optString("state"))) {
                result.put(new JSONObject(intent.toString()));
            }
        }
        return result;
    }

    /**
     * Skips a purchase linked to another owner and not verified for this one. Also skips a
     * purchase that is durable, not server-pending and not awaiting acknowledgement. A purchase
     * with no initial_owner is therefore offered to every owner until it is finished.
     */
    public JSONArray retryPurchases(String owner) throws Exception {
        reload();
        JSONArray result = new JSONArray();
        JSONArray purchases = data.getJSONArray("purchases");
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.getJSONObject(i);
            String initialOwner = purchase.optString("initial_owner");
            if ((!initialOwner.isEmpty() && !initialOwner.equals(owner)
                    && !purchase.optString("verified_owner").equals(owner))
                    || purchase.optBoolean("durable") && !purchase.optBoolean("server_pending")
                    && !"pending".equals(purchase.optString("acknowledgement_state"))) continue;
            result.put(new JSONObject(purchase.toString()));
        }
        return result;
    }

    /**
     * The verified owner decides who a purchase belongs to; without one the initial owner does,
     * and a purchase with neither blocks every owner. It blocks only while it is not durable, is
     * server-pending or is awaiting acknowledgement. Intents block in launched, submitted or
     * cancel_pending.
     */
    public boolean hasBlockingPurchase(String owner) throws Exception {
        reload();
        JSONArray intents = data.getJSONArray("intents");
        JSONArray purchases = data.getJSONArray("purchases");
        for (int i = 0; i < intents.length(); i++) {
            JSONObject intent = intents.getJSONObject(i);
            if (owner.equals(intent.optString("owner"))
                    && List.of("launched", "submitted", "cancel_pending")
                    .contains(intent.optString("state"))) return true;
        }
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.getJSONObject(i);
            String verified = purchase.optString("verified_owner");
            String initialOwner = purchase.optString("initial_owner");
            if (((!verified.isEmpty() ? owner.equals(verified)
                    : initialOwner.isEmpty() || owner.equals(initialOwner))
                    && (!purchase.optBoolean("durable") || purchase.optBoolean("server_pending")
                    || "pending".equals(purchase.optString("acknowledgement_state"))))) return true;
        }
        return false;
    }

    /**
     * Moves every prepared intent, for all owners, to cancel_pending so cancellations reports it.
     * Storage is written only if something changed.
     */
    public void abandonUnlaunched() throws Exception {
        reload();
        JSONArray intents = data.getJSONArray("intents");
        boolean changed = false;
        for (int i = 0; i < intents.length(); i++) {
            JSONObject intent = intents.getJSONObject(i);
            if ("prepared".equals(intent.optString("state"))) {
                intent.put("state", "cancel_pending");
                changed = true;
            }
        }
        if (changed) save();
    }
}
