/*
 * Keeps one account signed in on the device and runs its network calls on a single serial queue,
 * posting results and observer notifications back to the main thread. Email-code or Google sign-in
 * ends in finishLogin, which refreshes the token, registers the device with an Ed25519 identity,
 * settles any leftover remote sessions, then loads usage and devices. The token record, identity
 * seed, remote-session ledger, deletion attempt and deletion receipts persist in separate
 * SessionStorage instances, and the public volatile fields mirror that state for the UI. Most
 * public operations go through run or deletionWork, which set busy and message around the queued
 * work. A deletion in the submitted or accepted state blocks sign-in until it settles.
 */
package com.lorleno.android.account;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.lorleno.android.net.ConnectionMemory;
import com.lorleno.android.net.RemoteConnectionTiming;
import com.lorleno.android.net.SignalingProtocol;
import com.lorleno.android.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android account controller: sign-in, device registration, remote-session
 * settlement and account deletion.
 */
public final class AccountSession {
    /**
     * Sent as a header on every HTTP request, included in the signed request text, and compared
     * with the environment stamped into stored deletion attempts and receipts.
     */
    public static final String ENVIRONMENT = "production";
    /**
     * Prefixes every request path in request() and is also part of the text signed in signed(), so
     * a signature covers the service it was meant for.
     */
    public static final String ORIGIN = "https://api.account-service.example";

    /**
     * Flags the UI reads. busy is set by run and deletionWork and makes most entry points return
     * early. googlePending stays true while a Google poll loop is active. recovery marks a stored
     * session that is being restored or is waiting on a pending logout.
     */
    public volatile boolean available, recovery, signedIn, busy, googlePending;
    /**
     * message holds the last user-facing error from run or deletionWork. run clears it when it
     * starts; deletionWork only overwrites it on failure.
     */
    public volatile String email = "", userId = "", message = "";
    /**
     * Epoch milliseconds before another code may be requested. For example, resend_after 30 gives
     * now + 30000.
     */
    public volatile long resendAt;
    /**
     * Replaced as a whole by loadDevices and closeForDeletion and never edited in place, so a
     * reader sees either the old array or the new one.
     */
    public volatile JSONArray devices = new JSONArray();
    public volatile JSONObject usage;
    /**
     * Server-assigned id from device registration. It is also copied into record so that refresh
     * carries it into the next token record.
     */
    public volatile String deviceId = "";
    /**
     * Current deletion attempt, mirrored in deletionStore through saveDeletion. Its "state"
     * decides deletionLocked: submitted and accepted lock the account; review and other states do
     * not.
     */
    private volatile JSONObject deletionAttempt;
    /**
     * Archived deletion results, filtered by expiry in pruneDeletionReceipts. deletionReceipts()
     * returns copies so callers cannot change this array.
     */
    private volatile JSONArray deletionReceipts = new JSONArray();

    /**
     * Created lazily under the class lock in get(). The package-private test constructors do not
     * set it.
     */
    private static AccountSession instance;
    /**
     * Generation counter for Google sign-in. Any increment, from a new attempt, cancelGoogle or
     * closeForDeletion, makes an older poll loop return at its next check.
     */
    private volatile int googleAttempt;
    /**
     * Token response (access_token, refresh_token, expires_in, session_id, user) plus the local
     * keys email, logout_pending, device_id and access_expires_at. Null means no stored session.
     */
    private JSONObject record;
    /**
     * In production this is a single-thread executor, so record, settlements and deletion state
     * change on one worker thread. Tests run work inline.
     */
    private final Executor queue;
    /**
     * Posts to the main looper in production and runs inline in tests. Callbacks and changed() go
     * through it.
     */
    private final Consumer<Runnable> main;
    /**
     * Receives the owner id of a deleted account so that account's local task data can be removed.
     */
    private final java.util.function.Consumer<String> tasksCleanup;
    /**
     * Copy-on-write, so changed() can iterate while observers are added or removed from another
     * callback.
     */
    private final java.util.concurrent.CopyOnWriteArrayList<Runnable> observers =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Builds the instance from the application context, so the singleton never keeps an Activity
     * alive.
     */
    public static synchronized AccountSession get(Context context) {
        if (instance == null) {
            final Context app = context.getApplicationContext();
            instance = new AccountSession(app);
        }
        return instance;
    }

    /**
     * The production constructor opens each store, queues restore() and then starts a 20-second
     * maintenance timer on the main looper.
     */
    private AccountSession(Context context) {
        // Account snapshots, controller identities, and offline settlements use
        // separate private stores.
        tasksCleanup = owner -> Tasks.deleteLocalAccount(context, owner);
        // Each store gets its own name. The settlement, connection and transfer stores are also
        // scoped per account through setOwner later.
        store = storage(new ConnectionMemory(context, "account-production"));
        keyStore = storage(new ConnectionMemory(context, "account-identity-production"));
        remoteStore = storage(new ConnectionMemory(context, "remote-settlements-production"));
        deletionStore = storage(new ConnectionMemory(context, "account-deletion-production"));
        deletionReceiptStore = storage(new ConnectionMemory(context,
                "account-deletion-receipts-production"));
        // Uses the default-named ConnectionMemory. cleanupDeletedAccount scopes it to ENVIRONMENT
        // + ":" + owner before forgetting.
        connectionStore = storage(new ConnectionMemory(context));
        transferStore = storage(new ConnectionMemory(context,
                "membership-transfers-production"));
        // A single worker thread serializes all queued account work, so a refresh cannot run at
        // the same time as another request that reads record.
        queue = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        main = handler::post;
        testTransport = null;
        // restore runs through run(), so busy stays true until it finishes. If restore is still
        // running at the first tick, that tick does nothing.
        restore();
        // Every 20 seconds: when signed in and idle, reload. When signed out and idle with an
        // expired deletion receipt, prune the receipts on the queue and notify observers.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (signedIn && !busy) reload();
                else if (!busy && expiredDeletionReceipt()) {
                    // Pruning is queued because it writes deletionReceiptStore. A failure is
                    // ignored; expiredDeletionReceipt stays true, so the next tick tries again.
                    queue.execute(() -> {
                        try {
                            pruneDeletionReceipts();
                            main.accept(AccountSession.this::changed);
                        } catch (Exception ignored) {}
                    });
                }
                // Reschedules from inside the tick, so ticks run 20 seconds after each other and
                // continue for the life of the process.
                handler.postDelayed(this, 20_000);
            }
        }, 20_000);
    }

    /**
     * Declared after the constructors but still final. Each constructor assigns every one of them.
     */
    private final SessionStorage store, keyStore, remoteStore, deletionStore, deletionReceiptStore;
    private final SessionStorage connectionStore, transferStore;
    /**
     * When non-null, request() hands every call to this transport and opens no HTTP connection.
     */
    private final Transport testTransport;

    /**
     * Adapts ConnectionMemory to SessionStorage so tests can pass their own storage
     * implementations.
     */
    private static SessionStorage storage(ConnectionMemory memory) {
        return new SessionStorage() {
            public JSONObject load() throws Exception { return memory.load(); }
            public void store(JSONObject value) throws Exception { memory.store(value); }
            public void forget() { memory.forget(); }
            @Override public void setOwner(String owner) { memory.setOwner(owner); }
        };
    }

    /**
     * Test seam: request() delegates to it with the same path, body and authentication flag.
     */
    interface Transport { JSONObject request(String path, JSONObject body, boolean authenticated) throws Exception; }
    /**
     * Callers treat a null result from load as "nothing stored". setOwner switches which account's
     * data later calls read and write.
     */
    interface SessionStorage { JSONObject load() throws Exception; void store(JSONObject value) throws Exception; void forget(); void setOwner(String owner); }

    /**
     * Body of a run() call. Any exception it throws becomes the failure message.
     */
    private interface Work { void run() throws Exception; }

    /**
     * Test constructor with a no-op task cleanup.
     */
    AccountSession(SessionStorage[] storage, Transport transport) {
        this(storage, transport, owner -> {});
    }

    /**
     * The storage array order is: 0 record, 1 identity, 2 settlements, 3 deletion attempt, 4
     * deletion receipts, 5 connection, and an optional 6 transfers. This constructor neither calls
     * restore nor starts the timer.
     */
    AccountSession(SessionStorage[] storage, Transport transport,
                   java.util.function.Consumer<String> cleanup) {
        tasksCleanup = cleanup;
        store = storage[0]; keyStore = storage[1]; remoteStore = storage[2];
        deletionStore = storage[3]; deletionReceiptStore = storage[4];
        connectionStore = storage[5]; transferStore = storage.length > 6 ? storage[6] : null;
        // With inline execution, each public call finishes, including its callbacks, before it
        // returns.
        queue = Runnable::run; main = Runnable::run;
        testTransport = transport;
    }

    /**
     * Observers run on the thread that calls changed(), which is the main thread in production
     * except where noted at changed().
     */
    public void observe(Runnable observer) { observers.add(observer); }
    public void removeObserver(Runnable observer) { observers.remove(observer); }

    /**
     * Runs a task API call on the queue without touching busy or message. The account is checked
     * before refresh, after refresh, and again on the main thread before delivery.
     */
    public void tasksRequest(String authenticatedUser, String apiPath, JSONObject body,
                             java.util.function.Consumer<JSONObject> success,
                             java.util.function.Consumer<String> failure) {
        queue.execute(() -> {
            try {
                // Messages of IOException and ApiException reach failure unchanged. Other
                // exceptions get the generic sync text.
                if (!signedIn || !authenticatedUser.equals(userId) || deletionLocked()) throw new IOException("Sign in to LorleNo first.");
                // Recheck the account after a token refresh; the response is
                // dropped if the account changes meanwhile.
                refresh();
                if (!signedIn || !authenticatedUser.equals(userId)) throw new IOException("Sign in to LorleNo first.");
                // Uses the access token that refresh() just renewed if needed.
                JSONObject response = request(apiPath, body, true);
                // If the user signed out or switched accounts while the request was in flight, the
                // response is dropped and failure reports the change.
                main.accept(() -> {
                    if (signedIn && authenticatedUser.equals(userId)) success.accept(response);
                    else failure.accept("Your account changed. Local edits are retained.");
                });
            } catch (Exception exception) {
                // Notifies observers first, so state cleared inside request (for example after
                // session expiry) is visible before failure runs.
                main.accept(() -> {
                    changed();
                    failure.accept(exception instanceof IOException
                            ? exception.getMessage()
                            : "Tasks could not sync. Local edits are retained.");
                });
            }
        });
    }

    /**
     * Hands the current access token to the task-alerts caller, but only for the same signed-in
     * user.
     */
    public void tasksToken(String authenticatedUser, java.util.function.Consumer<String> success,
                           java.util.function.Consumer<String> failure) {
        queue.execute(() -> {
            try {
                if (!signedIn || !authenticatedUser.equals(userId) || deletionLocked()) throw new IOException("Sign in to LorleNo first.");
                refresh();
                // Read after refresh(), so the token has more than 60 seconds left according to
                // the stored deadline.
                final String token = record.getString("access_token");
                main.accept(() -> {
                    if (signedIn && authenticatedUser.equals(userId)) success.accept(token);
                    else failure.accept("Sign in to LorleNo first.");
                });
            } catch (Exception ignored) {
                // Any failure is reported with the same generic message.
                main.accept(() -> failure.accept("Update alerts are unavailable. Refresh to sync."));
            }
        });
    }

    /**
     * logout and cancelGoogle call this directly on their own thread. Other callers in this class
     * post it through main.
     */
    private void changed() { for (Runnable observer : observers) observer.run(); }

    /**
     * A null attempt or any state other than submitted and accepted leaves the account unlocked.
     */
    public boolean deletionLocked() {
        return deletionAttempt != null && Set.of("submitted", "accepted")
                .contains(deletionAttempt.optString("state"));
    }
    private void requireNoPendingDeletion() throws IOException {
        if (deletionLocked()) throw new IOException(AccountDeletion.errorText("deletion_pending"));
    }
    /**
     * Wipes the in-memory sign-in state but keeps record and every store, so the deletion can
     * still be settled. Incrementing googleAttempt stops any Google poll loop.
     */
    private void closeForDeletion() {
        signedIn = recovery = available = false;
        deviceId = email = userId = "";
        devices = new JSONArray();
        usage = null; identityKey = null; nonce = challenge = null;
        googleAttempt++; googlePending = false;
        main.accept(AccountSession.this::changed);
    }

    /**
     * Shared wrapper: busy is set on the calling thread, work runs on the queue, then busy is
     * cleared and one callback runs on main. success runs only when work threw nothing.
     */
    private void run(Work work, Runnable success, java.util.function.Consumer<String> failure) {
        busy = true; message = "";
        main.accept(this::changed);
        queue.execute(() -> {
            String result = null;
            try { work.run(); }
            catch (Exception error) {
                // On failure, available stays true only for a signed-in user whose rename was
                // rejected for a validation reason. Any other error sets it false.
                available = signedIn && error instanceof ApiException
                        && Set.of("invalid_device_name", "invalid_request", "device_not_found")
                        .contains(((ApiException) error).code);
                // Failures to resolve, connect, finish TLS or get a reply in time all get the same
                // connectivity text.
                if (error instanceof UnknownHostException || error instanceof ConnectException
                        || error instanceof SocketTimeoutException || error instanceof SSLException) {
                    result = "The account service is unavailable. Check your connection and try again.";
                } else {
                    // request() already turns server errors into IOException or ApiException with
                    // user-facing text. Other exceptions, such as a malformed JSON body, get the
                    // generic text.
                    result = error instanceof IOException
                            ? error.getMessage()
                            : "Could not complete sign-in securely. Please try again.";
                }
                message = result;
            }
            final String finalResult = result;
            main.accept(() -> {
                busy = false; changed();
                if (finalResult == null) { if (success != null) success.run(); }
                else if (failure != null) failure.accept(finalResult);
            });
        });
    }

    /**
     * URL-safe Base64 without padding or line breaks. 32 bytes encode to 43 characters.
     */
    private String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * 32 fresh random bytes, used for client nonces and for the Ed25519 identity seed.
     */
    private byte[] random() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return value;
    }

    /**
     * Default response cap of 1 MiB (1,048,576 bytes).
     */
    private static final int MAXIMUM_RESPONSE_BYTES = 1_048_576;

    /**
     * Paths under /v1/tasks/ get 2 MiB (2,097,152 bytes); every other path gets
     * MAXIMUM_RESPONSE_BYTES.
     */
    private static int maximumResponseBytes(String path) {
        // Task responses get a larger limit than other account responses.
        return path.startsWith("/v1/tasks/") ? 2_097_152 : MAXIMUM_RESPONSE_BYTES;
    }

    /**
     * Returns the "data" object of a 2xx JSON reply. Non-2xx replies are turned into ApiException
     * or IOException, with text chosen by error code and path.
     */
    private JSONObject request(String path, JSONObject body, boolean authenticated) throws Exception {
        if (testTransport != null) return testTransport.request(path, body, authenticated);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        // Credentialed requests are never redirected.
        connection.setInstanceFollowRedirects(false);
        // One timeout value covers both connecting and each read.
        connection.setConnectTimeout(RemoteConnectionTiming.ACCOUNT_REQUEST_MS); connection.setReadTimeout(RemoteConnectionTiming.ACCOUNT_REQUEST_MS);
        connection.setRequestProperty("X-LorleNo-Environment", ENVIRONMENT);
        // With no record, the header is "Bearer " with an empty token, and the server's reply
        // decides the outcome.
        if (authenticated) connection.setRequestProperty("Authorization", "Bearer " + (record == null ? "" : record.getString("access_token")));
        try {
            // A null body leaves the connection's default GET. A non-null body becomes a JSON POST
            // encoded in UTF-8.
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Replies of 400 and above are read from the error stream so the JSON error code is
            // still available. A null stream is reported as service unavailable.
            try (InputStream input = status < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException("The account service is unavailable.");
                int maximumBytes = maximumResponseBytes(path);
                byte[] chunk = new byte[8192], data; int count;
                while ((count = input.read(chunk)) != -1) {
                    // The size is checked before each write, so the buffer never grows past the
                    // cap. Example: with 1,044,480 bytes buffered, a full 8192-byte chunk would
                    // make 1,052,672, which is over 1,048,576, so the request fails.
                    if (buffer.size() + count > maximumBytes)
                        throw new IOException("Invalid account response.");
                    buffer.write(chunk, 0, count);
                }
                data = buffer.toByteArray();
                if (data.length > maximumBytes) throw new IOException("Invalid account response.");
                // A body that is not JSON throws JSONException. run reports that with its generic
                // text, not as a connectivity error.
                JSONObject document = new JSONObject(new String(data, StandardCharsets.UTF_8));
                if (status < 200 || status >= 300) {
                    String errorCode = document.optJSONObject("error") == null
                            ? "" : document.getJSONObject("error").optString("code");
                    // Session-expiry codes are checked before any path-specific mapping, so every
                    // path reports them the same way.
                    if (errorCode.equals("unauthorized") || errorCode.equals("refresh_reused")) {
                        // Expired session: drop local credentials, except when
                        // the failing call was ending a remote session.
                        if ((authenticated || path.equals("/v1/auth/refresh")) && !path.equals("/v1/remote/end")) {
                            clear();
                        }
                        throw new ApiException(errorCode, status, "Your session expired. Sign in again.");
                    }
                    // Remote and usage errors keep their code and status, so callers can test
                    // ApiException.explicitDenial.
                    if (path.startsWith("/v1/remote/") || path.equals("/v1/usage")) {
                        String remoteError = RemoteAuthorization.errorText(errorCode);
                        throw new ApiException(errorCode, status, remoteError);
                    }
                    // The rename codes here are the same ones run uses to keep available true
                    // after a failure.
                    if (path.equals("/v1/devices/rename")) {
                        String renameError;
                        switch (errorCode) {
                            case "invalid_device_name":
                            case "invalid_request":
                                renameError = "Use 1–80 characters without control characters.";
                                break;
                            case "device_not_found":
                                renameError = "This device is no longer available on your account.";
                                break;
                            default:
                                renameError = "Could not save the device name. Check your connection and try again.";
                                break;
                        }
                        throw new ApiException(errorCode, status, renameError);
                    }
                    // Billing and account-deletion errors keep their code and status and take text
                    // from their own error tables.
                    if (path.startsWith("/v1/billing"))
                        throw new ApiException(errorCode, status, StoreBilling.errorText(errorCode));
                    if (path.startsWith("/v1/account/"))
                        throw new ApiException(errorCode, status, AccountDeletion.errorText(errorCode));
                    // Remaining auth and device paths become a plain IOException, so the code is
                    // lost and only the message reaches run. Unknown codes get the default text.
                    String error;
                    switch (errorCode) {
                        case "invalid_email": error = "Enter a valid email address."; break;
                        case "verification_required": error = "Please complete the human verification and try again."; break;
                        case "verification_unavailable": error = "Human verification is unavailable. Please try again."; break;
                        case "verification_failed": error = "Please complete the human verification and try again."; break;
                        case "invalid_code": error = "The code is incorrect or expired."; break;
                        case "reauthentication_required": error = "Sign in again before managing another device."; break;
                        case "verified_email_required": error = "Please verify this address using email sign-in."; break;
                        case "google_cancelled": error = "Google sign-in was cancelled."; break;
                        case "invalid_google_challenge": error = "Google sign-in expired. Please try again."; break;
                        case "invalid_google_identity": error = "Google sign-in expired. Please try again."; break;
                        case "device_registration_conflict": error = "Sign this device out of its previous account first."; break;
                        case "rate_limited": error = "Too many attempts. Please wait before trying again."; break;
                        case "test_recipient_required":
                            error = "This test build only accepts registered test email addresses.";
                            break;
                        default: error = "The account service is unavailable. Please try again.";
                    }
                    throw new IOException(error);
                }
                // A 2xx reply without a "data" object throws JSONException.
                return document.getJSONObject("data");
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Writes the whole record. Called after each record change that must survive a restart.
     */
    private void save() throws Exception { store.store(record); }
    private void clear() { clear(false); }

    /**
     * When preserveUnsettledSessions is true and the ledger is empty, the settlement store is
     * forgotten. If sessions are still unsettled, they stay on disk, and that user's next login
     * flushes them through loadSettlements. With false, the settlement store is not touched.
     */
    private void clear(boolean preserveUnsettledSessions) {
        if (preserveUnsettledSessions && settlements.length() == 0) remoteStore.forget();
        settlements = new JSONArray();
        recovery = available = signedIn = false;
        deviceId = email = userId = ""; devices = new JSONArray();
        // Only the token record is forgotten here. keyStore is kept, so the device identity
        // survives sign-out.
        usage = null; identityKey = null; record = null; store.forget();
    }

    /**
     * Stores the deadline in epoch seconds. Example: now 1000 and expires_in 900 give 1900.
     */
    private void deadline() throws Exception { record.put("access_expires_at", System.currentTimeMillis() / 1000 + record.getLong("expires_in")); }

    /**
     * Refreshes only near expiry. With access_expires_at 1900, a call at second 1839 returns early
     * and one at 1840 refreshes. A missing deadline reads as 0, so the token is always refreshed.
     */
    private void refresh() throws Exception {
        if (record == null) throw new IOException("Sign in to LorleNo first.");
        if (System.currentTimeMillis() / 1000 < record.optLong("access_expires_at") - 60) return;
        // Sent unauthenticated. An unauthorized or refresh_reused reply clears credentials inside
        // request().
        JSONObject value = request("/v1/auth/refresh", new JSONObject().put("refresh_token", record.getString("refresh_token")), false);
        // The refresh reply does not carry these local keys, so they are copied from the old
        // record before it is replaced.
        value.put("email", record.optString("email")).put("logout_pending", record.optBoolean("logout_pending"));
        value.put("device_id", record.optString("device_id"));
        record = value; deadline(); save();
    }

    /**
     * Order: token record, deletion attempt, receipts, settlement of any deletion, then either
     * replay a pending logout or finish login.
     */
    public void restore() {
        run(() -> {
            // Loads only when record is null, so calling restore again keeps the in-memory record.
            if (record == null) record = store.load();
            deletionAttempt = deletionStore.load();
            // Throwing here ends restore through run. The message is shown and no sign-in is
            // attempted.
            if (deletionAttempt != null && !ENVIRONMENT.equals(deletionAttempt.optString("environment")))
                throw new IOException("Deletion history belongs to another environment.");
            JSONObject receipts = deletionReceiptStore.load();
            deletionReceipts = receipts == null ? new JSONArray() : receipts.getJSONArray("receipts");
            pruneDeletionReceipts();
            // The server already accepted the deletion, so local cleanup finishes without a
            // network call. Cleanup can clear record when the deleted owner is the stored user.
            if (deletionAttempt != null && "accepted".equals(deletionAttempt.optString("state"))) {
                finishDeletionCleanup(deletionAttempt, deletionAttempt.getJSONObject("result"));
            } else if (deletionAttempt != null && "submitted".equals(deletionAttempt.optString("state"))) {
                closeForDeletion();
                try {
                    acceptDeletion(request("/v1/account/deletion/status",
                            AccountDeletion.receiptRequest(deletionAttempt), false));
                } catch (Exception ignored) {
                    message = AccountDeletion.errorText("deletion_receipt_unavailable");
                    return;
                }
            }
            // recovery is true while a stored session is being brought back, and stays true if
            // finishLogin fails.
            recovery = record != null;
            if (record == null) return;
            // A previous logout did not finish. Because logout_pending was saved first, the logout
            // is replayed here before anything else.
            if (record.optBoolean("logout_pending")) {
                // Load the identity and the settlement ledger before retrying
                // the pending logout.
                loadIdentity(); loadSettlements();
                refresh(); flushSettlements();
                request("/v1/auth/logout", new JSONObject(), true);
                clear(true); return;
            }
            // The device is registered again on every restore; finishLogin sets signedIn only if
            // every step succeeds.
            finishLogin();
        }, null, null);
    }

    /**
     * The busy check on the calling thread stops a second request from being queued while one is
     * running.
     */
    public void requestCode(String email, String turnstileToken, Runnable success) {
        if (busy) return;
        run(() -> {
            requireNoPendingDeletion();
            if (!validEmail(email)) throw new IOException("Enter a valid email address.");
            if (turnstileToken.isEmpty()) throw new IOException("Complete human verification first.");
            // A stored or restoring session must be signed out first; this keeps verify from
            // overwriting record.
            if (record != null) throw new IOException("Finish restoring or signing out before starting a new login.");
            // A fresh nonce for each code request. verify sends the same nonce back with the
            // challenge id.
            nonce = encode(random());
            JSONObject value = request("/v1/auth/email/request", new JSONObject()
                    .put("email", email.trim()).put("client_nonce", nonce)
                    .put("turnstile_token", turnstileToken), false);
            challenge = value.getString("challenge_id"); this.email = email.trim();
            // resend_after is in seconds and resendAt is in milliseconds.
            resendAt = System.currentTimeMillis() + value.getLong("resend_after") * 1000L;
            available = true;
        }, success, null);
    }

    public void verify(String code) {
        if (busy || deletionLocked()) return;
        run(() -> {
            requireNoPendingDeletion();
            if (challenge == null || nonce == null) throw new IOException("Request a new verification code.");
            // If verify fails, request throws before the assignment, so record stays null.
            record = request("/v1/auth/email/verify", new JSONObject()
                    .put("challenge_id", challenge).put("client_nonce", nonce)
                    .put("code", code), false);
            // email is the trimmed address that requestCode saved.
            record.put("email", email); deadline(); save();
            nonce = null; challenge = null; recovery = true; finishLogin();
        }, null, null);
    }

    /**
     * Requests a browser challenge, checks the authorization URL, gives it to the caller on main,
     * then polls until completion, expiry or cancellation.
     */
    public void signInWithGoogle(java.util.function.Consumer<String> authorizationUrl) {
        if (busy || record != null || deletionLocked()) return;
        // The attempt number taken here is compared after every blocking step. A mismatch means
        // this attempt was cancelled or replaced, and it ends quietly.
        final int attempt = ++googleAttempt;
        googlePending = true;
        run(() -> {
            try {
                requireNoPendingDeletion();
                final String clientNonce = encode(random());
                JSONObject value = request("/v1/auth/google/challenge", new JSONObject()
                        .put("mode", "browser").put("delivery", "poll")
                        .put("client_nonce", clientNonce), false);
                // The URL is passed on only if it uses https, Google's account host and the OAuth
                // v2 authorization path; anything else fails the sign-in.
                final URI authorization = URI.create(value.getString("authorization_url"));
                if (!"https".equals(authorization.getScheme())
                        || !"accounts.google.com".equals(authorization.getHost())
                        || !"/o/oauth2/v2/auth".equals(authorization.getPath()))
                    throw new IOException("Invalid sign-in response.");
                if (attempt != googleAttempt) return;
                main.accept(() -> {
                    if (attempt == googleAttempt) authorizationUrl.accept(authorization.toString());
                });
                // The server expiry is capped at 300 seconds: expires_in 600 allows 300 seconds,
                // and 120 allows 120.
                final long expiresAt = System.currentTimeMillis()
                        + Math.min(value.getLong("expires_in"), 300L) * 1000L;
                // Polls every 2 seconds, so the 300-second cap allows about 150 polls.
                while (attempt == googleAttempt && System.currentTimeMillis() < expiresAt) {
                    Thread.sleep(2_000L);
                    if (attempt != googleAttempt) return;
                    JSONObject response = request("/v1/auth/google/poll", new JSONObject()
                            .put("challenge_id", value.getString("challenge_id"))
                            .put("client_nonce", clientNonce), false);
                    if (attempt != googleAttempt) return;
                    // Any status other than "complete" keeps polling until the deadline.
                    if (!"complete".equals(response.getString("status"))) continue;
                    googlePending = false;
                    // On completion the returned tokens become record and the same finishLogin
                    // path as email sign-in runs.
                    record = response.getJSONObject("tokens"); deadline(); save();
                    nonce = null; challenge = null; recovery = true; finishLogin();
                    return;
                }
                // Only the current attempt reports expiry. A cancelled attempt ends with no error.
                if (attempt == googleAttempt) throw new IOException("Google sign-in expired. Please try again.");
            } finally {
                googlePending = false;
            }
        }, null, null);
    }

    /**
     * Does not interrupt the queue thread. The loop notices the new generation after its current
     * sleep or request, and busy stays set until run ends.
     */
    public void cancelGoogle() {
        if (!googlePending) return;
        googleAttempt++; googlePending = false; changed();
    }
    /**
     * Order: refresh, identity, signed device registration, device context, settlements, usage,
     * devices. Any failure leaves signedIn false and keeps record.
     */
    private void finishLogin() throws Exception {
        requireNoPendingDeletion();
        refresh();
        Ed25519PrivateKeyParameters key = loadIdentity();
        // The server provides signing_text. Signing it with the stored key ties the device id to
        // this Ed25519 identity.
        JSONObject challenge = request("/v1/devices/challenge", new JSONObject()
                .put("public_key", encode(key.generatePublicKey().getEncoded())), true);
        Ed25519Signer signer = new Ed25519Signer(); signer.init(true, key);
        byte[] data = challenge.getString("signing_text").getBytes(StandardCharsets.UTF_8);
        signer.update(data, 0, data.length);
        deviceId = request("/v1/devices/register", new JSONObject()
                .put("challenge_id", challenge.getString("challenge_id"))
                .put("signature", encode(signer.generateSignature()))
                .put("name", Build.MODEL).put("platform", "android"), true).getString("device_id");
        // Not saved here; loadDevices saves the record later in finishLogin.
        record.put("device_id", deviceId);
        // Signed with the new identity over the session and the tuple "android", "controller".
        request("/v1/devices/context", signed("context", new JSONObject()
                .put("declared_platform", "android").put("capabilities", "controller"),
                "android", "controller"), true);
        userId = record.getJSONObject("user").getString("id");
        // loadSettlements marks every stored session end_pending, so flushSettlements ends
        // leftover sessions before new ones start.
        loadSettlements(); flushSettlements();
        usage = request("/v1/usage", null, true);
        loadDevices(); userId = record.getJSONObject("user").getString("id");
        available = signedIn = true; recovery = false;
    }

    /**
     * The email comes from the server's user.email; otherwise from the record, then "Your
     * account". It is saved back into record.
     */
    private void loadDevices() throws Exception {
        JSONObject response = request("/v1/devices", null, true);
        devices = response.getJSONArray("devices");
        JSONObject user = response.optJSONObject("user");
        email = user == null || user.isNull("email") ? record.optString("email", "Your account") : user.getString("email");
        record.put("email", email); save();
    }
    /**
     * Periodic sync: prunes expired receipts, refreshes the token, ends pending sessions, sends a
     * heartbeat and reloads devices and usage. It does nothing when signed out.
     */
    public void reload() {
        run(() -> {
            if (signedIn) {
                if (expiredDeletionReceipt()) pruneDeletionReceipts();
                refresh(); flushSettlements();
                request("/v1/devices/heartbeat", new JSONObject(), true); loadDevices();
                usage = request("/v1/usage", null, true); available = true;
            }
        }, null, null);
    }

    /**
     * Captures userId on the calling thread. success runs only if the same user is still signed in
     * after the /v1/me check.
     */
    public void authorizeConnection(Runnable success, java.util.function.Consumer<String> failure) {
        final String expectedUser = userId;
        run(() -> { if (!signedIn) throw new IOException("Sign in to LorleNo first."); refresh(); request("/v1/me", null, true); available = true; },
                () -> {
                    if (signedIn && userId.equals(expectedUser)) success.run();
                    else failure.accept("Sign in to LorleNo first.");
                }, failure);
    }

    /**
     * Clears signedIn and notifies observers at once, then saves logout_pending before any network
     * call, so an interrupted logout is replayed by restore.
     */
    public void logout() {
        if (deletionLocked() || busy) return;
        // Drop the signed-in state before the network calls.
        signedIn = false; changed();
        run(() -> {
            usage = null;
            if (record == null) return;
            record.put("logout_pending", true); save(); recovery = true;
            // Marks every tracked session end_pending so flushSettlements ends all of them before
            // the logout request.
            for (int i = 0; i < settlements.length(); i++) settlements.getJSONObject(i).put("end_pending", true);
            saveSettlements(); refresh(); flushSettlements();
            request("/v1/auth/logout", new JSONObject(), true);
            // clear(true) keeps the settlement store on disk if flushing left any session
            // unsettled.
            clear(true);
        }, null, null);
    }

    /**
     * Set by loadIdentity. It is required by signed(), and closeForDeletion and clear set it to
     * null.
     */
    private org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters identityKey;
    /**
     * nonce and challenge are set by requestCode and used up by verify; changeEmail and
     * closeForDeletion drop them.
     */
    private String nonce, challenge;
    /** An email code was sent and not yet used: the login screen shows the code form. */
    public boolean hasChallenge() { return challenge != null; }
    /** Drops the outstanding code so the email form comes back; the server is not asked. */
    public void changeEmail() {
        // Ignored while busy, so a queued verify keeps the challenge it was started with.
        if (busy) return;
        nonce = null; challenge = null; resendAt = 0; message = "";
        changed();
    }
    /** The current sign-in's session id, "" when signed out; results of an earlier sign-in are ignored. */
    public String loginSessionId() { return record == null ? "" : record.optString("session_id"); }
    /**
     * Generates a 32-byte seed once and stores it, so the device keeps the same Ed25519 key across
     * sign-ins.
     */
    private org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters loadIdentity() throws Exception {
        JSONObject value = keyStore.load();
        if (value == null) { value = new JSONObject().put("seed", encode(random())); keyStore.store(value); }
        identityKey = new org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters(Base64.decode(value.getString("seed"), Base64.URL_SAFE), 0);
        return identityKey;
    }
    /**
     * Ledger entries of session_id, sequence, elapsed_ms and end_pending, persisted through
     * saveSettlements.
     */
    private JSONArray settlements = new JSONArray();
    /**
     * Scopes the settlement store to the signed-in user's id, so each account keeps its own
     * ledger.
     */
    private void loadSettlements() throws Exception {
        remoteStore.setOwner(record.getJSONObject("user").getString("id"));
        JSONObject value = remoteStore.load();
        settlements = value == null ? new JSONArray() : value.getJSONArray("sessions");
        for (int i = 0; i < settlements.length(); i++) settlements.getJSONObject(i).put("end_pending", true);
        saveSettlements();
    }
    /**
     * Builds the controller hello with the registered device id and a fresh nonce on each call.
     */
    public JSONObject remoteHello() {
        return new JSONObject(Map.of("controllerDeviceID", deviceId, "connectionNonce", RemoteAuthorization.nonce()));
    }

    /**
     * Adds a signature over environment, origin, session id, action and tuple, then returns the
     * same body object. The tuple values should be the ones sent in the body.
     */
    private JSONObject signed(String action, JSONObject body, String... tuple) throws Exception {
        if (record == null || identityKey == null) throw new ApiException("authorization_revoked", 403, "Sign in to LorleNo first.");
        return body.put("signature", RemoteAuthorization.sign(identityKey,
                RemoteAuthorization.requestText(ENVIRONMENT, ORIGIN, record.getString("session_id"), action, tuple)));
    }

    /**
     * LAN variant: after the server prepares the session, the host's hello is checked against the
     * returned host key. On a mismatch, the new session is ended at 0 ms.
     */
    public void prepareRemote(JSONObject hostHello, String connectionNonce,
                              java.util.function.Consumer<JSONObject> success,
                              java.util.function.Consumer<String> failure) {
        final String hostDevice = hostHello.optString("hostDeviceID");
        prepareRemote(hostDevice, "lan", connectionNonce, response -> {
            if (RemoteAuthorization.verifyHost(ENVIRONMENT, ORIGIN, hostHello,
                    response.optString("host_public_key"), connectionNonce)) success.accept(response);
            else {
                endRemote(response.optString("session_id"), 0);
                failure.accept("This computer’s identity could not be verified for your account.");
            }
        }, failure);
    }

    /**
     * Accepts only the "lan" and "p2p" routes and a valid nonce for the same signed-in user.
     */
    public void prepareRemote(String hostDeviceId, String route, String connectionNonce,
                              java.util.function.Consumer<JSONObject> success,
                              java.util.function.Consumer<String> failure) {
        final String expectedUser = userId;
        final JSONObject[] prepared = new JSONObject[1];
        run(() -> {
            if (!signedIn || !expectedUser.equals(userId) || !RemoteAuthorization.validNonce(connectionNonce)
                    || !Set.of("lan", "p2p").contains(route))
                throw new ApiException("authorization_revoked", 403, "Sign in to LorleNo first.");
            refresh();
            JSONObject response = request("/v1/remote/prepare", signed("prepare", new JSONObject()
                    .put("host_device_id", hostDeviceId).put("route", route)
                    .put("connection_nonce", connectionNonce),
                    hostDeviceId, route, connectionNonce), true);
            String session = response.getString("session_id");
            // The session is recorded before verification, so a crash leaves it in the ledger; the
            // next loadSettlements marks it pending and ends it.
            track(session, 0, 0, false);
            try {
                // The reply must echo every requested value. The ticket must be 64 lowercase hex
                // characters, expires_at must be finite and positive, the host key must derive the
                // requested host id, and p2p also needs a valid signaling_secret.
                if (!response.getString("controller_device_id").equals(deviceId)
                        || !response.getString("host_device_id").equals(hostDeviceId)
                        || !response.getString("user_id").equals(userId)
                        || !response.getString("connection_nonce").equals(connectionNonce)
                        || !route.equals(response.getString("route"))
                        || !response.optString("ticket").matches("[a-f0-9]{64}")
                        || !Double.isFinite(response.optDouble("expires_at"))
                        || response.optDouble("expires_at") <= 0
                        || !hostDeviceId.equals(SignalingProtocol.deviceID(
                        response.getString("host_public_key")))
                        || (route.equals("p2p")
                        && !RemoteAuthorization.validNonce(response.optString("signaling_secret"))))
                    throw new IOException("This computer’s identity could not be verified for your account.");
            } catch (Exception verificationFailure) {
                // Marked pending before ending. If the end call fails, the entry stays for the
                // next flushSettlements.
                track(session, 0, 0, true);
                try { sessionRequest("end", session, 0, 0); forgetSettlement(session); }
                catch (Exception ignored) {}
                throw new IOException("This computer’s identity could not be verified for your account.");
            }
            // The prepare reply also carries updated usage, so no separate usage call is needed.
            usage = response.optJSONObject("usage"); prepared[0] = response;
            available = true;
        }, () -> {
            if (signedIn && expectedUser.equals(userId)) success.accept(prepared[0]);
            else failure.accept("Sign in to LorleNo first.");
        }, failure);
    }

    /**
     * Gets a signaling ticket bound to this user, device and identity key, then builds a signed
     * hello for the given challenge.
     */
    public void signalingHello(String challenge,
                               java.util.function.Consumer<JSONObject> success,
                               java.util.function.Consumer<String> failure) {
        final String expectedUser = userId;
        final String expectedDevice = deviceId;
        final JSONObject[] prepared = new JSONObject[1];
        run(() -> {
            if (!signedIn || !expectedUser.equals(userId)) throw new IOException("Sign in to LorleNo first.");
            refresh();
            String callerNonce = RemoteAuthorization.nonce();
            // The tuple holds only callerNonce, the same value sent as client_nonce.
            JSONObject ticket = request("/v1/signaling/ticket",
                    signed("signaling", new JSONObject().put("client_nonce", callerNonce), callerNonce), true);
            String publicKey = ticket.getString("public_key");
            // Reject tickets issued for another environment, account, device
            // or key, and malformed or expired ticket values.
            if (!"production".equals(ticket.getString("environment"))
                    || !"account-service.example".equals(ticket.getString("audience"))
                    || !expectedUser.equals(ticket.getString("user_id"))
                    || !expectedDevice.equals(ticket.getString("device_id"))
                    || !expectedDevice.equals(SignalingProtocol.deviceID(publicKey))
                    || !publicKey.equals(RemoteAuthorization.encode(
                    identityKey.generatePublicKey().getEncoded()))
                    || !ticket.getString("ticket").matches("[a-f0-9]{64}")
                    || !Double.isFinite(ticket.optDouble("expires_at"))
                    || ticket.optDouble("expires_at") <= 0)
                throw new IOException("Invalid coordination authorization.");
            // The hello sent to the signaling service, with protocol version 3, the ticket and a
            // signature over the challenge's auth text.
            prepared[0] = new JSONObject().put("type", "hello")
                    .put("version", 3)
                    .put("publicKey", publicKey).put("ticket", ticket.getString("ticket"))
                    .put("signature", RemoteAuthorization.sign(identityKey,
                            SignalingProtocol.authText(challenge)));
        }, () -> {
            // Delivered only if the user and device are unchanged since the call began.
            if (signedIn && expectedUser.equals(userId) && expectedDevice.equals(deviceId))
                success.accept(prepared[0]);
            else failure.accept("Sign in to LorleNo first.");
        }, failure);
    }

    /**
     * Ends only sessions in the current user's ledger; unknown ids and a changed user are silently
     * ignored.
     */
    public void endRemote(String sessionId, long elapsedMs) {
        final String expectedUser = userId;
        run(() -> {
            if (record == null || identityKey == null || !expectedUser.equals(record.getJSONObject("user").getString("id")))
                return;
            boolean known = false;
            for (int i = 0; i < settlements.length(); i++) if (sessionId.equals(settlements.getJSONObject(i).getString("session_id"))) known = true;
            if (!known) return;
            // end_pending is saved before refresh, so a failed refresh or end call leaves the
            // session for flushSettlements.
            track(sessionId, 0, elapsedMs, true); refresh();
            sessionRequest("end", sessionId, 0, elapsedMs); forgetSettlement(sessionId);
        }, null, null);
    }

    /**
     * Sends session, sequence and elapsed as the signed tuple, as decimal strings. For example,
     * sequence 0 and elapsed 1500 sign "0" and "1500".
     */
    private JSONObject sessionRequest(String action, String session, long sequence, long elapsed) throws Exception {
        return request("/v1/remote/" + action, signed(action, new JSONObject()
                .put("session_id", session).put("sequence", sequence)
                .put("elapsed_ms", elapsed), session, Long.toString(sequence),
                Long.toString(elapsed)), true);
    }

    private void saveSettlements() throws Exception { remoteStore.store(new JSONObject().put("sessions", settlements)); }
    /**
     * Inserts or updates the entry for this session_id, then saves the whole ledger.
     */
    private void track(String session, long sequence, long elapsed, boolean pending) throws Exception {
        JSONObject value = null;
        for (int i = 0; i < settlements.length(); i++) if (session.equals(settlements.getJSONObject(i).getString("session_id"))) value = settlements.getJSONObject(i);
        if (value == null) { value = new JSONObject().put("session_id", session); settlements.put(value); }
        value.put("sequence", sequence).put("elapsed_ms", elapsed).put("end_pending", pending);
        saveSettlements();
    }
    /**
     * Rebuilds the ledger without the session and saves it. An unknown id still rewrites the store
     * unchanged.
     */
    private void forgetSettlement(String session) throws Exception {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < settlements.length(); i++) if (!session.equals(settlements.getJSONObject(i).getString("session_id"))) kept.put(settlements.get(i));
        settlements = kept; saveSettlements();
    }
    /**
     * Iterates over a copy because forgetSettlement replaces settlements. The first failure stops
     * the flush, and later entries stay pending.
     */
    private void flushSettlements() throws Exception {
        JSONArray snapshot = new JSONArray(settlements.toString());
        for (int i = 0; i < snapshot.length(); i++) {
            JSONObject value = snapshot.getJSONObject(i);
            if (!value.optBoolean("end_pending")) continue;
            String session = value.getString("session_id");
            sessionRequest("end", session, value.getLong("sequence"), value.getLong("elapsed_ms"));
            forgetSettlement(session);
        }
    }

    /**
     * Has no signedIn check. With no record, refresh throws the sign-in message.
     */
    public void signOutDevice(String id) { run(() -> { refresh(); request("/v1/devices/sign-out", new JSONObject().put("device_id", id), true); loadDevices(); }, null, null); }

    /**
     * The name is trimmed and validated on the calling thread. An invalid name fails at once
     * without touching busy or message.
     */
    public void renameDevice(String id, String name,
                             Runnable success, java.util.function.Consumer<String> failure) {
        final String normalized = normalizeDeviceName(name);
        if (!validDeviceName(normalized)) {
            if (failure != null) failure.accept("Use 1–80 characters without control characters.");
            return;
        }
        run(() -> {
            if (!signedIn) throw new IOException("Sign in to LorleNo first.");
            refresh();
            request("/v1/devices/rename",
                    new JSONObject().put("device_id", id).put("name", normalized), true);
            loadDevices(); available = true;
        }, success, failure);
    }

    /**
     * Returns a deep copy made by a string round trip, or null when there is no attempt.
     */
    public JSONObject pendingDeletion() {
        try { return deletionAttempt == null ? null : new JSONObject(deletionAttempt.toString()); }
        catch (Exception ignored) { return null; }
    }
    /**
     * Returns a copy made the same way; an empty array if the copy fails.
     */
    public JSONArray deletionReceipts() {
        try { return new JSONArray(deletionReceipts.toString()); }
        catch (Exception ignored) { return new JSONArray(); }
    }
    /**
     * An entry that is not an object, or whose expiry is at or before now, counts as expired.
     */
    private boolean expiredDeletionReceipt() {
        long now = System.currentTimeMillis() / 1000;
        for (int index = 0; index < deletionReceipts.length(); index++) {
            JSONObject item = deletionReceipts.optJSONObject(index);
            if (item == null || item.optLong("receipt_expires_at") <= now) return true;
        }
        return false;
    }
    /**
     * Persists first, so a failed store leaves the in-memory attempt unchanged.
     */
    private void saveDeletion(JSONObject value) throws Exception {
        deletionStore.store(value); deletionAttempt = value;
    }
    /**
     * Keeps only the receipts AccountDeletion.activeReceipts keeps for this environment and time,
     * then persists them.
     */
    private void pruneDeletionReceipts() throws Exception {
        JSONArray kept = AccountDeletion.activeReceipts(deletionReceipts, ENVIRONMENT,
                System.currentTimeMillis() / 1000);
        deletionReceiptStore.store(new JSONObject().put("receipts", kept));
        deletionReceipts = kept;
    }
    /**
     * Adds the receipt and result to the archive, persists it, then replaces the in-memory list.
     */
    private void archiveDeletion(JSONObject receipt, JSONObject result) throws Exception {
        JSONArray kept = AccountDeletion.archive(deletionReceipts, receipt, result,
                ENVIRONMENT, System.currentTimeMillis() / 1000);
        deletionReceiptStore.store(new JSONObject().put("receipts", kept));
        deletionReceipts = kept;
    }
    /**
     * Removes the deleted owner's tasks, connection, settlement and transfer data. If another
     * account is signed in, the settlement store is scoped back to it and that session is kept;
     * otherwise the identity and session are cleared.
     */
    private void cleanupDeletedAccount(JSONObject receipt) {
        String owner = receipt.optString("owner");
        tasksCleanup.accept(owner);
        connectionStore.setOwner(ENVIRONMENT + ":" + owner); connectionStore.forget();
        remoteStore.setOwner(owner); remoteStore.forget();
        if (transferStore != null) { transferStore.setOwner(owner); transferStore.forget(); }
        String current = record == null || record.optJSONObject("user") == null
                ? "" : record.optJSONObject("user").optString("id");
        // With no stored user, current is empty and the code goes on to clear everything.
        if (!current.isEmpty() && !current.equals(owner)) { remoteStore.setOwner(current); return; }
        keyStore.forget(); clear();
    }
    /**
     * Saves the accepted attempt with the server result before cleanup, so restore can finish
     * cleanup if the process stops.
     */
    private void acceptDeletion(JSONObject result) throws Exception {
        JSONObject value = AccountDeletion.accepted(deletionAttempt, result).put("result", result);
        saveDeletion(value); finishDeletionCleanup(value, result);
    }
    /**
     * Archives first and forgets the attempt last, so an interruption leaves the attempt for
     * restore to finish.
     */
    private void finishDeletionCleanup(JSONObject receipt, JSONObject result) throws Exception {
        archiveDeletion(receipt, result); cleanupDeletedAccount(receipt);
        deletionStore.forget(); deletionAttempt = null;
    }
    /**
     * Looks up an unexpired archived receipt by request_id, asks the server for its status and
     * archives the reply.
     */
    public void checkArchivedDeletion(String requestId, java.util.function.Consumer<JSONObject> success,
                                      java.util.function.Consumer<ApiException> failure) {
        deletionWork(() -> {
            pruneDeletionReceipts(); JSONObject receipt = null;
            for (int index = 0; index < deletionReceipts.length(); index++)
                if (requestId.equals(deletionReceipts.getJSONObject(index).optString("request_id")))
                    receipt = deletionReceipts.getJSONObject(index);
            if (receipt == null) throw new ApiException("deletion_receipt_unavailable", 404,
                    AccountDeletion.errorText("deletion_receipt_unavailable"));
            JSONObject result = request("/v1/account/deletion/status",
                    AccountDeletion.receiptRequest(receipt), false);
            AccountDeletion.accepted(receipt, result); archiveDeletion(receipt, result); return result;
        }, success, failure);
    }
    /**
     * Reuses the stored attempt only if it matches this environment and account and is not
     * accepted; otherwise a new attempt begins. The account is checked again after the network
     * call.
     */
    public void previewDeletion(java.util.function.Consumer<JSONObject> success,
                                java.util.function.Consumer<ApiException> failure) {
        final String account = userId;
        final String active = record == null ? "" : record.optString("session_id");
        deletionWork(() -> {
            if (!billingScope(account, active)) throw new ApiException("unauthorized", 401,
                    "Sign in to LorleNo first.");
            if (deletionAttempt != null && "submitted".equals(deletionAttempt.optString("state")))
                throw new ApiException("deletion_pending", 409,
                        AccountDeletion.errorText("deletion_pending"));
            JSONObject attempt = deletionAttempt;
            if (!AccountDeletion.scope(attempt, ENVIRONMENT, account)
                    || "accepted".equals(attempt.optString("state")))
                attempt = AccountDeletion.begin(ENVIRONMENT, account);
            saveDeletion(attempt); refresh();
            JSONObject preview = request("/v1/account/deletion?request_id=" +
                    attempt.getString("request_id"), null, true);
            if (!billingScope(account, active)) throw new ApiException("unauthorized", 401,
                    "Sign in to LorleNo first.");
            // Records the active session id, which checkDeletion later uses to decide whether a
            // confirm may be sent authenticated.
            saveDeletion(AccountDeletion.prepared(attempt, preview,
                    System.currentTimeMillis() / 1000).put("session_id", active));
            return preview;
        }, success, failure);
    }
    /**
     * Order: check scope, build the body, refresh, check again, save the attempt as submitted,
     * lock the UI, send the delete, accept the result.
     */
    public void confirmDeletion(java.util.function.Consumer<JSONObject> success,
                                java.util.function.Consumer<ApiException> failure) {
        final String account = userId;
        final String active = record == null ? "" : record.optString("session_id");
        deletionWork(() -> {
            JSONObject attempt = deletionAttempt;
            if (!AccountDeletion.scope(attempt, ENVIRONMENT, account)
                    || !billingScope(account, active))
                throw new ApiException("unauthorized", 401, "Sign in to LorleNo first.");
            JSONObject body = AccountDeletion.confirmation(attempt);
            refresh();
            // Recheck the account after the refresh before submitting the deletion.
            if (!billingScope(account, active))
                throw new ApiException("unauthorized", 401, "Sign in to LorleNo first.");
            // Submitted is persisted before the delete request, so after a crash restore asks for
            // the status instead of signing in.
            saveDeletion(new JSONObject(attempt.toString()).put("state", "submitted"));
            closeForDeletion();
            JSONObject result = request("/v1/account/delete", body, true);
            acceptDeletion(result); return result;
        }, success, failure);
    }
    /**
     * An accepted attempt with a stored result finishes locally. Otherwise it either resends
     * confirmation or asks for status; confirm is authenticated only for the same account and
     * session.
     */
    public void checkDeletion(boolean confirm,
                              java.util.function.Consumer<JSONObject> success,
                              java.util.function.Consumer<ApiException> failure) {
        deletionWork(() -> {
            if (deletionAttempt == null) throw new ApiException("deletion_receipt_unavailable", 404,
                    AccountDeletion.errorText("deletion_receipt_unavailable"));
            if ("accepted".equals(deletionAttempt.optString("state"))
                    && deletionAttempt.optJSONObject("result") != null) {
                JSONObject result = deletionAttempt.getJSONObject("result");
                finishDeletionCleanup(deletionAttempt, result);
                return result;
            }
            JSONObject body = confirm ? AccountDeletion.confirmation(deletionAttempt) :
                    AccountDeletion.receiptRequest(deletionAttempt);
            boolean confirmed = confirm && record != null &&
                    AccountDeletion.scope(deletionAttempt, ENVIRONMENT, record.getJSONObject("user").getString("id")) &&
                    !deletionAttempt.optString("session_id").isEmpty() &&
                    deletionAttempt.optString("session_id").equals(record.optString("session_id"));
            JSONObject result = request(confirm ? "/v1/account/delete" : "/v1/account/deletion/status", body, confirmed);
            acceptDeletion(result); return result;
        }, success, failure);
    }

    private interface DeletionWork { JSONObject run() throws Exception; }
    /**
     * Like run, but failures are ApiException. Any other exception becomes service_unavailable
     * 503. The caller's callbacks run on main after busy clears.
     */
    private void deletionWork(DeletionWork work, java.util.function.Consumer<JSONObject> success,
                              java.util.function.Consumer<ApiException> failure) {
        if (busy) return;
        busy = true; main.accept(AccountSession.this::changed);
        queue.execute(() -> {
            JSONObject result = null; ApiException error = null;
            try { result = work.run(); }
            catch (Exception exception) {
                // If the attempt is still locking, the signed-in state is wiped again after the
                // failure.
                if (deletionLocked()) closeForDeletion();
                error = exception instanceof ApiException ? (ApiException) exception :
                        new ApiException("service_unavailable", 503,
                                AccountDeletion.errorText("service_unavailable"));
                // These codes move the attempt back to review, which unlocks the account so the
                // user can start over.
                if (deletionAttempt != null && Set.of("deletion_confirmation_expired",
                        "deletion_state_changed", "reauthentication_required").contains(error.code))
                    try {
                        saveDeletion(new JSONObject(deletionAttempt.toString()).put("state", "review"));
                        recovery = record != null;
                    } catch (Exception ignored) {}
            }
            if (error != null) message = error.getMessage();
            final ApiException finalError = error; final JSONObject finalResult = result;
            main.accept(() -> {
                busy = false; changed();
                if (finalError == null) { if (success != null) success.accept(finalResult); }
                else if (failure != null) failure.accept(finalError);
            });
        });
    }

    /**
     * The session is captured on the calling thread. Scope is checked before and after refresh,
     * and again on main before delivery.
     */
    public void billingRequest(String scopeUserId, String path, JSONObject body,
                               java.util.function.Consumer<JSONObject> success,
                               java.util.function.Consumer<ApiException> failure) {
        final String scopeSession = record == null ? "" : record.optString("session_id");
        queue.execute(() -> {
            JSONObject result = null;
            ApiException error = null;
            try {
                if (!billingScope(scopeUserId, scopeSession)) throw new ApiException(
                        "purchase_owner_mismatch", 409,
                        StoreBilling.errorText("purchase_owner_mismatch"));
                refresh();
                // Repeat the account check after a possible refresh.
                if (!billingScope(scopeUserId, scopeSession)) throw new ApiException(
                        "purchase_owner_mismatch", 409,
                        StoreBilling.errorText("purchase_owner_mismatch"));
                result = request(path, body, true);
            } catch (Exception exception) {
                error = exception instanceof ApiException ? (ApiException) exception :
                        new ApiException("store_unavailable", 503,
                                StoreBilling.errorText("store_unavailable"));
            }
            final ApiException finalError = error; final JSONObject finalResult = result;
            main.accept(() -> {
                // If the account changed while the call ran, any result or error is replaced by
                // purchase_owner_mismatch.
                if (!billingScope(scopeUserId, scopeSession)) {
                    if (failure != null) failure.accept(new ApiException("purchase_owner_mismatch", 409,
                            StoreBilling.errorText("purchase_owner_mismatch")));
                    changed(); return;
                }
                if (finalError == null) { if (success != null) success.accept(finalResult); }
                else if (failure != null) failure.accept(finalError);
            });
        });
    }

    /**
     * False without a record. Otherwise StoreBilling decides from signedIn, logout_pending, and
     * the expected and current user and session.
     */
    private boolean billingScope(String expectedUser, String expectedSession) {
        return record != null && StoreBilling.sessionScope(signedIn,
                record.optBoolean("logout_pending"), expectedUser, userId, expectedSession,
                record.optString("session_id"));
    }

    /**
     * An IOException that keeps the server error code and HTTP status. The message is already
     * user-facing text.
     */
    public static final class ApiException extends IOException {
        public final String code; public final int status;
        public ApiException(String code, int status, String message) { super(message); this.code = code; this.status = status; }
        public boolean explicitDenial() { return RemoteAuthorization.explicitDenial(status); }
    }

    /**
     * Needs exactly one "@", at most 254 characters, a local part of 1–64 allowed characters with
     * no leading, trailing or doubled dot, and at least two domain labels. A trailing dot leaves
     * an empty label and fails.
     */
    public static boolean validEmail(String value) {
        String email = value.trim(); String[] parts = email.split("@", -1);
        if (email.length() > 254 || parts.length != 2) return false;
        String local = parts[0], domain = parts[1];
        if (local.isEmpty() || local.length() > 64 || local.startsWith(".") || local.endsWith(".") || local.contains("..") ||
                !local.matches("[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+") || !domain.contains(".")) return false;
        for (String label : domain.split("\\.", -1))
            if (!label.matches("[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?")) return false;
        return true;
    }

    /**
     * Length is counted in UTF-16 units, so 80 characters that each take two units (160) fail.
     * Control characters are rejected anywhere in the name.
     */
    public static boolean validDeviceName(String value) {
        String name = normalizeDeviceName(value);
        if (name.isEmpty() || name.length() > 80) return false;
        for (int index = 0; index < name.length(); index++)
            if (Character.isISOControl(name.charAt(index))) return false;
        return true;
    }
    /**
     * Trims only the characters nameTrimSpace accepts, and only at the ends. Inner spaces stay.
     */
    public static String normalizeDeviceName(String value) {
        int start = 0, end = value.length();
        while (start < end && nameTrimSpace(value.charAt(start))) start++;
        while (end > start && nameTrimSpace(value.charAt(end - 1))) end--;
        return value.substring(start, end);
    }
    /**
     * Accepts tab through carriage return, space, no-break space, the Unicode space separators
     * listed here, line and paragraph separators, and the byte-order mark.
     */
    private static boolean nameTrimSpace(char value) {
        return (value >= '\t' && value <= '\r') || value == ' ' || value == 0x00a0
                || value == 0x1680 || (value >= 0x2000 && value <= 0x200a)
                || value == 0x2028 || value == 0x2029 || value == 0x202f
                || value == 0x205f || value == 0x3000 || value == 0xfeff;
    }
}
