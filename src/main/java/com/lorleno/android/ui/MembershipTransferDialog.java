/*
 * Builds a modal dialog that lists the signed-in account's membership transfer requests and lets
 * the user find a Play subscription, request, approve, complete, cancel or retry a transfer.
 * show() creates a render Runnable that rebuilds the whole content from the MembershipTransfers
 * state and installs it as transfers.changed, so each state change redraws the list. Both render
 * and a session observer close the dialog once the sign-in, user ID or login session differs from
 * the one captured at opening. A found purchase goes through preview(), which turns the server
 * status into a message or a request dialog, and review() shows a transfer summary before
 * confirming it.
 */
package com.lorleno.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.lorleno.android.account.AccountSession;
import com.lorleno.android.account.GooglePlayBilling;
import com.lorleno.android.account.MembershipTransfers;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

final class MembershipTransferDialog {
    static void show(Activity activity, AccountSession session,
                     GooglePlayBilling billing) {
        // Owner and login session are captured once here; every later check compares against them
        // so the dialog never keeps acting for a different account or session.
        String ownerID = session.userId;
        String loginSessionID = session.loginSessionId();
        MembershipTransfers transfers = new MembershipTransfers(activity, session);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Membership transfers")
                .setView(scroll)
                .setNegativeButton("Done", null)
                .create();
        // One-element holder for the render Runnable, which is both installed as transfers.changed
        // and run directly after the dialog is shown.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            // Same test as the observer below, so a redraw that arrives after the account or login
            // session changed closes the dialog instead of drawing another account's transfers.
            if (!session.signedIn || !ownerID.equals(session.userId)
                    || !loginSessionID.equals(session.loginSessionId())) {
                dialog.dismiss();
                return;
            }
            // Every render rebuilds all views from scratch, and each button's enabled flag is
            // computed now, so it only updates on the next changed call.
            content.removeAllViews();
            text(activity, content, session.email);
            text(activity, content,
                    "Use the Google Play account that purchased the subscription. "
                            + "The original LorleNo account must approve the request before the target account completes it.");
            // Disabled while a transfer call is busy, a saved request is pending or billing is
            // busy, so two lookups or requests cannot overlap.
            button(activity, content, "Find Google Play subscription",
                    !transfers.busy && !transfers.pending && !billing.busy(), () ->
                            billing.transferPurchases(found -> {
                                // An empty result is reported through the shared message and a
                                // redraw rather than an empty chooser.
                                if (found.isEmpty()) {
                                    transfers.message = "No active Google Play subscription was found. "
                                            + "Check the Play account that purchased it.";
                                    transfers.changed.run();
                                    return;
                                }
                                // Each purchase is labelled by its product IDs joined with commas,
                                // or "Subscription" if it has none; names keeps the order of
                                // found, so the chooser index selects the same purchase.
                                String[] names = found.stream().map(purchase -> purchase.getProducts().isEmpty()
                                        ? "Subscription" : String.join(", ", purchase.getProducts()))
                                        .toArray(String[]::new);
                                new AlertDialog.Builder(activity)
                                        .setTitle("Choose subscription")
                                        .setItems(names, (chooser, index) -> preview(activity, session,
                                                transfers, found.get(index)))
                                        .setNegativeButton("Back", null)
                                        .show();
                            }, failure -> {
                                transfers.message = failure;
                                transfers.changed.run();
                            }));
            // Entries that are not JSON objects or fail MembershipTransfers.valid get no row.
            for (int index = 0; index < transfers.transfers.length(); index++) {
                JSONObject transfer = transfers.transfers.optJSONObject(index);
                if (transfer == null || !MembershipTransfers.valid(transfer)) continue;
                JSONObject summary = transfer.optJSONObject("summary");
                text(activity, content, summary.optString("plan") + " \u00b7 "
                        + transfer.optString("state")
                        + "\nTarget account: " + summary.optString("target_email")
                        + "\nValid until " + date(summary.optLong("valid_until")));
                // A confirmable transfer gets an approve button for the source role and a complete
                // button for any other role; an active one that cannot be confirmed instead shows
                // which side it is waiting for.
                if (MembershipTransfers.canConfirm(transfer))
                    button(activity, content, transfer.optString("role").equals("source")
                            ? "Review and approve" : "Review and complete",
                            !transfers.busy && !transfers.pending, () -> review(activity, transfers, transfer));
                else if (MembershipTransfers.active(transfer)) text(activity, content,
                        transfer.optString("role").equals("target")
                                ? "Waiting for the original account's approval."
                                : "Waiting for the target account to complete it.");
                // Cancel is offered for any active transfer regardless of role, is disabled only
                // while busy (not while pending), and runs only after a second confirmation.
                if (MembershipTransfers.active(transfer)) button(activity, content,
                        "Cancel transfer", !transfers.busy, () ->
                                new AlertDialog.Builder(activity)
                                        .setTitle("Cancel this transfer?")
                                        .setMessage("The membership will stay with its original account.")
                                        .setNegativeButton("Back", null)
                                        .setPositiveButton("Cancel transfer", (confirmed, button) ->
                                                transfers.cancel(transfer))
                                        .show());
            }
            // The empty text is held back while busy, so the first load shows the checking line
            // instead; the length counts every entry, including ones skipped above.
            if (!transfers.busy && transfers.transfers.length() == 0)
                text(activity, content, "No transfer requests for this account.");
            if (transfers.busy) text(activity, content, "Checking membership\u2026");
            if (!transfers.message.isEmpty()) text(activity, content, transfers.message);
            if (transfers.pending) button(activity, content,
                    "Retry saved request", !transfers.busy, transfers::retry);
            button(activity, content, "Refresh transfers", !transfers.busy, transfers::refresh);
            // Shown only when the transfers state asks for re-authentication; it closes the dialog
            // and then signs the session out.
            if (transfers.needsAuthentication) button(activity, content,
                    "Sign out to authenticate again", !transfers.busy, () -> {
                        dialog.dismiss();
                        session.logout();
                    });
            text(activity, content,
                    "For a deleted or inaccessible original account, contact support@lorleno.example"
                            + ". Never send host codes, sign-in codes or payment credentials.");
        };
        transfers.changed = render[0];
        // Closes the dialog once the signed-in account or login session changes.
        Runnable observer = () -> {
            if (session.signedIn && ownerID.equals(session.userId)
                    && loginSessionID.equals(session.loginSessionId())) return;
            dialog.dismiss();
        };
        session.observe(observer);
        // Cleanup on close: the observer is detached, changed becomes a no-op so late callbacks do
        // not rebuild a closed dialog, and billing and the session are refreshed to pick up any
        // membership change.
        dialog.setOnDismissListener(ignored -> {
            session.removeObserver(observer);
            transfers.changed = () -> { };
            billing.refresh();
            session.reload();
        });
        // The current state is drawn first, then refresh starts a fetch whose result redraws
        // through changed.
        dialog.show();
        render[0].run();
        transfers.refresh();
    }

    /**
     * Sends the chosen purchase's token for a server preview and maps the returned status to a
     * message or a request dialog.
     */
    private static void preview(Activity activity, AccountSession session,
                                MembershipTransfers transfers, Purchase purchase) {
        transfers.preview(purchase.getPurchaseToken(), preview -> {
            switch (preview.optString("status")) {
                // Both statuses mean the purchase can be claimed directly, so the user is pointed
                // to Restore purchases instead of a transfer.
                case "first_claim_available":
                case "restore_available":
                    transfers.message = "Use Restore purchases to restore this membership to the current account.";
                    break;
                case "owner_conflict":
                    // With a transfer available, the request dialog names the current account as
                    // the target and creates the request with the same purchase token.
                    if (preview.optBoolean("transfer_available"))
                        new AlertDialog.Builder(activity)
                                .setTitle("Request membership transfer")
                                .setMessage("Target account: " + session.email
                                        + "\n\nThe original LorleNo account must approve this request. "
                                        + "Then return to the target account to review and complete it.")
                                .setNegativeButton("Back", null)
                                .setPositiveButton("Send request", (confirmed, index) ->
                                        transfers.create(purchase.getPurchaseToken()))
                                .show();
                    else {
                        // A positive cooldown_until is a time in seconds shown as a date; a
                        // missing value reads as 0 and gives the generic message.
                        long until = preview.optLong("cooldown_until");
                        transfers.message = until > 0
                                ? "Transfer is unavailable until " + date(until)
                                + ", or while either account has unresolved purchases."
                                : "Resolve pending purchases on both accounts, refresh membership and try again.";
                    }
                    break;
                // Any other status, including an empty one when the key is missing, gets the
                // support message.
                default:
                    transfers.message = "This purchase needs support. Contact support@lorleno.example.";
            }
        });
    }

    private static void review(Activity activity, MembershipTransfers transfers,
                               JSONObject view) {
        JSONObject summary = view.optJSONObject("summary");
        // A source of "apple" shows App Store and any other value Google Play; the plan-change
        // line appears only when pending_plan is non-null, for example "Changes to yearly on"
        // followed by the pending_change_at date.
        String message = "Target account: " + summary.optString("target_email")
                + "\n" + (summary.optString("source").equals("apple") ? "App Store" : "Google Play")
                + " \u00b7 " + summary.optString("plan")
                + "\nValid until " + date(summary.optLong("valid_until"))
                + "\nRenewal: " + summary.optString("renewal_status")
                + (summary.isNull("pending_plan") ? "" : "\nChanges to "
                + summary.optString("pending_plan") + " on "
                + date(summary.optLong("pending_change_at")))
                + "\n\nThe original account loses this membership and its remaining free "
                + "time for this UTC month. Its free hour resets next UTC month.\n\n"
                + "The store billing account and billing dates remain unchanged. Devices and files "
                + "stay with their original accounts. This subscription cannot be "
                + "transferred again for 30 days.";
        // The positive label follows the role, and confirming passes the whole transfer object,
        // not only its summary.
        new AlertDialog.Builder(activity)
                .setTitle("Confirm membership transfer")
                .setMessage(message)
                .setNegativeButton("Back", null)
                .setPositiveButton(view.optString("role").equals("source")
                        ? "Approve transfer" : "Complete transfer", (confirmed, index) ->
                        transfers.confirm(view))
                .show();
    }

    /**
     * Seconds since the epoch are scaled to milliseconds, e.g. 1,700,000,000 becomes
     * 1,700,000,000,000, and formatted in the default locale's medium date style; 0 shows the
     * epoch date.
     */
    private static String date(long seconds) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(seconds * 1000));
    }

    /**
     * Text size is in sp, while the 8 and 12 padding values are raw pixels.
     */
    private static void text(Activity activity, LinearLayout parent, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(14);
        view.setPadding(0, 8, 0, 12);
        parent.addView(view);
    }

    /**
     * A disabled button ignores clicks, so the enabled flag is what blocks actions while a request
     * runs.
     */
    private static void button(Activity activity, LinearLayout parent, String label,
                               boolean enabled, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setEnabled(enabled);
        button.setOnClickListener(ignored -> action.run());
        parent.addView(button);
    }
}
