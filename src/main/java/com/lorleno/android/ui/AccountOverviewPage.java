/*
 * Builds a scrolling account screen with three pages: 0 is the overview, 1 hands the body to the
 * supplied membership-details filler, and 2 lists signed-in devices. Each call to render clears
 * the single vertical body and rebuilds the chosen page from the current AccountSession and
 * GooglePlayBilling fields, so the caller must call render again after those change. Navigation
 * goes through open, which sets the page, resets the scroll and rebuilds; navigateBack returns to
 * page 0. Rename, sign-out and membership content go to callbacks given at construction, and
 * rendering stops once the session is signed out or belongs to another user.
 */
package com.lorleno.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorleno.android.R;
import com.lorleno.android.account.AccountSession;
import com.lorleno.android.account.GooglePlayBilling;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountOverviewPage extends ScrollView {
    /**
     * Colours are opaque ARGB ints shared by every view this page builds.
     */
    private static final int BLUE = 0xff0099ff;
    private static final int TEXT = 0xffeff4f8;
    private static final int MUTED = 0xffa5b8c9;
    private static final int BG = 0xff090a0c;
    private static final int SURFACE = 0xff151e23;
    private final Activity activity;
    private final AccountSession account;
    private final GooglePlayBilling billing;
    private final Consumer<LinearLayout> membershipDetails;
    private final BiConsumer<String, String> rename;
    private final Runnable signOut;
    private final LinearLayout body;
    /**
     * User id captured at construction; render compares it with the live session so a page built
     * for one user never draws another user's data.
     */
    private final String owner;
    /**
     * Selected page: 1 is membership, 2 is devices, and any other value renders the overview, with
     * a back button whenever it is not 0.
     */
    private int page;

    AccountOverviewPage(Activity activity, AccountSession account,
                        GooglePlayBilling billing, Consumer<LinearLayout> membershipDetails,
                        BiConsumer<String, String> rename, Runnable signOut) {
        super(activity);
        this.activity = activity; this.account = account; this.billing = billing;
        this.membershipDetails = membershipDetails; this.rename = rename;
        this.signOut = signOut; this.owner = account.userId;
        setBackgroundColor(BG); setFillViewport(true);
        body = column(); body.setPadding(dp(20), dp(24), dp(20), dp(24));
        addView(body);
    }

    void render() {
        // Returns before clearing, so a signed-out or switched session leaves the previously drawn
        // views in place rather than an empty page.
        if (!account.signedIn || !owner.equals(account.userId)) return;
        // The scroll offset is read before the children are removed so a refresh of the same page
        // keeps the user's position; open resets it to 0 first, so page changes start at the top.
        int scrollY = getScrollY(); body.removeAllViews();
        if (page != 0) {
            Button back = button("‹  Account", () -> open(0), false);
            back.setContentDescription("Back to Account"); add(back, 0);
        }
        String title = page == 1 ? "Membership" : page == 2 ? "Signed-in devices" : "Account";
        add(text(title, 30, TEXT, true), page == 0 ? 0 : 12);
        if (page == 1) membershipDetails.accept(body);
        else if (page == 2) devices(); else overview();
        // The restore is posted to the message queue instead of applied while the body has just
        // been rebuilt and not yet laid out.
        post(() -> scrollTo(0, scrollY));
    }

    /**
     * Sets the page before render so the title, the back button and the branch in render all
     * follow the new value.
     */
    private void open(int value) { page = value; scrollTo(0, 0); render(); }

    /**
     * Returns true when it consumed the back action by leaving a subpage, and false on the
     * overview so the caller can handle back itself.
     */
    boolean navigateBack() {
        if (page == 0) return false;
        open(0);
        return true;
    }

    private void overview() {
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        // The avatar shows the upper-cased first character of the email, using Locale.ROOT so the
        // result does not change with the device language; an email starting with 'm' shows 'M',
        // and an empty email shows 'A'.
        TextView avatar = text(account.email.isEmpty() ? "A" : account.email.substring(0, 1).toUpperCase(Locale.ROOT), 28, 0xffb5d7f1, false);
        avatar.setGravity(Gravity.CENTER); avatar.setBackground(surface(0xff0d3046, 32));
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(avatar, new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout labels = column(); labels.setPadding(dp(16), 0, 0, 0);
        labels.addView(text(account.email, 16, TEXT, true));
        TextView signed = text("Signed in", 14, MUTED, false); signed.setPadding(0, dp(7), 0, 0);
        labels.addView(signed);
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        add(header, 24);
        // Shown only when the account service reports itself unavailable; the rest of the overview
        // still renders from cached fields.
        if (!account.available) add(text("Account service is unavailable. Existing connections can continue.", 13, MUTED, false), 16);

        JSONObject membership = billing.membership;
        // A billing membership object wins even when it reports false; the usage flag is read only
        // when billing has no membership object at all.
        boolean pro = membership != null ? membership.optBoolean("mobile_pro")
                : account.usage != null && account.usage.optBoolean("mobile_pro");
        LinearLayout summary = column(); summary.setPadding(dp(18), dp(18), dp(18), dp(18));
        summary.setBackground(surface(SURFACE, 10));
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.TOP);
        ImageView badge = DeskUi.icon(activity, R.drawable.ic_shield, -1, 24);
        badge.setPadding(dp(10), dp(10), dp(10), dp(10));
        badge.setBackground(surface(BLUE, 9));
        top.addView(badge, new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout state = column(); state.setPadding(dp(14), 0, 0, 0);
        state.addView(text(pro ? "Mobile Pro" : "Mobile membership", 19, TEXT, true));
        // Minutes use integer division of available_seconds, so 179 seconds shows 2 min, and
        // Math.max turns negative results to 0, e.g. -90 seconds gives -1 and then 0; with no
        // usage data the text asks for a refresh instead.
        String detail = pro ? "Unlimited mobile remote time"
                : account.usage == null ? "Refresh to view your membership."
                : Math.max(0, account.usage.optInt("available_seconds") / 60)
                    + " min of free mobile time remaining";
        TextView allowance = text(detail, 14, TEXT, false); allowance.setPadding(0, dp(7), 0, 0);
        state.addView(allowance);
        TextView shared = text("Shared across iOS and Android devices.", 12, MUTED, false);
        shared.setPadding(0, dp(7), 0, 0); state.addView(shared);
        top.addView(state, new LinearLayout.LayoutParams(0, -2, 1));
        summary.addView(top);
        Button manage = button(pro ? "Manage membership" : "View membership", () -> open(1), true);
        manage.setContentDescription("Manage membership");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(46));
        lp.topMargin = dp(18); summary.addView(manage, lp);
        // Looked up once and reused below for both the summary card and the detail line of the
        // subscription navigation row.
        JSONObject subscription = currentSubscription();
        if (subscription != null) {
            line(summary, 18);
            TextView planLabel = text(subscriptionSummary(subscription), 12, MUTED, false);
            planLabel.setPadding(0, dp(13), 0, 0); summary.addView(planLabel);
            String validity = validity(subscription);
            // The validity line is skipped when valid_until is missing or not positive.
            if (!validity.isEmpty()) {
                TextView validityLabel = text(validity, 12, MUTED, false);
                validityLabel.setPadding(0, dp(5), 0, 0); summary.addView(validityLabel);
            }
        }
        add(summary, 24);

        LinearLayout list = column(); list.setPadding(dp(16), 0, dp(16), 0); list.setBackground(surface(SURFACE, 10));
        // The device count is the raw length of the devices array.
        navigation(list, "Signed-in devices", account.devices.length() + " devices", R.drawable.ic_desktop, () -> open(2));
        line(list, 0);
        // A null detail tells navigation to draw the row without a second line.
        navigation(list, "Subscription details", subscription == null ? null
                        : subscriptionSummary(subscription), R.drawable.ic_clock, () -> open(1));
        add(list, 22);

        // Sign-out runs only from the dialog's positive button; Cancel has a null listener, so it
        // just dismisses the dialog.
        Button out = button("Sign out", () -> new AlertDialog.Builder(activity)
                .setTitle("Sign out of this device?").setMessage("Remote connections on this device will end.")
                .setNegativeButton("Cancel", null).setPositiveButton("Sign out", (d, w) -> signOut.run()).show(), false);
        out.setBackgroundColor(BG); add(out, 18);
        LinearLayout links = new LinearLayout(activity); links.setGravity(Gravity.CENTER);
        links.addView(button("Privacy", () -> link("https://remote-app.example/privacy"), false));
        links.addView(button("Terms", () -> link("https://remote-app.example/terms"), false));
        add(links, 4);
        TextView appVersion = text("App version 1.0.2 · Build 5", 12, MUTED, false);
        appVersion.setGravity(Gravity.CENTER); appVersion.setTextIsSelectable(true);
        // The string tag lets other code find this view with findViewWithTag.
        appVersion.setTag("account-app-version"); add(appVersion, 12);
    }

    /**
     * Returns the first subscription, in array order, whose status is one of the four listed
     * values; a missing membership, a missing array or no match gives null.
     */
    private JSONObject currentSubscription() {
        if (billing.membership == null) return null;
        JSONArray items = billing.membership.optJSONArray("subscriptions");
        if (items == null) return null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && Arrays.asList("active", "canceled_but_valid", "grace",
                    "payment_required").contains(item.optString("status"))) return item;
        }
        return null;
    }

    private String subscriptionSummary(JSONObject subscription) {
        String plan = subscription.optString("plan");
        // Unknown plans read 'Membership' and any source other than the two store values reads
        // 'Website', e.g. plan yearly with source google gives 'Yearly · Google Play'.
        String name = plan.equals("monthly") ? "Monthly" : plan.equals("yearly") ? "Yearly" : "Membership";
        String source = subscription.optString("source").equals("apple") ? "App Store"
                : subscription.optString("source").equals("google") ? "Google Play" : "Website";
        return name + " · " + source;
    }

    private String validity(JSONObject subscription) {
        // valid_until is read as epoch seconds and multiplied by 1000 for Date; an absent value
        // reads as 0 and hides the line.
        long until = subscription.optLong("valid_until");
        if (until <= 0) return "";
        boolean renewing = subscription.optString("renewal_status").equals("renewing");
        // The date uses the device's default locale in medium style, and the prefix depends only
        // on whether renewal_status is exactly 'renewing'.
        return (renewing ? "Renews " : "Valid until ")
                + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(until * 1000L));
    }

    private void devices() {
        // The button only calls account.reload; this method reads account.devices as it is when
        // render runs.
        add(button("Refresh devices", account::reload, false), 16);
        if (account.devices.length() == 0) add(text("No signed-in devices to display.", 14, MUTED, false), 24);
        for (int i = 0; i < account.devices.length(); i++) {
            JSONObject device = account.devices.optJSONObject(i);
            // Null entries are skipped along with their separator, so they leave no gap in the
            // list.
            if (device == null) continue;
            // A separator goes above each row, drawn straight into the body rather than into a
            // surface card like the overview list.
            line(body, 0);
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(14), 0, dp(14));
            // Only the platforms ios and android get the phone icon; any other or missing platform
            // shows the desktop icon.
            boolean mobile = device.optString("platform").equals("ios") || device.optString("platform").equals("android");
            row.addView(DeskUi.icon(activity, mobile ? R.drawable.ic_phone : R.drawable.ic_desktop, MUTED, 26),
                    new LinearLayout.LayoutParams(dp(32), dp(32)));
            LinearLayout labels = column(); labels.setPadding(dp(14), 0, dp(4), 0);
            labels.addView(text(device.optString("name"), 15, TEXT, true));
            // is_current takes precedence over online, so the current device always reads 'This
            // device'.
            String status = device.optBoolean("is_current") ? "This device" : device.optBoolean("online") ? "Online" : "Offline";
            TextView statusView = text(status, 12, MUTED, false); statusView.setPadding(0, dp(6), 0, 0);
            labels.addView(statusView);
            row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            Button options = DeskUi.iconButton(activity, R.drawable.ic_more,
                    "Options for " + device.optString("name"), () -> {});
            // The menu is built on each tap from the device object captured for this row when
            // render ran.
            options.setOnClickListener(v -> {
                PopupMenu menu = new PopupMenu(activity, options);
                menu.getMenu().add("Rename").setOnMenuItemClickListener(item -> {
                    rename.accept(device.optString("id"), device.optString("name")); return true;
                });
                // The current device gets no per-device sign-out; the overview's Sign out button
                // handles this device through the signOut callback.
                if (!device.optBoolean("is_current")) menu.getMenu().add("Sign out").setOnMenuItemClickListener(item -> {
                    new AlertDialog.Builder(activity).setTitle("Sign out " + device.optString("name") + "?")
                            .setMessage("Remote access on this device will end.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Sign out", (d, w) -> account.signOutDevice(device.optString("id")))
                            .show(); return true;
                });
                menu.show();
            });
            row.addView(options, new LinearLayout.LayoutParams(dp(44), dp(44)));
            body.addView(row);
        }
    }

    /**
     * Builds one tappable list row; the whole row is focusable and uses the title as its
     * accessibility description, so the icons need no labels of their own.
     */
    private void navigation(LinearLayout parent, String title, String detail, int icon, Runnable action) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(14), 0, dp(14)); row.setMinimumHeight(dp(70));
        row.setBackground(DeskUi.ripple(activity, SURFACE, 0));
        row.addView(DeskUi.icon(activity, icon, MUTED, 22), new LinearLayout.LayoutParams(dp(28), dp(28)));
        LinearLayout labels = column(); labels.setPadding(dp(14), 0, dp(8), 0);
        labels.addView(text(title, 15, TEXT, false));
        if (detail != null && !detail.isEmpty()) {
            TextView value = text(detail, 12, MUTED, false); value.setPadding(0, dp(6), 0, 0); labels.addView(value);
        }
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(DeskUi.icon(activity, R.drawable.ic_chevron_right, MUTED, 14),
                new LinearLayout.LayoutParams(dp(14), dp(14)));
        row.setFocusable(true); row.setContentDescription(title); row.setOnClickListener(v -> action.run());
        parent.addView(row);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(activity); value.setOrientation(LinearLayout.VERTICAL); return value;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView result = new TextView(activity); result.setText(value); result.setTextSize(size);
        result.setTextColor(color); result.setIncludeFontPadding(false);
        if (bold) result.setTypeface(null, Typeface.BOLD);
        return result;
    }

    private Button button(String value, Runnable action, boolean filled) {
        Button result = DeskUi.button(activity, value, action);
        // -1 is opaque white, used for text on the filled blue background; unfilled buttons use
        // blue text on the page background.
        result.setTextColor(filled ? -1 : BLUE);
        result.setBackground(DeskUi.ripple(activity, filled ? BLUE : BG, 7));
        return result;
    }

    /**
     * Every direct child of the body fills the width, wraps its height and gets its top gap
     * converted from dp.
     */
    private void add(View view, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(top); body.addView(view, lp);
    }

    private void line(LinearLayout parent, int top) {
        View separator = new View(activity); separator.setBackgroundColor(0xff303e47);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1));
        lp.topMargin = dp(top); parent.addView(separator, lp);
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable value = new GradientDrawable(); value.setColor(color);
        value.setCornerRadius(dp(radius)); return value;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(46) is 126.5 + 0.5, which truncates to 127.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Opens the URL with an ACTION_VIEW intent started from the host activity.
     */
    private void link(String url) { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
}
