/*
 * Matches JSON requests sent through a pluggable sender to their replies by a random requestID,
 * and fails them on error, timeout or disconnect. request registers a Pending entry and arms its
 * timeout through the Scheduler before handing the message to the sender. receive completes or
 * fails the matching entry. For authPrompt messages, receive instead asks the request's
 * authenticate callback for a secret and sends an authResponse back. connect must come before
 * request, since a null sender fails every request at once.
 */
package com.lorleno.android.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

public final class GitRequests {
    /**
     * acceptsHost requires this name together with MOBILE_CAPABILITY.
     */
    public static final String CAPABILITY = "gitRepositoriesV1";

    /**
     * State of one in-flight request, where prompt holds the single unanswered auth prompt or
     * null.
     */
    private static final class Pending {
        final CompletableFuture<JSONObject> result;
        final Runnable timeout;
        final Function<JSONObject, CompletableFuture<String>> authenticate;
        CompletableFuture<String> prompt;

        Pending(CompletableFuture<JSONObject> result,
                Runnable timeout,
                Function<JSONObject, CompletableFuture<String>> authenticate) {
            this.result = result;
            this.timeout = timeout;
            this.authenticate = authenticate;
        }

        CompletableFuture<JSONObject> result() {
            return result;
        }

        Runnable timeout() {
            return timeout;
        }

        /**
         * The field is cleared before cancelling, so the completion handler of that prompt sees a
         * changed prompt and sends nothing.
         */
        void dismiss() {
            CompletableFuture<String> dismissedPrompt = prompt;
            if (dismissedPrompt != null) {
                prompt = null;
                dismissedPrompt.cancel(true);
            }
        }
    }

    /**
     * cancel must receive the same Runnable instance that was passed to after, which is why each
     * Pending keeps its timeout.
     */
    public interface Scheduler {
        void after(Runnable callback, long delayed);

        void cancel(Runnable callback);
    }

    private final Scheduler scheduler;
    private Consumer<JSONObject> sender;
    /**
     * Keyed by requestID; an entry is removed by a reply, a timeout, a failed send or a
     * disconnect, and only the code that removes it completes its future.
     */
    private final Map<String, Pending> pending = new HashMap<>();

    public GitRequests(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public boolean available() {
        return sender != null;
    }

    /**
     * Disconnecting first fails the requests sent over the previous sender, because their replies
     * cannot arrive through the new one.
     */
    public void connect(Consumer<JSONObject> sender) {
        disconnect();
        this.sender = sender;
    }

    public void disconnect() {
        sender = null;
        // The map is copied and cleared before any future is completed, so callbacks run by
        // completion see an empty map and a null sender.
        ArrayList<Pending> stale = new ArrayList<>(pending.values());
        pending.clear();
        for (Pending request : stale) {
            request.dismiss();
            scheduler.cancel(request.timeout());
            request.result().completeExceptionally(new IllegalStateException(
                "The computer disconnected. Reconnect and refresh to confirm the operation result."
            ));
        }
    }

    public CompletableFuture<JSONObject> request(JSONObject payload) {
        return request(payload, null);
    }

    public CompletableFuture<JSONObject> request(JSONObject payload, Function<JSONObject, CompletableFuture<String>> authenticate) {
        CompletableFuture<JSONObject> result = new CompletableFuture<>();
        if (sender == null) {
            result.completeExceptionally(new IllegalStateException("Connect to a computer that supports Git Repositories."));
            return result;
        }
        // At most 32 requests may be in flight, and the 33rd fails at once.
        if (pending.size() >= 32) {
            result.completeExceptionally(new IllegalStateException("Too many pending requests. Wait for the current operation."));
            return result;
        }
        String requestID = UUID.randomUUID().toString();
        Runnable timeout = () -> {
            Pending item = pending.remove(requestID);
            if (item != null) {
                item.dismiss();
                item.result().completeExceptionally(new IllegalStateException(
                    "The request timed out. Refresh the repository to confirm the result."
                ));
            }
        };
        try {
            // The payload is copied through its text, so the caller's object does not gain the
            // requestID and authentication fields.
            JSONObject request = new JSONObject(payload.toString()).put("requestID", requestID)
                .put("authentication", authenticate != null);
            // The entry is registered and its timer armed before sending, so a reply delivered
            // during sender.accept already finds it.
            pending.put(requestID, new Pending(result, timeout, authenticate));
            // Clones, and requests that may prompt for a secret, get 610_000 instead of 100_000 in
            // the Scheduler's delay units.
            scheduler.after(timeout, request.optString("op").equals("clone") || authenticate != null ? 610_000L : 100_000L);
            sender.accept(request);
        } catch (Exception error) {
            pending.remove(requestID);
            scheduler.cancel(timeout);
            result.completeExceptionally(error);
        }
        return result;
    }

    public void receive(JSONObject message) {
        String requestID = message.optString("requestID");
        if (message.optString("op").equals("authPrompt")) {
            Pending item = pending.get(requestID);
            String promptID = message.optString("promptID");
            // The prompt is ignored for unknown or finished requests, for requests without an
            // authenticate callback, while another prompt on the same request is unanswered, and
            // when promptID is missing.
            if (item == null || item.authenticate == null || item.prompt != null || promptID.isEmpty()) {
                return;
            }
            // The sender is captured now so the answer goes back through the connection that
            // asked, even if connect has replaced it since.
            Consumer<JSONObject> reply = sender;
            CompletableFuture<String> password = item.authenticate.apply(message);
            item.prompt = password;
            password.whenComplete((value, completionError) -> {
                // Stops if the request was completed or removed meanwhile, or if dismiss cleared
                // the prompt.
                if (pending.get(requestID) != item || item.prompt != password) {
                    return;
                }
                item.prompt = null;
                try {
                    // A null secret or a failed prompt is reported as cancelled, with a JSON null
                    // secret.
                    reply.accept(new JSONObject()
                        .put("op", "authResponse")
                        .put("requestID", requestID)
                        .put("promptID", promptID)
                        .put("secret", value == null ? JSONObject.NULL : value)
                        .put("cancelled", value == null || completionError != null));
                } catch (Exception error) {
                    // An answer that cannot be sent fails the request at once instead of at its
                    // timeout.
                    if (pending.remove(requestID, item)) {
                        scheduler.cancel(item.timeout());
                        item.result().completeExceptionally(error);
                    }
                }
            });
            return;
        }
        // An authResponse carries no result for a request and is dropped.
        if (message.optString("op").equals("authResponse")) {
            return;
        }
        // Any other message is treated as the final reply; replies for timed-out or unknown IDs
        // find no entry and are dropped.
        Pending item = pending.remove(message.optString("requestID"));
        if (item == null) {
            return;
        }
        item.dismiss();
        scheduler.cancel(item.timeout());
        String error = message.optString("error");
        // A non-empty error field fails the request with that text; otherwise the whole message
        // becomes the result.
        if (!error.isEmpty()) {
            item.result().completeExceptionally(new IllegalStateException(error));
        } else {
            item.result().complete(message);
        }
    }

    /**
     * CLONE_CAPABILITY is not required here.
     */
    public static boolean acceptsHost(Set<String> capabilities) {
        return capabilities.contains(CAPABILITY) && capabilities.contains(MOBILE_CAPABILITY);
    }

    public static final String CLONE_CAPABILITY = "gitCloneV1";

    public static final String MOBILE_CAPABILITY = "gitMobileControllersV1";
}
