/*
 * Manages subscription transfers between accounts: it lists transfers from the billing API, and
 * creates, confirms (approve or commit) and cancels them. Before a mutating call it stores the
 * request in per-user storage as one saved attempt, so an interrupted call can be replayed by
 * retry with the same idempotency key or proof. Refresh and successful calls clear that attempt
 * once the server shows it settled. Each callback is checked against the user and login session
 * captured when the call began, and late results after a sign-out or session change empty the list
 * instead of applying. The public fields carry state to the UI, which changed notifies.
 */
package com.lorleno.android.account;

import android.content.Context;

import com.lorleno.android.net.ConnectionMemory;

import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MembershipTransfers {
    /**
     * Adapts ConnectionMemory to the SessionStorage interface by passing each of the four
     * operations straight through.
     */
    private static AccountSession.SessionStorage storage(ConnectionMemory memory) {
        return new AccountSession.SessionStorage() {
            public JSONObject load() throws Exception { return memory.load(); }
            public void store(JSONObject credential) throws Exception { memory.store(credential); }
            public void forget() { memory.forget(); }
            public void setOwner(String user) { memory.setOwner(user); }
        };
    }

    private final AccountSession account;
    private final AccountSession.SessionStorage storage;
    public JSONArray transfers = new JSONArray();
    /**
     * Every public action returns at once while busy is true, so only one request runs at a time.
     */
    public boolean busy;
    /**
     * Set by load, save and clear to show whether a saved attempt exists for the current owner;
     * fail also uses it to pick its fallback message.
     */
    public boolean pending;
    public boolean needsAuthentication;
    public String message = ""; public Runnable changed = () -> {};
    /**
     * The last loaded or saved record, holding owner, login, environment and action, plus the
     * fields needed to replay that action.
     */
    private JSONObject attempt;

    public MembershipTransfers(Context context, AccountSession session) {
        // This storage name pairs with the "production" environment tag, which is written into
        // each saved attempt and checked on load.
        this(session, storage(new ConnectionMemory(context, "membership-transfers-production")));
    }

    MembershipTransfers(AccountSession session, AccountSession.SessionStorage store) { account = session; storage = store; }

    /**
     * True only if the same user is still signed in under the same login session as when the
     * request started; request uses this to drop stale callbacks.
     */
    private boolean scope(String user, String session) {
        return account.signedIn && user.equals(account.userId) && session.equals(account.loginSessionId());
    }

    private void load(String user) throws Exception {
        // setOwner must run before load so that the record read belongs to this user. A record
        // with another owner or environment throws, and callers turn that into storageFailure
        // rather than replaying it.
        storage.setOwner(user); attempt = storage.load(); pending = attempt != null;
        if (attempt != null && (!user.equals(attempt.optString("owner")) || !"production".equals(attempt.optString("environment")))) {
            throw new IllegalStateException();
        }
    }

    private void save(JSONObject value) throws Exception {
        storage.store(value); attempt = value; pending = true;
    }

    private void clear() { storage.forget(); attempt = null; pending = false; }

    private void fail(AccountSession.ApiException error) {
        // needsAuthentication is true only for recent_auth_required. For unknown codes the message
        // depends on pending; for example, a failed retry with an attempt still saved says the
        // result is unconfirmed.
        busy = false; needsAuthentication = error.code.equals("recent_auth_required");
        String message;
        switch (error.code) {
            case "recent_auth_required": message = "Sign out and sign in again, then review the transfer."; break;
            case "source_approval_required": message = "The original account must approve this transfer first."; break;
            case "subscription_transfer_cooldown": message = "This subscription was transferred within the last 30 days."; break;
            case "purchase_claim_required":
            case "subscription_transfer_unavailable": message = "This purchase needs support. Contact help@app-support.example."; break;
            default: message = pending
                    ? "The result is unconfirmed. Refresh or retry the saved request before starting another transfer."
                    : "Could not check the transfer. Refresh and try again.";
        }
        this.message = message; changed.run();
    }

    private void storageFailure() {
        busy = false;
        message = "Could not save this request securely. No new transfer confirmation was submitted.";
        changed.run();
    }

    /**
     * Accepts a transfer only when transfer_id parses as a UUID and summary_hash is 64 lowercase
     * hex characters. The summary must state exactly the expected terms: a 30-day cooldown, zero
     * free source transfers left with a reset next month, the three billing, period and device
     * flags present and false, a known source and plan, a non-empty target email and a positive
     * valid_until. Missing numbers default to -1, so they fail the equality checks.
     */
    public static boolean valid(JSONObject transfer) {
        JSONObject summary = transfer.optJSONObject("summary");
        try { UUID.fromString(transfer.getString("transfer_id")); } catch (Exception error) { return false; }
        return summary != null && transfer.optString("summary_hash").matches("[a-f0-9]{64}")
                && summary.optInt("cooldown_days", -1) == 30
                && summary.optInt("source_free_remaining_this_utc_month", -1) == 0
                && summary.optBoolean("source_free_resets_next_utc_month")
                && summary.has("store_billing_account_changes") && !summary.optBoolean("store_billing_account_changes")
                && summary.has("billing_period_resets") && !summary.optBoolean("billing_period_resets")
                && summary.has("devices_or_data_move") && !summary.optBoolean("devices_or_data_move")
                && java.util.Set.of("apple", "google").contains(summary.optString("source"))
                && java.util.Set.of("monthly", "yearly").contains(summary.optString("plan"))
                && !summary.optString("target_email").isEmpty() && summary.optLong("valid_until") > 0;
    }

    public static boolean active(JSONObject transfer) {
        return java.util.Set.of("pending", "approved").contains(transfer.optString("state"));
    }

    /**
     * The source side confirms a pending transfer, which becomes an approve. The target side
     * confirms one that is already approved, which becomes a commit.
     */
    public static boolean canConfirm(JSONObject transfer) {
        return (transfer.optString("role").equals("source") && transfer.optString("state").equals("pending"))
                || (transfer.optString("role").equals("target") && transfer.optString("state").equals("approved"));
    }

    private void request(String user, String session, String path, JSONObject body,
                         java.util.function.Consumer<JSONObject> success) {
        // When scope fails, the response or error is dropped, busy is released and the list is
        // emptied, so the previous session's data is not shown.
        account.billingRequest(user, "/v1/billing/" + path, body, response -> {
            if (scope(user, session)) success.accept(response); else { busy = false; transfers = new JSONArray(); changed.run(); }
        }, error -> {
            if (scope(user, session)) fail(error); else { busy = false; transfers = new JSONArray(); changed.run(); }
        });
    }

    public void refresh() {
        if (busy || !account.signedIn) return; String user = account.userId; String session = account.loginSessionId();
        // The list is emptied and changed is fired before loading, so stale transfers are never
        // shown while the request runs. A storage read failure stops before any network call.
        busy = true; message = ""; needsAuthentication = false; transfers = new JSONArray(); changed.run(); try { load(user); } catch (Exception error) { storageFailure(); return; }
        request(user, session, "transfers", null, response -> {
            JSONArray values = response.optJSONArray("transfers");
            if (values == null) { fail(new AccountSession.ApiException("invalid_response", 503, "")); return; }
            for (int i = 0; i < values.length(); i++) {
                JSONObject transfer = values.optJSONObject(i);
                // One malformed entry, or a role other than source or target, rejects the whole
                // response instead of showing a partial list.
                if (transfer == null || !valid(transfer) || !java.util.Set.of("source", "target").contains(transfer.optString("role"))) {
                    fail(new AccountSession.ApiException("invalid_response", 503, "")); return;
                }
                // The saved attempt is cleared when its transfer is no longer pending or approved,
                // or when a saved approve finds the transfer already approved. For example, a
                // saved commit is cleared once its transfer is committed, but kept while the
                // transfer is still approved.
                if (attempt != null && transfer.optString("transfer_id").equals(attempt.optString("transfer_id")) && (!active(transfer)
                        || (attempt.optString("action").equals("approve") && transfer.optString("state").equals("approved")))) {
                    try { clear(); } catch (Exception error) { storageFailure(); return; }
                }
            }
            transfers = values; busy = false;
            // pending is still true here only if no listed transfer settled the saved attempt.
            if (pending) message = "A saved request still needs confirmation. Retry it or refresh its status.";
            changed.run();
        });
    }

    public void preview(String token, java.util.function.Consumer<JSONObject> success) {
        if (busy || !account.signedIn) return; String user = account.userId; String session = account.loginSessionId();
        // Nothing is saved here; the catch covers the JSON put calls. busy is released before
        // success receives the response.
        try { busy = true; changed.run(); request(user, session, "recovery/preview", new JSONObject().put("source", "google").put("purchase_token", token), response -> { busy = false; success.accept(response); changed.run(); }); }
        catch (Exception error) { storageFailure(); }
    }

    public void create(String token) {
        if (busy || !account.signedIn) return; String user = account.userId;
        try {
            load(user);
            // Only one saved attempt may exist per user, so a new create is refused until retry or
            // refresh resolves the old one.
            if (pending) { message = "Resolve the saved request before starting another transfer."; changed.run(); return; }
            // The random idempotency key is saved before sending, so retry replays the same key
            // and the server can recognise a repeated create.
            save(new JSONObject().put("owner", user).put("login", account.loginSessionId()).put("environment", "production")
                    .put("action", "create").put("idempotency_key", UUID.randomUUID().toString()).put("purchase_token", token));
            // busy is still false here, so retry's guard passes and it reads back the attempt just
            // saved.
            retry();
        } catch (Exception error) { storageFailure(); }
    }

    public void confirm(JSONObject transfer) {
        if (busy || !account.signedIn || !valid(transfer) || !canConfirm(transfer)) return;
        String user = account.userId; String session = account.loginSessionId();
        try {
            load(user);
            if (pending) { message = "Resolve the saved request before confirming another transfer."; changed.run(); return; }
            busy = true; needsAuthentication = false; message = ""; changed.run();
            // First asks for a proof bound to the exact summary the user saw. The response must
            // echo the same hash and role, and the proof must be 43 URL-safe base64 characters.
            request(user, session, "transfers/" + transfer.getString("transfer_id") + "/proof",
                    new JSONObject().put("role", transfer.getString("role")).put("summary_hash", transfer.getString("summary_hash")), response -> {
                        try {
                            if (!transfer.getString("summary_hash").equals(response.getString("summary_hash"))
                                    || !transfer.getString("role").equals(response.getString("role"))
                                    || !response.getString("operation_proof").matches("[A-Za-z0-9_-]{43}")) {
                                fail(new AccountSession.ApiException("invalid_response", 503, "")); return;
                            }
                            // The proof is saved together with the login session, so retry can
                            // refuse to replay it after a different sign-in.
                            save(new JSONObject().put("owner", user).put("login", session).put("environment", "production")
                                    .put("action", transfer.optString("role").equals("source") ? "approve" : "commit")
                                    .put("transfer_id", transfer.getString("transfer_id")).put("summary_hash", transfer.getString("summary_hash"))
                                    .put("operation_proof", response.getString("operation_proof")));
                            // busy is cleared first because retry returns at once while busy is
                            // set.
                            busy = false; retry();
                        } catch (Exception error) { storageFailure(); }
                    });
        } catch (Exception error) { storageFailure(); }
    }

    public void retry() {
        if (busy || !account.signedIn) return; String user = account.userId; String session = account.loginSessionId();
        try {
            // Works on a copy of the saved attempt, so the callback's values stay fixed even if
            // attempt is replaced or cleared before the response arrives.
            load(user); if (attempt == null) return; JSONObject current = new JSONObject(attempt.toString()); String action = current.getString("action");
            // A create may be replayed under a new session, since it carries only the purchase
            // token and key. Approve and commit proofs are tied to the session that obtained them.
            if (!action.equals("create") && !session.equals(current.optString("login"))) {
                message = "This confirmation belongs to an earlier sign-in. Refresh its status; cancel the pending transfer before creating a replacement."; changed.run(); return;
            }
            JSONObject body = action.equals("create")
                    ? new JSONObject().put("source", "google").put("purchase_token", current.getString("purchase_token")).put("idempotency_key", current.getString("idempotency_key"))
                    : new JSONObject().put("summary_hash", current.getString("summary_hash")).put("operation_proof", current.getString("operation_proof"));
            // For example, a saved approve for transfer X posts to transfers/X/approve, and a
            // saved commit posts to transfers/X/commit.
            String path = action.equals("create") ? "transfers"
                    : "transfers/" + current.getString("transfer_id") + "/" + action;
            busy = true; message = ""; changed.run();
            request(user, session, path, body, response -> {
                // A create succeeds when the response is itself a valid transfer. An approve or
                // commit succeeds only when the response names the same transfer in state approved
                // or committed, respectively.
                if (!(action.equals("create") ? valid(response)
                        : current.optString("transfer_id").equals(response.optString("transfer_id"))
                        && (action.equals("approve") ? "approved" : "committed").equals(response.optString("state")))) {
                    fail(new AccountSession.ApiException("invalid_response", 503, "")); return;
                }
                try { clear(); } catch (Exception error) { storageFailure(); return; }
                // busy is released so that the follow-up refresh is not blocked by its own guard.
                busy = false; refresh();
            });
        } catch (Exception error) { storageFailure(); }
    }

    public void cancel(JSONObject transfer) {
        // Only pending or approved transfers, as defined by active, can be cancelled.
        if (busy || !account.signedIn || !valid(transfer) || !active(transfer)) return; String user = account.userId; String session = account.loginSessionId();
        busy = true; changed.run();
        request(user, session, "transfers/" + transfer.optString("transfer_id") + "/cancel", new JSONObject(), response -> {
            if (!response.optBoolean("cancelled")) { fail(new AccountSession.ApiException("invalid_response", 503, "")); return; }
            // A saved attempt for the cancelled transfer is dropped so it is never replayed;
            // attempts for other transfers are kept.
            try { load(user); if (attempt != null && transfer.optString("transfer_id").equals(attempt.optString("transfer_id"))) clear(); }
            catch (Exception error) { storageFailure(); return; }
            busy = false; refresh();
        });
    }
}
