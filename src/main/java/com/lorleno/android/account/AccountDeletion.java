/*
 * Carries one account deletion request through review, prepared and accepted states as JSON
 * objects and keeps the resulting receipts. begin creates the local state with a random request
 * id. prepared checks the server's confirmation offer against that state and records its proof.
 * confirmation and receiptRequest build request bodies from the stored state, and accepted checks
 * the server's final answer. archive and activeReceipts keep unexpired receipts for one
 * environment. The string and seconds helpers enforce typed, non-empty and positive values and
 * throw IOException otherwise. Every step returns a new object copied through toString instead of
 * changing its input.
 */
package com.lorleno.android.account;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure models for owner-initiated deletion and its retryable receipt. */
public final class AccountDeletion {
    /**
     * Fixed notice text; its 24-hour figure matches the exact value that prepared requires from
     * the server.
     */
    public static final String RETENTION =
        "Account access ends immediately. Profile and device data are removed within 24 hours. " +
        "Connection records are kept for up to 30 days and security audit records for 90 days. " +
        "Minimal billing and ownership records are kept for 10 years after the relevant UTC year ends. " +
        "Raw purchase evidence is removed when no longer needed, usually within 180 days after matters " +
        "are resolved. Backups expire within 30 days. Your computer files are not deleted. Existing " +
        "offline remote connections may continue until disconnected or reconnected.";

    private AccountDeletion() { }

    /**
     * UUID.fromString is called only as a check: a malformed owner throws IllegalArgumentException
     * before any state is built, and each call gets a new random request_id.
     */
    public static JSONObject begin(String environment, String owner) throws Exception {
        UUID.fromString(owner);
        return new JSONObject()
            .put("environment", environment)
            .put("owner", owner)
            .put("request_id", UUID.randomUUID().toString())
            .put("state", "review");
    }

    /**
     * True only when the stored environment and owner both equal the given values; a null state
     * gives false.
     */
    public static boolean scope(JSONObject state, String environment, String owner) {
        return state != null && environment.equals(state.optString("environment"))
            && owner.equals(state.optString("owner"));
    }

    public static JSONObject prepared(JSONObject state, JSONObject response, long nowSeconds) throws Exception {
        // The response must echo this request's id and name the same owner in account.id.
        if (!string(state, "request_id").equals(string(response, "request_id"))
            || !string(state, "owner").equals(response.getJSONObject("account").getString("id"))) {
            throw new IOException("Deletion confirmation belongs to another account.");
        }
        String summary = string(response, "summary_hash");
        String proof = string(response, "operation_proof");
        long proofExpiresAt = seconds(response, "proof_expires_at");
        long receiptExpiresAt = seconds(response, "receipt_expires_at");
        // The summary must be 64 lowercase hex characters and the proof 43 characters of the
        // URL-safe base64 alphabet; the proof must not yet be expired, the receipt must outlive
        // the proof, and the stated deletion window must be exactly 24 hours.
        if (!summary.matches("[a-f0-9]{64}") || !proof.matches("[a-zA-Z0-9_-]{43}")
            || proofExpiresAt <= nowSeconds || receiptExpiresAt < proofExpiresAt
            || response.getInt("personal_data_delete_within_hours") != 24) {
            throw new IOException("Invalid deletion response.");
        }
        JSONArray subscriptions = response.getJSONArray("subscriptions");
        JSONArray stores = response.getJSONArray("store_cancellation_required");
        // Subscription entries are only checked to hold these fields as non-empty strings; nothing
        // from them is kept.
        for (int index = 0; index < subscriptions.length(); ++index) {
            JSONObject item = subscriptions.getJSONObject(index);
            string(item, "id");
            string(item, "source");
            string(item, "plan");
            string(item, "status");
            string(item, "renewal_status");
        }
        // Each entry must be "apple" or "google"; an empty array passes.
        for (int index = 0; index < stores.length(); ++index) {
            String source = stores.getString(index);
            if (!java.util.List.of("apple", "google").contains(source)) {
                throw new IOException("Invalid deletion response.");
            }
        }
        // get throws if the field is missing, and a string such as "true" is rejected because only
        // a JSON boolean passes.
        if (!(response.get("stripe_cleanup_required") instanceof Boolean)) {
            throw new IOException("Invalid deletion response.");
        }
        // Only the summary, proof and expiry times are carried into the prepared state.
        return new JSONObject(state.toString())
            .put("summary_hash", summary)
            .put("operation_proof", proof)
            .put("proof_expires_at", proofExpiresAt)
            .put("receipt_expires_at", receiptExpiresAt)
            .put("state", "prepared");
    }

    /**
     * Fails with IOException unless the state already holds the fields that prepared adds.
     */
    public static JSONObject confirmation(JSONObject prepared) throws Exception {
        return new JSONObject()
            .put("request_id", string(prepared, "request_id"))
            .put("summary_hash", string(prepared, "summary_hash"))
            .put("operation_proof", string(prepared, "operation_proof"))
            .put("confirm", true);
    }

    public static JSONObject receiptRequest(JSONObject state) throws Exception {
        return new JSONObject()
            .put("request_id", string(state, "request_id"))
            .put("operation_proof", string(state, "operation_proof"));
    }

    public static JSONObject accepted(JSONObject operation, JSONObject response) throws Exception {
        // Any key outside the allowed set rejects the whole response, while missing keys are
        // caught by the checks below.
        Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            if (!java.util.List.of(
                "request_id", "status", "access_revoked", "personal_data_delete_by",
                "personal_data_removed", "provider_cleanup_status", "receipt_expires_at"
            ).contains(keys.next())) {
                throw new IOException("Account deletion could not be confirmed.");
            }
        }
        // access_revoked must be the boolean true, and both timestamps must be positive whole
        // seconds.
        if (!string(operation, "request_id").equals(string(response, "request_id"))
            || !"accepted".equals(string(response, "status")) || !Boolean.TRUE.equals(response.opt("access_revoked"))
            || seconds(response, "personal_data_delete_by") <= 0
            || seconds(response, "receipt_expires_at") <= 0
            || !(response.get("personal_data_removed") instanceof Boolean)
            || !java.util.List.of("pending", "complete", "needs_attention")
                .contains(string(response, "provider_cleanup_status"))) {
            throw new IOException("Account deletion could not be confirmed.");
        }
        // The result keeps the operation's fields and takes the server's receipt expiry.
        return new JSONObject(operation.toString())
            .put("state", "accepted")
            .put("receipt_expires_at", response.getLong("receipt_expires_at"));
    }

    public static JSONArray archive(JSONArray receipts, JSONObject operation, JSONObject response,
                                    String environment, long nowSeconds) throws Exception {
        // Called only for validation; its returned object is discarded.
        accepted(operation, response);
        String proof = string(operation, "operation_proof");
        if (!proof.matches("[a-zA-Z0-9_-]{43}")) throw new IOException("Invalid deletion receipt.");
        long expiresAt = seconds(response, "receipt_expires_at");
        JSONArray next = new JSONArray();
        for (int index = 0; index < receipts.length(); ++index) {
            JSONObject receipt = receipts.getJSONObject(index);
            // An existing receipt for the same request keeps its stored expiry and is left out
            // here, because it is added again below, so archiving the same request twice never
            // duplicates it.
            if (receipt.getString("request_id").equals(operation.getString("request_id"))) {
                expiresAt = seconds(receipt, "receipt_expires_at");
            } else if (environment.equals(receipt.optString("environment"))
                && seconds(receipt, "receipt_expires_at") > nowSeconds) {
                next.put(new JSONObject(receipt.toString()));
            }
        }
        JSONObject accepted = new JSONObject(response.toString()).put("receipt_expires_at", expiresAt);
        // When the expiry has passed, nothing is added; an old receipt for this request expiring
        // at 100 with now at 150 is removed and not replaced.
        if (expiresAt > nowSeconds) {
            next.put(new JSONObject()
                .put("environment", environment)
                .put("request_id", operation.getString("request_id"))
                .put("operation_proof", proof)
                .put("receipt_expires_at", expiresAt)
                .put("result", accepted));
        }
        return next;
    }

    public static JSONArray activeReceipts(JSONArray receipts, String environment, long nowSeconds) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < receipts.length(); ++index) {
            JSONObject receipt = receipts.getJSONObject(index);
            // seconds runs only for receipts in the matching environment, and an invalid expiry
            // there fails the whole call.
            if (environment.equals(receipt.optString("environment")) && seconds(receipt, "receipt_expires_at") > nowSeconds) {
                result.put(new JSONObject(receipt.toString()));
            }
        }
        return result;
    }

    public static String resultText(JSONObject operation) {
        // A missing status reads as an empty string and gets the still-processing text; a missing
        // personal_data_removed reads as false.
        String cleanup = operation.optString("provider_cleanup_status");
        return "Account deletion accepted. Account access has been revoked. "
            + (operation.optBoolean("personal_data_removed")
            ? "Personal data has been removed. "
            : "Profile and device data will be removed within 24 hours. ")
            + ("complete".equals(cleanup) ? "Service cleanup is complete. "
            : "needs_attention".equals(cleanup)
            ? "Some provider cleanup needs support. Contact support@help.example. "
            : "Provider cleanup is still being processed. ")
            + "Apple and Google Play subscriptions must be cancelled in the original store. "
            + "Deleting this account does not cancel them.";
    }

    /**
     * Codes that are not listed fall back to the generic retry message.
     */
    public static String errorText(String code) {
        return switch (code) {
            case "reauthentication_required" ->
                "Sign out and sign in again, then reopen Delete account to review a new confirmation.";
            case "deletion_state_changed" ->
                "Your account or subscriptions changed. Review the current details again.";
            case "deletion_confirmation_expired" ->
                "This confirmation expired. Review the current account details again before deleting.";
            case "request_conflict", "invalid_deletion_confirmation" ->
                "This confirmation no longer matches your account. Review the deletion details again.";
            case "deletion_receipt_unavailable" ->
                "Deletion could not be confirmed. Keep this request and try again, or contact support@help.example. Do not delete a newly registered account to retry it.";
            default -> "Deletion could not be confirmed. Check the status or retry the same request.";
        };
    }

    /**
     * org.json's isNull is also true for an absent key, and a non-string value is rejected rather
     * than converted.
     */
    private static String string(JSONObject object, String field) throws Exception {
        if (object.isNull(field) || !(object.get(field) instanceof String)
            || object.getString(field).isEmpty()) throw new IOException("Invalid deletion response.");
        return object.getString(field);
    }

    /**
     * get throws on a missing field; a value of 1.5 fails because its double value differs from
     * its long value 1, and the upper bound is 2^53 − 1, the largest integer a double holds
     * exactly.
     */
    private static long seconds(JSONObject object, String field) throws Exception {
        Object value = object.get(field);
        if (!(value instanceof Number) || ((Number) value).longValue() <= 0
            || ((Number) value).doubleValue() != ((Number) value).longValue()
            || ((Number) value).longValue() > 9_007_199_254_740_991L) {
            throw new IOException("Invalid deletion response.");
        }
        return ((Number) value).longValue();
    }
}
