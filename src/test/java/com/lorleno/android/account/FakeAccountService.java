/*
 * Stands in for the remote account service by recording each requested path in paths and answering
 * with a fixed JSON reply chosen by that path, for a user without a paid plan. session builds an
 * AccountSession over this transport with in-memory stores, and signedIn takes such a session
 * through the email code flow. of and install reach private fields of AccountSession by
 * reflection, to get a session's transport back or to make a session the app-wide instance.
 */
package com.lorleno.android.account;

import org.json.JSONArray;
import org.json.JSONObject;

/** The account service's answers for a signed-in, unpaid user, as AccountSession's transport. */
public final class FakeAccountService implements AccountSession.Transport {
    /** The paths asked for, in order. */
    public final java.util.List<String> paths = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Both the verify answer and the deletion preview name this id, so they describe the same
     * account.
     */
    static final String USER = "7d1f0f6e-0000-4000-8000-000000000001";

    @Override public JSONObject request(String path, JSONObject body, boolean authenticated) throws Exception {
        paths.add(path);
        // Expiry fields use the current time in whole seconds, so they lie ahead when read: proofs
        // end 600 s and receipts 86,400 s after this call.
        long now = System.currentTimeMillis() / 1000;
        // The deletion preview carries its id in the query string, and everything after the first
        // '=' is echoed back as request_id.
        if (path.startsWith("/v1/account/deletion?request_id=")) {
            return new JSONObject().put("request_id", path.substring(path.indexOf('=') + 1))
                    .put("account", new JSONObject().put("id", USER)).put("summary_hash", "a".repeat(64))
                    .put("operation_proof", "p".repeat(43)).put("proof_expires_at", now + 600).put("receipt_expires_at", now + 86_400)
                    .put("personal_data_delete_within_hours", 24).put("subscriptions", new JSONArray())
                    .put("store_cancellation_required", new JSONArray()).put("stripe_cleanup_required", false);
        }
        // The delete answer copies request_id from the body, so body must not be null for that
        // path.
        return switch (path) {
            case "/v1/account/delete" -> new JSONObject().put("request_id", body.getString("request_id")).put("status", "accepted")
                    .put("access_revoked", true).put("personal_data_delete_by", now + 86_400).put("personal_data_removed", false)
                    .put("provider_cleanup_status", "complete").put("receipt_expires_at", now + 86_400);
            case "/v1/auth/email/request" -> new JSONObject().put("challenge_id", "c-1").put("resend_after", 30);
            case "/v1/auth/email/verify" -> new JSONObject().put("access_token", "a").put("refresh_token", "r")
                    .put("expires_in", 3600).put("session_id", "s-1")
                    .put("user", new JSONObject().put("id", USER).put("email", "ada@example.com"));
            case "/v1/devices/challenge" -> new JSONObject().put("challenge_id", "d-1").put("signing_text", "sign me");
            case "/v1/devices/register" -> new JSONObject().put("device_id", "ab".repeat(32));
            case "/v1/usage" -> new JSONObject().put("mobile_pro", false);
            case "/v1/devices" -> new JSONObject().put("devices", new JSONArray());
            case "/v1/billing" -> new JSONObject().put("purchase_available", new JSONObject().put("google", true));
            case "/v1/billing/store/context" -> new JSONObject().put("google", new JSONObject().put("available", true)
                    .put("obfuscated_account_id", "abcdefghijklmnop")
                    .put("product_ids", new JSONObject().put("monthly", "lorleno.monthly").put("yearly", "lorleno.yearly"))
                    .put("base_plan_ids", new JSONObject().put("monthly", "monthly").put("yearly", "yearly")));
            // Any other path gets an empty object instead of an error.
            default -> new JSONObject();
        };
    }

    /** A signed-out session talking to this service, with every store in memory. */
    public static AccountSession session() {
        // Seven separate in-memory stores, one per slot, so nothing outlives the session built
        // here.
        AccountSession.SessionStorage[] stores = new AccountSession.SessionStorage[7];
        for (int i = 0; i < stores.length; i++) {
            stores[i] = new AccountSession.SessionStorage() {
                JSONObject value;
                public JSONObject load() { return value; }
                public void store(JSONObject next) { value = next; }
                public void forget() { value = null; }
                // Owner scoping is ignored, so each store keeps one value whatever owner is set.
                public void setOwner(String owner) {}
            };
        }
        return new AccountSession(stores, new FakeAccountService());
    }

    /** The service a session made here talks to. */
    public static FakeAccountService of(AccountSession account) throws Exception {
        // The cast holds only for sessions built around a FakeAccountService, as session() builds
        // them.
        java.lang.reflect.Field transport = AccountSession.class.getDeclaredField("testTransport");
        transport.setAccessible(true);
        return (FakeAccountService) transport.get(account);
    }

    /** Makes the app's AccountSession.get hand out this session. */
    public static void install(AccountSession account) throws Exception {
        // The field is static, so set ignores its receiver and null is passed for it.
        java.lang.reflect.Field instance = AccountSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, account);
    }

    /**
     * The fake answers /v1/auth/email/verify the same way for any body, so the code given to
     * verify is never checked.
     */
    public static AccountSession signedIn() {
        AccountSession account = session();
        account.requestCode("ada@example.com", "token", null);
        account.verify("123456");
        return account;
    }
}
