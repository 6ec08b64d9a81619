/*
 * Runs Google Play subscription purchases and next-renewal plan changes for the signed-in account,
 * tying together the Play Billing client, backend requests made through the account session, and a
 * saved purchase journal. A refresh loads membership and store configuration from the backend and
 * then asks Play for matching offers. A purchase writes a journal entry, gets a backend intent,
 * shows a confirmation dialog and launches the Play flow. Purchases reported by Play, found by
 * restore, or left in the journal are recorded and sent to the backend for verification, and
 * abandoned intents are marked for cancellation and retried. Every async result is posted to the
 * main thread and checked against the owner and generation, so results for an earlier account or
 * after close are dropped.
 */
package com.lorleno.android.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lorleno.android.net.ConnectionMemory;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the Play client's purchase listener. Mutable fields are only touched on the main
 * thread, because every Play callback is reposted through main first.
 */
public final class GooglePlayBilling implements PurchasesUpdatedListener {
    /**
     * One purchasable base-plan offer for "monthly" or "yearly": the Play product, the offer token
     * passed to launchBillingFlow, and the formatted price shown in the dialog.
     */
    public record Offer(String plan, ProductDetails product, String token, String price) {}

    private final Activity activity;
    private final AccountSession account;
    /**
     * Play callbacks may arrive on another thread, so each one is posted here before it reads or
     * writes any field.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets an observer add or remove observers while changed() is iterating.
     */
    private final CopyOnWriteArrayList<Runnable> observers =
            new CopyOnWriteArrayList<>();
    private final BillingClient client;
    /**
     * Offers keyed by plan name, filled only by refresh. Cleared on account change and at the
     * start of each refresh, so canStart stays false until fresh offers arrive.
     */
    private final Map<String, Offer> offers = new HashMap<>();
    /**
     * "userId:purchaseToken" keys for verify requests in flight. Restore, purchase updates and
     * journal retries can report the same token, and this set keeps it from being posted twice at
     * once.
     */
    private final Set<String> verifying = new HashSet<>();
    /**
     * Null when storage could not be opened in the constructor. Most purchase paths then return
     * early, and canStart is false.
     */
    private StorePurchaseJournal journal;
    private StoreBilling.Configuration configuration;
    private AlertDialog confirmation;
    /**
     * Backend intent shown in the confirmation dialog but not yet launched. It is cancelled if the
     * account changes or close runs while it is set.
     */
    private JSONObject preparedPurchase;
    /**
     * Intent whose Play flow has been launched and not yet answered in onPurchasesUpdated. While
     * it is set, canStart is false.
     */
    private JSONObject flow;
    /**
     * User id the current state belongs to, or "" when signed out.
     */
    private String owner = "";
    /**
     * Increased on each account change and on close. Callbacks capture it, and scope() rejects
     * them once it has moved.
     */
    private int generation;
    /**
     * connected: Play setup returned OK. connecting: startConnection is outstanding. loading: the
     * refresh chain is running. purchasing: set from start until Play answers or fail runs.
     * closed: set by close.
     */
    private boolean connected, connecting, loading, purchasing, closed;
    /**
     * Status text for the UI, read by observers after changed().
     */
    public String message = "";
    /**
     * Last /v1/billing response for the owner. It stays null until the first request of a refresh
     * returns.
     */
    public JSONObject membership;

    /**
     * Held in a field so that close can remove this same instance from the account.
     */
    private final Runnable accountObserver = this::accountChanged;

    /**
     * The journal opens first, then the client is built, and last the account observer is
     * registered. The first accountChanged call loads state for whoever is signed in now.
     */
    public GooglePlayBilling(Activity activity, AccountSession account) {
        this.activity = activity;
        this.account = account;
        ConnectionMemory memory =
                new ConnectionMemory(activity, "google-purchases-production");
        try {
            journal = new StorePurchaseJournal("production",
                    new StorePurchaseJournal.Storage() {
                        @Override
                        public JSONObject load() throws Exception {
                            return memory.load();
                        }

                        @Override
                        public void save(JSONObject value) throws Exception {
                            memory.store(value);
                        }
                    });
            // Runs once as soon as the journal opens, before this instance can start any purchase.
            // An exception here disables purchases just as a failed open does.
            journal.abandonUnlaunched();
        } catch (Exception e) {
            // With journal null, purchases stay disabled for the life of this object.
            // accountChanged restores this same message after every reset.
            journal = null;
            message = "Could not open purchase history securely. Purchases are" +
                    " unavailable.";
        }
        // Pending purchases are enabled, so Play can report PENDING purchases, which process and
        // verifySaved show as pending. Automatic reconnection is also enabled on the client.
        client = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .enablePrepaidPlans()
                        .build())
                .enableAutoServiceReconnection()
                .build();
        // owner starts as "", so an account already signed in at construction counts as a change
        // and triggers resume.
        account.observe(accountObserver);
        accountChanged();
    }

    public void observe(Runnable observer) {
        observers.add(observer);
    }

    public void removeObserver(Runnable observer) {
        observers.remove(observer);
    }

    /**
     * Does nothing after close. Observers run synchronously on the calling thread, which is the
     * main thread in every path here.
     */
    private void changed() {
        if (closed) {
            return;
        }
        for (Runnable o : observers) {
            o.run();
        }
    }

    /**
     * True while any connection, refresh or purchase step is outstanding; buying is blocked during
     * that time.
     */
    public boolean busy() {
        return connecting || loading || purchasing;
    }

    public Offer offer(String plan) {
        return offers.get(plan);
    }

    /**
     * A purchase can start only when nothing is outstanding and no flow is launched. The user must
     * be signed in as the owner, with a configured store, an offer for this plan, an open journal
     * and membership reporting purchase_available.google. The journal must also hold no blocking
     * entry. For example, right after an account switch membership is null, so this is false until
     * refresh completes.
     */
    private boolean canStart(String plan) {
        return !busy() && flow == null && account.signedIn &&
                owner.equals(account.userId) && configuration != null &&
                configuration.available() && offers.containsKey(plan) &&
                journal != null && membership != null &&
                membership.optJSONObject("purchase_available") != null &&
                membership.optJSONObject("purchase_available")
                        .optBoolean("google") &&
                !journalHasBlockingPurchase();
    }

    /**
     * A new purchase also needs StoreBilling to allow an initial purchase for the current
     * membership.
     */
    public boolean canBuy(String plan) {
        return canStart(plan) && StoreBilling.initialPurchaseAvailable(membership);
    }

    /**
     * Returns "" when StoreBilling finds no subscription in the membership that can be changed.
     */
    public String changeFromPlan() {
        JSONObject change = StoreBilling.changeSubscription(membership);
        return change == null ? "" : change.optString("plan");
    }

    /**
     * Example: the current plan is "monthly". Then "yearly" can pass, but "monthly" is false, and
     * so is any plan when there is no current plan.
     */
    public boolean canChange(String plan) {
        String current = changeFromPlan();
        return !current.isEmpty() && !current.equals(plan) && canStart(plan);
    }

    // True while a callback still belongs to the current account and session.
    private boolean scope(String user, int value) {
        // The user must match both the signed-in account and owner, and the captured generation
        // must still be current.
        return !closed && account.signedIn && user.equals(account.userId) &&
                user.equals(owner) && generation == value;
    }

    /**
     * Runs on every account notification. When the effective user (userId, or "" when signed out)
     * is unchanged it returns at once, so repeated notifications do not reset anything.
     */
    private void accountChanged() {
        String next = account.signedIn ? account.userId : "";
        if (next.equals(owner)) {
            return;
        }
        // cancel uses the owner stored in the intent, and retryCancellations only sends for the
        // signed-in user. If the account has already switched, the cancellation is only saved as
        // cancel_pending and is sent on a later refresh for that user.
        if (preparedPurchase != null) {
            cancel(preparedPurchase);
        }
        preparedPurchase = null;
        // Generation is raised before the state is cleared, so any callback still in flight for
        // the old user fails scope().
        generation++;
        owner = next;
        configuration = null;
        membership = null;
        offers.clear();
        // connected and connecting are left alone because the Play connection does not depend on
        // the account.
        purchasing = false;
        loading = false;
        // dismiss() does not fire the dialog's OnCancelListener, so cancelBeforeLaunch does not
        // run again for the intent cancelled above.
        if (confirmation != null) {
            confirmation.dismiss();
            confirmation = null;
        }
        message = journal == null ?
                "Could not open purchase history securely. Purchases are unavailable." : "";
        changed();
        // Nothing is loaded when signed out; the cleared state is just shown.
        if (!next.isEmpty()) {
            resume();
        }
    }

    /**
     * Starts a refresh, retries saved verifications, then either restores silently on an existing
     * connection or starts one. The whole call is skipped while a refresh is loading.
     */
    public void resume() {
        if (closed || !account.signedIn || journal == null || loading) {
            return;
        }
        refresh();
        retrySavedPurchases();
        // When already connected, only a silent restore is needed. While connecting, the setup
        // callback does the refresh and restore itself.
        if (connected || connecting) {
            if (!connecting) {
                restore(false);
            }
            return;
        }
        // connecting is set before startConnection, so a second resume in the meantime will not
        // open another connection.
        connecting = true;
        message = "Connecting to Google Play…";
        changed();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                main.post(() -> {
                    if (closed) {
                        return;
                    }
                    connecting = false;
                    // Only OK counts as connected. Any other code is shown through playError, for
                    // example FEATURE_NOT_SUPPORTED gives the device message.
                    connected = result.getResponseCode() ==
                            BillingClient.BillingResponseCode.OK;
                    if (connected) {
                        // The earlier refresh may have stopped at the not-connected branch, so it
                        // runs again. If that chain is still loading, this call returns early and
                        // the running chain will see connected as true.
                        refresh();
                        restore(false);
                    } else {
                        message = playError(result.getResponseCode());
                        changed();
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                main.post(() -> {
                    if (!closed) {
                        // Only connected is cleared, and connecting is already false. The next
                        // resume therefore calls startConnection again.
                        connected = false;
                        message = "Google Play is disconnected. Try again.";
                        changed();
                    }
                });
            }
        });
    }

    /**
     * Makes two chained backend requests and then a Play product query. loading stays true until
     * one of the final branches resets it, directly or through fail.
     */
    public void refresh() {
        if (closed || !account.signedIn || loading) {
            return;
        }
        // Owner and generation are captured so that each nested callback can check scope().
        String user = owner;
        int value = generation;
        loading = true;
        // Clearing the offers first keeps canStart false during the reload.
        offers.clear();
        message = "Loading membership…";
        changed();
        account.billingRequest(user, "/v1/billing", null, result -> {
            if (!scope(user, value)) {
                return;
            }
            // Membership is stored before the context request. If later steps fail, changeFromPlan
            // and manage still see it.
            membership = result;
            account.billingRequest(user, "/v1/billing/store/context", null,
                    context -> {
                        if (!scope(user, value)) {
                            return;
                        }
                        try {
                            // Any parse error goes to the catch below, which also resets
                            // configuration to null.
                            configuration = StoreBilling.Configuration.parse(context);
                            if (!configuration.available()) {
                                loading = false;
                                message =
                                        StoreBilling.errorText("provider_not_configured");
                                changed();
                                return;
                            }
                            // Without a Play connection, membership is still shown but offers stay
                            // empty. The setup callback refreshes again later.
                            if (!connected) {
                                loading = false;
                                message = connecting ?
                                        "Connecting to Google Play…" :
                                        "Google Play billing is unavailable. You can" +
                                                " still view your account" +
                                                " membership.";
                                changed();
                                return;
                            }
                            queryOffers(configuration, result_ -> {
                                if (!scope(user, value)) {
                                    return;
                                }
                                offers.putAll(result_);
                                loading = false;
                                // An empty map means Play returned no product and base plan that
                                // matched the configuration.
                                message = offers.isEmpty() ?
                                        "Subscriptions are unavailable in Google Play for this account or region." :
                                        "";
                                changed();
                            }, error -> fail(user, value, error));
                        } catch (Exception e) {
                            loading = false;
                            configuration = null;
                            message = "Google Play purchase configuration is unavailable.";
                            changed();
                        }
                    }, error -> fail(user, value, error.getMessage()));
        }, error -> fail(user, value, error.getMessage()));
        // Saved cancellations are sent right away, alongside the requests above, not after they
        // finish.
        retryCancellations(user);
    }

    /**
     * Stale errors are ignored. Both purchasing and loading are reset, so any failure ends
     * whichever operation was running.
     */
    private void fail(String user, int value, String text) {
        if (!scope(user, value)) {
            return;
        }
        purchasing = false;
        loading = false;
        message = text;
        changed();
    }

    /**
     * Asks Play for the monthly and yearly subscription products. For each plan it keeps an offer
     * whose product id and base plan id match the configuration, that has exactly one pricing
     * phase, and that StoreBilling.basePriceMatches accepts. A trial offer with two phases is
     * therefore skipped. If several offers match one plan, the last one iterated replaces the
     * earlier ones.
     */
    private void queryOffers(
            StoreBilling.Configuration config,
            java.util.function.Consumer<Map<String, Offer>> success,
            java.util.function.Consumer<String> failure
    ) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Arrays.asList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(config.productId("monthly"))
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(config.productId("yearly"))
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()))
                .build();
        client.queryProductDetailsAsync(params, (result, queryResult) ->
                main.post(() -> {
                    if (closed) {
                        return;
                    }
                    // On a non-OK code only failure runs, with the playError text, and success is
                    // never called.
                    if (result.getResponseCode() !=
                            BillingClient.BillingResponseCode.OK) {
                        failure.accept(playError(result.getResponseCode()));
                        return;
                    }
                    Map<String, Offer> result_ = new HashMap<>();
                    if (result.getResponseCode() ==
                            BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails detail : queryResult.getProductDetailsList()) {
                            // Products without subscription offer details cannot match a base
                            // plan, so they are skipped.
                            if (detail.getSubscriptionOfferDetails() == null) {
                                continue;
                            }
                            for (ProductDetails.SubscriptionOfferDetails offer :
                                    detail.getSubscriptionOfferDetails()) {
                                for (String plan : Arrays.asList("monthly", "yearly")) {
                                    java.util.List<ProductDetails.PricingPhase> phases =
                                            offer.getPricingPhases().getPricingPhaseList();
                                    if (config.productId(plan)
                                            .equals(detail.getProductId()) &&
                                            config.basePlan(plan)
                                                    .equals(offer.getBasePlanId()) &&
                                            phases.size() == 1) {
                                        ProductDetails.PricingPhase phase = phases.get(0);
                                        if (StoreBilling.basePriceMatches(plan,
                                                offer.getOfferId(),
                                                phase.getBillingPeriod(),
                                                phase.getPriceAmountMicros(),
                                                phase.getRecurrenceMode(),
                                                phases.size())) {
                                            result_.put(plan, new Offer(plan, detail,
                                                    offer.getOfferToken(),
                                                    phase.getFormattedPrice()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Success can receive an empty map. Callers decide whether that is an error.
                    success.accept(result_);
                }));
    }

    public void buy(String plan) {
        start(plan, false);
    }

    public void changePlan(String plan) {
        start(plan, true);
    }

    /**
     * Checks the gates, then writes a journal entry before any network call. It requests a backend
     * intent using the entry's idempotency key, records the response in the journal, queries Play
     * again for a current token, and asks the user to confirm. The same key later updates the
     * entry's state.
     */
    private void start(String plan, boolean replacement) {
        if (replacement ? !canChange(plan) : !canBuy(plan)) {
            return;
        }
        String user = owner;
        int value = generation;
        // Configuration is captured so the whole attempt uses one configuration even if a refresh
        // replaces it.
        StoreBilling.Configuration config = configuration;
        JSONObject current = replacement ?
                StoreBilling.changeSubscription(membership) :
                null;
        // purchasing stays true until Play answers, the user cancels, or fail runs.
        purchasing = true;
        message = replacement ?
                "Preparing next-renewal plan change…" :
                "Preparing purchase…";
        changed();
        // One-element arrays let the callbacks read values that are assigned inside the try block.
        final JSONObject[] local = new JSONObject[1];
        final String[] key = new String[1];
        try {
            local[0] = replacement ?
                    journal.beginChange(user, plan, current) :
                    journal.begin(user, plan);
            key[0] = local[0].getString("idempotency_key");
            // A change request names the subscription taken from the journal entry. A new purchase
            // sends source "google" instead.
            JSONObject body = new JSONObject()
                    .put("plan", plan)
                    .put("idempotency_key", key[0])
                    .put(replacement ? "subscription_id" : "source",
                            replacement ? local[0].getString("subscription_id") :
                                    "google");
            account.billingRequest(user,
                    replacement ? "/v1/billing/google/change-intent" :
                            "/v1/billing/intents",
                    body, result -> {
                        if (!scope(user, value)) {
                            return;
                        }
                        try {
                            // The backend result is recorded in the journal under this key, and
                            // the returned object is the intent used for the dialog and the
                            // launch. An exception here fails the attempt with the save message.
                            JSONObject intent = journal.prepared(user, key[0], result,
                                    config);
                            preparedPurchase = intent;
                            // Offers are queried again rather than taken from the cached map, so
                            // the token launched comes from a fresh Play response.
                            queryOffers(config, offers -> {
                                if (!scope(user, value)) {
                                    return;
                                }
                                Offer offer = offers.get(plan);
                                // If the plan is no longer offered, the backend intent is
                                // cancelled before the failure is shown.
                                if (offer == null) {
                                    cancel(intent);
                                    preparedPurchase = null;
                                    fail(user, value,
                                            "This subscription is unavailable in Google Play. Try again later.");
                                    return;
                                }
                                String title =
                                        (replacement ? "Switch to " :
                                                "Mobile Pro · "
                                                ) +
                                                (plan.equals("monthly") ?
                                                        "Monthly" :
                                                        "Yearly");
                                String body_ =
                                        StoreBilling.priceText(plan,
                                                offer.price()) +
                                                "\n\nUnlimited mobile remote time, shared by your iOS and Android devices.\n\nThis purchase is linked to your current LorleNo account.";
                                // effective_at is in seconds and is multiplied by 1000 for Date,
                                // which takes milliseconds.
                                String text = replacement ?
                                        "Starts at your next renewal on " +
                                                DateFormat.getDateInstance(DateFormat.MEDIUM)
                                                        .format(new Date(intent.optJSONObject("store_context").optLong("effective_at") * 1000)) +
                                                ".\n\n" +
                                                StoreBilling.priceText(plan,
                                                        offer.price()) +
                                                "\n\nYour current plan and paid time remain unchanged until then. This change stays linked to the same LorleNo account." :
                                        body_;
                                // The Cancel button and cancelling with back or an outside touch
                                // both go to cancelBeforeLaunch. Only the positive button
                                // launches.
                                confirmation = new AlertDialog.Builder(activity)
                                        .setTitle(title)
                                        .setMessage(text)
                                        .setNegativeButton("Cancel", (d, i) ->
                                                cancelBeforeLaunch(user, value, intent))
                                        .setPositiveButton("Continue to Google Play",
                                                (d, i) ->
                                                        launch(user, value, intent,
                                                                offer))
                                        .create();
                                confirmation.setOnCancelListener(d ->
                                        cancelBeforeLaunch(user, value, intent));
                                confirmation.show();
                            }, error -> {
                                if (!scope(user, value)) {
                                    return;
                                }
                                cancel(intent);
                                preparedPurchase = null;
                                fail(user, value, error);
                            });
                        } catch (Exception e) {
                            fail(user, value,
                                    "Could not save the purchase account securely. Try again.");
                        }
                    }, error -> {
                        if (!scope(user, value)) {
                            return;
                        }
                        // A 4xx response marks the journal entry rejected. Server and network
                        // errors leave it as it was. A failure to mark it is ignored and the error
                        // is still shown.
                        if (error.status >= 400 && error.status < 500) {
                            try {
                                journal.intentState(key[0], "rejected");
                            } catch (Exception ignored) {
                            }
                        }
                        fail(user, value, error.getMessage());
                    });
        } catch (Exception e) {
            fail(user, value,
                    "Could not save the purchase account securely. Try again.");
        }
    }

    /**
     * The cancellation is saved even when scope has moved. Only the UI reset depends on scope.
     */
    private void cancelBeforeLaunch(
            String user,
            int value,
            JSONObject intent
    ) {
        cancel(intent);
        if (scope(user, value)) {
            preparedPurchase = null;
            purchasing = false;
            message = "Purchase canceled.";
            changed();
        }
    }

    /**
     * Both dialog references are cleared first. From this point the intent either becomes the
     * launched flow or is cancelled.
     */
    private void launch(
            String user,
            int value,
            JSONObject intent,
            Offer offer
    ) {
        confirmation = null;
        preparedPurchase = null;
        if (!scope(user, value)) {
            return;
        }
        try {
            // Both sides are in epoch seconds. Example: expires_at one second before now means the
            // intent is cancelled and the user is told to retry.
            if (System.currentTimeMillis() / 1000 >= intent.getLong("expires_at")) {
                cancel(intent);
                fail(user, value, "This purchase request expired. Try again.");
                return;
            }
            StoreBilling.DeferredChange deferred = null;
            // Change intents build replacement parameters from the store context, moving from
            // original_plan to plan at effectiveAt.
            if ("change".equals(intent.optString("action"))) {
                deferred = StoreBilling.deferredChange(
                        intent.getJSONObject("store_context"), configuration,
                        intent.getString("original_plan"), intent.getString("plan"));
            }
            // Time has passed while the dialog was open, so blocking journal entries are checked
            // again. A change whose effective time has already arrived is refused as well.
            if (journal.hasBlockingPurchase(user) ||
                    (deferred != null &&
                            System.currentTimeMillis() / 1000 >= deferred.effectiveAt())) {
                cancel(intent);
                fail(user, value,
                        "This plan changed or another purchase is pending." +
                                " Refresh membership and try again.");
                return;
            }
            BillingFlowParams.ProductDetailsParams.Builder product =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(offer.product())
                            .setOfferToken(offer.token());
            if (deferred != null) {
                product.setSubscriptionProductReplacementParams(
                        deferred.replacementParams());
            }
            BillingFlowParams.Builder params =
                    BillingFlowParams.newBuilder()
                            .setObfuscatedAccountId(
                                    intent.getJSONObject("store_context")
                                            .getString(
                                                    "obfuscated_account_id"))
                            .setObfuscatedProfileId(intent.getString("intent_id"))
                            .setProductDetailsParamsList(
                                    java.util.Collections.singletonList(
                                            product.build()));
            if (deferred != null) {
                params.setSubscriptionUpdateParams(deferred.updateParams());
            }
            // The entry is marked launched and flow is set before the call, so the cancel and
            // purchase-update paths can find this intent.
            journal.intentState(intent.getString("idempotency_key"), "launched");
            flow = intent;
            // OK here only means the Play screen opened. The outcome arrives later in
            // onPurchasesUpdated.
            BillingResult result = client.launchBillingFlow(activity, params.build());
            if (result.getResponseCode() !=
                    BillingClient.BillingResponseCode.OK) {
                flow = null;
                cancel(intent);
                fail(user, value, playError(result.getResponseCode()));
                return;
            }
            message = "Complete the purchase in Google Play.";
            changed();
        } catch (Exception e) {
            flow = null;
            cancel(intent);
            fail(user, value,
                    "Could not start this purchase securely. Try again.");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        main.post(() -> {
            if (closed) {
                return;
            }
            if (result.getResponseCode() ==
                    BillingClient.BillingResponseCode.OK && purchases != null) {
                // Successful purchases are recorded and verified, and the launched intent is not
                // cancelled.
                for (Purchase purchase : purchases) {
                    process(purchase);
                }
            } else if (result.getResponseCode() ==
                    BillingClient.BillingResponseCode.USER_CANCELED) {
                // If the user backs out in Play, the launched intent is cancelled.
                if (flow != null) {
                    cancel(flow);
                }
                message = "Purchase canceled.";
            } else {
                Log.w("LorleNoBilling",
                        "Purchase update response code: " +
                                result.getResponseCode());
                // Other errors cancel the intent only when StoreBilling.failedWithoutPurchase
                // agrees, given the code and whether any purchases came back.
                if (StoreBilling.failedWithoutPurchase(result.getResponseCode(),
                        purchases != null &&
                                !purchases.isEmpty()) && flow != null) {
                    cancel(flow);
                }
                message = playError(result.getResponseCode());
                if (result.getResponseCode() ==
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // Restoring with announce replaces the owned-item message with "Restoring
                    // purchases…" and then processes the owned subscription.
                    restore(true);
                }
            }
            purchasing = false;
            flow = null;
            changed();
        });
    }

    /**
     * Retries saved verifications first, then asks Play for subscriptions, suspended ones
     * included. The Play query is skipped while connecting. The callback checks only closed,
     * because verifySaved reads the signed-in user when it runs.
     */
    public void restore(boolean announce) {
        if (closed || !account.signedIn || journal == null) {
            return;
        }
        retrySavedPurchases();
        if (connecting) {
            return;
        }
        if (announce) {
            message = "Restoring purchases…";
            changed();
        }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .includeSuspendedSubscriptions(true)
                        .build(), (result, purchases) -> main.post(() -> {
            if (closed) {
                return;
            }
            if (result.getResponseCode() !=
                    BillingClient.BillingResponseCode.OK) {
                if (announce) {
                    message = playError(result.getResponseCode());
                    changed();
                }
                return;
            }
            // The empty-result message appears only on an announced restore. A silent restore of
            // nothing changes nothing.
            if (purchases.isEmpty() && announce) {
                message = "No Google Play subscriptions were found." +
                        " Use the Google Play account that made your purchase.";
                changed();
            }
            for (Purchase purchase : purchases) {
                process(purchase);
            }
        }));
    }

    /**
     * Returns only subscriptions in PURCHASED state, so pending ones are left out, and suspended
     * ones are not requested. Nothing is recorded in the journal. When the preconditions fail,
     * failure is called synchronously. When scope has moved by the time Play answers, neither
     * callback runs.
     */
    public void transferPurchases(
            java.util.function.Consumer<List<Purchase>> success,
            java.util.function.Consumer<String> failure
    ) {
        if (closed || !account.signedIn || !connected || busy()) {
            failure.accept("Connect to Google Play and refresh membership first.");
            return;
        }
        String user = owner;
        int value = generation;
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(), (result, purchases) -> main.post(() -> {
            if (!scope(user, value)) {
                return;
            }
            if (result.getResponseCode() !=
                    BillingClient.BillingResponseCode.OK) {
                failure.accept(playError(result.getResponseCode()));
                return;
            }
            List<Purchase> ready =
                    new java.util.ArrayList<>();
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() ==
                        Purchase.PurchaseState.PURCHASED) {
                    ready.add(purchase);
                }
            }
            success.accept(java.util.Collections.unmodifiableList(ready));
        }));
    }

    // A journal that cannot be read counts as blocking.
    private boolean journalHasBlockingPurchase() {
        try {
            return journal.hasBlockingPurchase(owner);
        } catch (Exception e) {
            return true;
        }
    }

    private void process(Purchase purchase) {
        if (journal == null ||
                purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            return;
        }
        try {
            AccountIdentifiers ids = purchase.getAccountIdentifiers();
            verifySaved(journal.recordPurchase(
                    purchase.getPurchaseToken(),
                    ids != null && ids.getObfuscatedAccountId() != null ?
                            ids.getObfuscatedAccountId() : "",
                    ids != null && ids.getObfuscatedProfileId() != null ?
                            ids.getObfuscatedProfileId() : "",
                    purchase.getPurchaseState()));
        } catch (Exception e) {
            message = "Could not save this purchase securely. Try restoring purchases.";
            changed();
        }
    }

    /**
     * Sends every job the journal reports as needing a retry for the signed-in user. A read
     * failure shows the message and sends nothing.
     */
    private void retrySavedPurchases() {
        if (journal == null || !account.signedIn) {
            return;
        }
        try {
            JSONArray jobs = journal.retryPurchases(account.userId);
            for (int i = 0; i < jobs.length(); i++) {
                verifySaved(jobs.getJSONObject(i));
            }
        } catch (Exception e) {
            message = "Could not open purchase history securely." +
                    " Try restoring purchases.";
            changed();
        }
    }

    /**
     * The user and generation are read when this runs, not taken from the job. The intent_id is
     * added only when the journal links the job to an intent for this user.
     */
    private void verifySaved(JSONObject job) {
        try {
            if (!account.signedIn) {
                return;
            }
            String user = account.userId;
            int value = generation;
            String token = job.getString("purchase_token");
            String key = user + ":" + token;
            // The same user and token already in flight returns here, so only one request runs per
            // purchase.
            if (!verifying.add(key)) {
                return;
            }
            JSONObject body = new JSONObject().put("purchase_token", token);
            String intentId = StorePurchaseJournal.intentFor(job, user);
            if (!intentId.isEmpty()) {
                body.put("intent_id", intentId);
            }
            boolean change =
                    "change".equals(job.optString("action"));
            // A pending purchase states that membership is unchanged. Otherwise "Verifying
            // purchase…" is shown while the request is outstanding.
            message = job.optInt("purchase_state") ==
                    Purchase.PurchaseState.PENDING ?
                    change ?
                            "Plan change is pending in Google Play. Your current plan and paid time remain unchanged." :
                            "Payment is pending in Google Play. This purchase does not unlock membership yet." :
                    "Verifying purchase…";
            changed();
            account.billingRequest(user, "/v1/billing/google/verify", body,
                    result -> {
                        // The key is removed on both outcomes and before the scope check, so a
                        // later retry can send the token again.
                        verifying.remove(key);
                        try {
                            // The journal is updated before the scope check, so the result is
                            // recorded even if the account switched or close ran meanwhile.
                            journal.verified(token, user, result);
                        } catch (Exception e) {
                            fail(user, value,
                                    "Purchase delivery is not confirmed." +
                                            " Reconnect and restore purchases.");
                            return;
                        }
                        if (!scope(user, value)) {
                            return;
                        }
                        boolean pending = "pending".equals(
                                result.optJSONObject("subscription")
                                        .optString("status"));
                        // A non-empty pending_plan means a verified change that waits for the next
                        // renewal.
                        boolean currentChange = !StoreBilling.optionalString(
                                result.optJSONObject("subscription"),
                                "pending_plan").isEmpty();
                        message = pending ? change ?
                                "Plan change is pending in Google Play. Your current plan and paid time remain unchanged." :
                                "Payment is pending in Google Play. Complete payment there; this purchase does not unlock membership yet." :
                                currentChange ?
                                        "Plan change verified. It starts at your next renewal; your current paid time remains unchanged." :
                                        "Purchase verified. Membership is updated from your account.";
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        changed();
                        // The account reloads and membership refreshes to show the verified state.
                        // refresh does nothing if a load is already running.
                        account.reload();
                        refresh();
                    }, error -> {
                        verifying.remove(key);
                        if (!scope(user, value)) {
                            return;
                        }
                        // Server errors (status 500 and up) add a note that the purchase is saved.
                        // Client errors show the backend message alone.
                        message = error.getMessage() + (error.status >= 500 ?
                                " Your purchase is saved. Reconnect and restore" +
                                        " purchases." :
                                "");
                        changed();
                    });
        } catch (Exception e) {
            message = "Could not save this purchase securely. Try restoring purchases.";
            changed();
        }
    }

    /**
     * The intent is first saved as cancel_pending, then the cancel requests are sent for its
     * owner. If saving fails, nothing is sent.
     */
    private void cancel(JSONObject intent) {
        try {
            journal.intentState(intent.getString("idempotency_key"), "cancel_pending");
            retryCancellations(intent.getString("owner"));
        } catch (Exception e) {
            message = "Could not save purchase cancellation." +
                    " Reconnect and try restoring purchases.";
            changed();
        }
    }

    /**
     * Only the signed-in user's cancellations are sent, with one request per journal job. Success
     * marks the job canceled. Errors other than purchase_pending leave the job quietly for the
     * next refresh.
     */
    private void retryCancellations(String user) {
        if (journal == null || !account.signedIn || !user.equals(account.userId)) {
            return;
        }
        int value = generation;
        try {
            JSONArray jobs = journal.cancellations(user);
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject job = jobs.getJSONObject(i);
                String key = job.getString("idempotency_key");
                account.billingRequest(user, "/v1/billing/store/intents/cancel",
                        new JSONObject().put("intent_id",
                                job.getString("intent_id")), result -> {
                            try {
                                journal.intentState(key, "canceled");
                                if (scope(user, value)) {
                                    changed();
                                }
                            } catch (Exception ignored) {
                            }
                        }, error -> {
                            if (scope(user, value) &&
                                    error.code.equals("purchase_pending")) {
                                message = error.getMessage();
                                changed();
                            }
                        });
            }
        } catch (Exception e) {
            message = "Purchase cancellation is saved for a later retry.";
            changed();
        }
    }

    /**
     * Opens Play's subscription page only when membership lists at least one subscription with
     * source "google". The sku and package parameters are added when the changeable plan maps to a
     * configured product id.
     */
    public void manage() {
        if (!account.signedIn || membership == null) {
            return;
        }
        JSONArray subscriptions =
                membership.optJSONArray("subscriptions");
        boolean google = false;
        for (int i = 0;
             subscriptions != null && i < subscriptions.length(); i++) {
            google |= subscriptions.optJSONObject(i) != null && "google".equals(
                    subscriptions.optJSONObject(i).optString("source"));
        }
        if (!google) {
            return;
        }
        Uri.Builder builder = Uri.parse(
                        "https://play.google.com/store/account/subscriptions")
                .buildUpon();
        JSONObject change = StoreBilling.changeSubscription(membership);
        if (configuration != null && change != null &&
                !configuration.productId(change.optString("plan")).isEmpty()) {
            builder.appendQueryParameter("sku",
                            configuration.productId(change.optString("plan")))
                    .appendQueryParameter("package", "com.lorleno.lorleno");
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, builder.build())
                    .setPackage("com.android.vending"));
        } catch (android.content.ActivityNotFoundException ignored) {
            message = "Open Google Play to manage the subscription using the account" +
                    " that purchased it.";
            changed();
        }
    }

    /**
     * Codes not listed fall to the generic message, which suggests restoring purchases.
     */
    private static String playError(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "Purchase canceled.";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "Google Play is unavailable. Check your connection and try again.";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Google Play billing is unavailable on this device. Use an updated Google Play Store.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "This subscription is unavailable in Google Play" +
                        " for this account or region.";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "You already own this Google Play subscription." +
                        " Restore purchases.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Google Play could not complete payment. Check your" +
                        " payment method and Play account, then try again.";
            default:
                return "Google Play could not complete this purchase." +
                        " Try again or restore purchases.";
        }
    }

    /**
     * The prepared intent is cancelled while closed is still false, so a save failure can still
     * notify observers. Raising generation then drops every pending callback, and ending the
     * connection stops further Play updates.
     */
    public void close() {
        if (preparedPurchase != null) {
            cancel(preparedPurchase);
        }
        preparedPurchase = null;
        closed = true;
        generation++;
        account.removeObserver(accountObserver);
        // dismiss() does not fire the cancel listener, so the intent cancelled above is not
        // cancelled a second time.
        if (confirmation != null) {
            confirmation.dismiss();
        }
        observers.clear();
        client.endConnection();
    }
}
