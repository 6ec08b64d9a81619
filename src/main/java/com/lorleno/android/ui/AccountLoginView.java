/*
 * Builds the sign-in screen in code and keeps every visibility and enabled state in step with the
 * AccountSession through update(), which the constructor, text and focus listeners, click handlers
 * and a one-second tick all call. Email sign-in runs through an embedded WebView verification page
 * that reports a token by redirecting to a custom scheme; sendCode spends that token once on
 * requestCode, and the code form then calls verify. Google sign-in hands a URL to an external
 * browser. Recovery and pending-deletion states hide the sign-in controls and show retry, sign-out
 * and deletion-status actions instead.
 */
package com.lorleno.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.lorleno.android.R;
import com.lorleno.android.account.AccountDeletion;
import com.lorleno.android.account.AccountSession;
import com.lorleno.android.tasks.Tasks;

import java.util.Set;

import org.json.JSONObject;

public final class AccountLoginView extends ScrollView {
    private final Activity activity;
    private final AccountSession account;
    private final LinearLayout body;
    private final LinearLayout oauth;
    private final LinearLayout google;
    private final Button toggle;
    private final LinearLayout emailForm;
    private final EditText email;
    private final TextView invalid;
    private final LinearLayout codeForm;
    private final TextView codeHint;
    private final EditText code;
    private final Button verify;
    private final LinearLayout verification;
    private final Button send;
    private final Button resend;
    private final Button change;
    private final Button retry;
    private final Button signOut;
    private final TextView message;
    private final Button cancel;
    private final Button deletionStatus;
    private final Button previousDeletion;
    private WebView web;
    /**
     * Verification token from the embedded page; while it is empty, no code can be sent. It is
     * spent at most once by sendCode and is cleared on expiry, reload, failure or detach.
     */
    private String token = "";
    /**
     * Wall-clock time in milliseconds after which update() drops the token and reloads the page;
     * it is set 280,000 ms (280 s) after each token report.
     */
    private long tokenDeadline;
    /**
     * True while the email form is open; the toggle link flips it and the change-email link forces
     * it on.
     */
    private boolean expanded;
    /**
     * Set by the first Resend tap to load a fresh verification page, so the second tap can send;
     * the requestCode callback and the change-email link reset it.
     */
    private boolean resending;
    private final int ink = 0xfff5f5f5;
    private final int secondary = 0xffa6a6ad;
    private final int blue = 0xff0099ff;

    public AccountLoginView(Activity activity, AccountSession account) {
        super(activity);
        this.activity = activity;
        this.account = account;
        setFillViewport(true);
        setBackgroundColor(0xff202020);
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(28), dp(36), dp(28), dp(24));
        addView(column);
        // This weighted zero-height space and the weighted space before the legal row split any
        // leftover height, which centers the body vertically when the screen is taller than the
        // content.
        column.addView(new Space(activity), new LinearLayout.LayoutParams(1, 0, 1));
        body = column();
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(body, new LinearLayout.LayoutParams(-1, -2));

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.lorleno_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackground(shape(0xff0059da, 0xff0059da));
        logo.setClipToOutline(true);
        LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(dp(68), dp(68));
        logoLayout.bottomMargin = dp(24);
        body.addView(logo, logoLayout);
        TextView title = label("Sign in to LorleNo", 28, ink);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        add(body, title, 16);
        TextView subtitle = label("Use the same email on every device.", 15, secondary);
        subtitle.setGravity(Gravity.CENTER);
        add(body, subtitle, 32);
        if ("staging".equals("production")) {
            TextView environment = label("Test environment", 13, secondary);
            environment.setGravity(Gravity.CENTER);
            add(body, environment, 16);
        }

        oauth = column();
        body.addView(oauth, new LinearLayout.LayoutParams(-1, -2));
        google = new LinearLayout(activity);
        google.setGravity(Gravity.CENTER);
        google.setBackground(shape(Color.WHITE, Color.WHITE));
        google.setMinimumHeight(dp(52));
        google.setFocusable(true); google.setClickable(true);
        google.setContentDescription("Continue with Google");
        // The session passes the sign-in URL to this callback. If no app can open it, the pending
        // Google attempt is cancelled and an error is shown instead.
        google.setOnClickListener(ignored -> account.signInWithGoogle(
            url -> {
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (ActivityNotFoundException error) {
                    account.cancelGoogle();
                    showError("Install a browser to continue with Google.");
                }
            }));
        ImageView googleLogo = new ImageView(activity);
        googleLogo.setImageResource(R.drawable.google_logo);
        LinearLayout.LayoutParams googleLogoLayout = new LinearLayout.LayoutParams(dp(20), dp(20));
        googleLogoLayout.setMarginEnd(dp(12));
        google.addView(googleLogo, googleLogoLayout);
        TextView googleLabel = label("Continue with Google", 17, Color.BLACK);
        googleLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        google.addView(googleLabel);
        add(oauth, google, 22);
        // Clearing the token on every toggle means reopening the form always loads a new
        // verification page before Send can enable.
        toggle = link("Sign in with email", () -> { expanded = !expanded; token = ""; if (expanded) loadVerification(); update(); });
        add(oauth, toggle, 20);

        emailForm = column();
        body.addView(emailForm, new LinearLayout.LayoutParams(-1, -2));
        TextView label = label("Email address", 14, secondary);
        add(emailForm, label, 8);
        email = input("you@example.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(account.email);
        add(emailForm, email, 6);
        invalid = label("Enter a valid email address.", 13, DeskUi.RED);
        add(emailForm, invalid, 12);

        codeForm = column();
        body.addView(codeForm, new LinearLayout.LayoutParams(-1, -2));
        codeHint = label("", 15, secondary);
        codeHint.setGravity(Gravity.CENTER);
        add(codeForm, codeHint, 16);
        code = input("6-digit code", InputType.TYPE_CLASS_NUMBER);
        code.setGravity(Gravity.CENTER);
        // The filter caps input at six characters, but update() still requires exactly six digits
        // before it enables Sign in.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        add(codeForm, code, 16);
        verify = button("Sign in", blue, ink, () -> account.verify(code.getText().toString()));
        add(codeForm, verify, 12);

        verification = column();
        body.addView(verification, new LinearLayout.LayoutParams(-1, -2));
        send = button("Send code", blue, ink, this::sendCode);
        add(body, send, 16);
        resend = link("Resend code", () -> { if (resending) sendCode(); else { resending = true; loadVerification(); update(); } });
        add(body, resend, 12);
        // After changeEmail the form reopens with an empty code field and a fresh verification
        // page, because any earlier token may already be spent.
        change = link("Use another email", () -> { account.changeEmail(); expanded = true; resending = false; code.setText(""); loadVerification(); update(); });
        add(body, change, 12);
        retry = button("Retry", blue, ink, account::restore);
        add(body, retry, 16);
        signOut = link("Sign out and sign in again", this::signOut);
        add(body, signOut, 12);
        message = label("", 14, 0xffff7777);
        message.setGravity(Gravity.CENTER); add(body, message, 12);
        cancel = link("Cancel", account::cancelGoogle); add(body, cancel, 16);
        deletionStatus = link("Check account deletion status", () -> {
            AlertDialog status = new AlertDialog.Builder(activity)
                    .setTitle("Account deletion status").setMessage("Checking the original deletion request…")
                    .setNegativeButton("Close", null).create();
            // The check starts from the show listener, so its result or error only ever replaces
            // the message of a dialog that is already displayed.
            status.setOnShowListener(ignored -> account.checkDeletion(false, result ->
                    status.setMessage(AccountDeletion.resultText(result)), error ->
                    status.setMessage(error.getMessage())));
            status.show();
        }); add(body, deletionStatus, 12);
        previousDeletion = link("Previous deletion status", () ->
                AccountDeletionReceiptDialog.show(activity, account));
        add(body, previousDeletion, 12);
        LinearLayout legalRow = new LinearLayout(activity);
        legalRow.setGravity(Gravity.CENTER);
        Button privacy = link("Privacy Policy", () -> open("https://desk.example/privacy"));
        // Policy links use the muted color and a compact text size.
        privacy.setTextColor(secondary); privacy.setTextSize(12); legalRow.addView(privacy);
        legalRow.addView(label("·", 12, secondary));
        Button terms = link("Terms of Service", () -> open("https://desk.example/terms"));
        terms.setTextColor(secondary); terms.setTextSize(12); legalRow.addView(terms);
        // Flexible space keeps the legal row at the bottom, at least 32dp below the content.
        column.addView(new Space(activity), new LinearLayout.LayoutParams(1, dp(32), 1));
        column.addView(legalRow);

        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { update(); }
            public void afterTextChanged(Editable s) {}
        };
        // One watcher serves both fields because any edit can change email validity, whether Send
        // is enabled and whether Sign in is enabled.
        email.addTextChangedListener(watcher); code.addTextChangedListener(watcher);
        // Focus changes need an update because the invalid-address hint appears only when the
        // email field is not focused.
        email.setOnFocusChangeListener((view, focused) -> update());
        update();
    }

    public void update() {
        // Returns early if the email field or the send button is not yet assigned, which can only
        // happen while the constructor is still running.
        if (email == null || send == null) return;
        boolean challenge = account.hasChallenge();
        boolean deletionPending = account.deletionLocked();
        // Recovery and a pending deletion both count as restoring, which hides the Google button,
        // the email and code forms, the verification page and Send.
        boolean restoring = account.recovery || deletionPending;
        // An expired token is dropped and a new page is loaded; with the one-second tick, expiry
        // is noticed within about a second.
        if (!token.isEmpty() && System.currentTimeMillis() >= tokenDeadline) {
            token = ""; loadVerification();
        }
        oauth.setVisibility(challenge || restoring ? GONE : VISIBLE);
        emailForm.setVisibility(!challenge && expanded && !restoring ? VISIBLE : GONE);
        codeForm.setVisibility(challenge && !restoring ? VISIBLE : GONE);
        // The verification page shows while the user is choosing an email before a challenge
        // exists, or during a resend after one, and never while restoring.
        verification.setVisibility(!restoring && (!challenge && expanded || resending) ? VISIBLE : GONE);
        send.setVisibility(!restoring && expanded && !challenge ? VISIBLE : GONE);
        boolean valid = AccountSession.validEmail(email.getText().toString());
        invalid.setVisibility(!valid && email.length() > 0 && !email.hasFocus() ? VISIBLE : GONE);
        email.setBackground(shape(invalid.getVisibility() == VISIBLE ? DeskUi.RED : 0xff505055,
            0xff252525));
        // Send needs an idle session, a valid address and a token. stylePrimary runs after
        // setEnabled so the colors match the new state.
        send.setEnabled(!account.busy && valid && !token.isEmpty()); stylePrimary(send);
        toggle.setText("Sign in with email");
        toggle.setCompoundDrawables(null, null, DeskUi.drawable(activity, expanded
            ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down, blue, 16), null);
        toggle.setCompoundDrawablePadding(dp(6));
        google.setEnabled(!account.busy); toggle.setEnabled(!account.busy);
        email.setEnabled(!account.busy);
        boolean codeReady = code.getText().toString().matches("[0-9]{6}");
        verify.setEnabled(!account.busy && codeReady); stylePrimary(verify);
        // Rounds the remaining milliseconds up to whole seconds: 1,500 ms left gives (1,500 + 999)
        // / 1,000 = 2, and 1 ms left gives 1. A time already past is clamped to 0.
        long wait = Math.max(0, (account.resendAt - System.currentTimeMillis() + 999) / 1000);
        resend.setText(wait > 0 ? "Resend in " + wait + "s" : "Resend code");
        // During a resend the button stays disabled until the new page returns a token, so the
        // second tap can actually send.
        resend.setEnabled(!account.busy && wait == 0 && (!resending || !token.isEmpty()));
        resend.setVisibility(challenge && !restoring ? VISIBLE : GONE);
        change.setVisibility(challenge && !restoring ? VISIBLE : GONE); change.setEnabled(!account.busy);
        codeHint.setText("Enter the 6-digit code sent to " + account.email + ".");
        // Retry and sign-out apply only to recovery without a pending deletion; a pending deletion
        // shows its own message and status actions instead.
        retry.setVisibility(restoring && !deletionPending ? VISIBLE : GONE); retry.setEnabled(!account.busy);
        signOut.setVisibility(restoring && !deletionPending ? VISIBLE : GONE); signOut.setEnabled(!account.busy);
        cancel.setVisibility(account.googlePending ? VISIBLE : GONE);
        JSONObject pendingDeletion = account.pendingDeletion();
        // The status link appears only for a pending deletion whose state is submitted or
        // accepted.
        deletionStatus.setVisibility(pendingDeletion != null &&
                Set.of("submitted", "accepted").contains(pendingDeletion.optString("state"))
                ? VISIBLE : GONE);
        deletionStatus.setEnabled(!account.busy);
        previousDeletion.setVisibility(account.deletionReceipts().length() > 0 ? VISIBLE : GONE);
        previousDeletion.setEnabled(!account.busy);
        // While busy, a progress text shows in the muted color. Otherwise the deletion-pending
        // error or the session's own message shows in red.
        message.setText(account.busy ? deletionPending ? "Checking account deletion…"
                        : "Signing in…" : deletionPending
                ? AccountDeletion.errorText("deletion_pending") : account.message);
        message.setTextColor(account.busy ? secondary : 0xffff7777);
    }

    /**
     * Local errors go through the session message, so update() displays them by the same rules as
     * session errors.
     */
    private void showError(String text) { account.message = text; update(); }

    private void open(String url) {
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException error) { showError("No browser is available."); }
    }

    private void signOut() {
        // With no pending Tasks uploads, the user is logged out without confirmation. Otherwise a
        // dialog offers cancel, retry sign-in or sign out anyway.
        if (!Tasks.get(activity).pending()) { account.logout(); return; }
        new AlertDialog.Builder(activity)
                .setTitle("Tasks changes have not uploaded")
                .setMessage("Pending Tasks stay on this device for the original account. Sign in to the same account to continue uploading.")
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Retry sign-in", (dialog, ignored) -> {
                    if (!account.busy) account.restore();
                })
                .setPositiveButton("Sign out", (dialog, ignored) -> account.logout())
                .show();
    }

    private void sendCode() {
        // Once a challenge exists, the code is resent to the session's email rather than to
        // whatever is now typed in the field.
        String recipient = account.hasChallenge() ? account.email : this.email.getText().toString();
        if (!AccountSession.validEmail(recipient) || token.isEmpty() || account.busy) return;
        // The token is cleared before the request is made, so a second tap cannot reuse it.
        String consumed = token; token = "";
        account.requestCode(recipient, consumed, () -> { code.setText(""); resending = false; update(); });
        // A new page loads at once so that a later send, such as a resend, has a fresh token.
        loadVerification(); update();
    }

    private void stylePrimary(Button button) {
        int color = button.isEnabled() ? blue : 0xff484848;
        button.setBackground(shape(color, color));
        button.setTextColor(button.isEnabled() ? ink : secondary);
    }

    private void loadVerification() {
        token = "";
        // Removing all children also drops any retry link, and the previous WebView is destroyed
        // before a replacement is created.
        verification.removeAllViews(); if (web != null) web.destroy();
        web = new WebView(activity);
        web.setBackgroundColor(0xff202020);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Custom-scheme navigations are always blocked. A token is read only from a
                // main-frame redirect with host result that was issued while the page shown is the
                // verification URL.
                if ("lorleno-turnstile".equals(uri.getScheme())) {
                    if (request.isForMainFrame() && "result".equals(uri.getHost()) &&
                            "https://api.desk.example/v1/auth/turnstile".equals(view.getUrl())) {
                        String result = uri.getQueryParameter("token");
                        // The token is kept only when status is success and the value is at most
                        // 2,048 characters; anything else stores an empty token and shows the
                        // retry link.
                        token = "success".equals(uri.getQueryParameter("status")) &&
                                result != null && result.length() <= 2_048 ? result : "";
                        tokenDeadline = System.currentTimeMillis() + 280_000;
                        update();
                        if (token.isEmpty()) showVerificationRetry();
                    }
                    return true;
                }
                // Only the API host, the Cloudflare challenge host and blank documents
                // may load inside the view; any other navigation is blocked.
                return !("https".equals(uri.getScheme())
                        && (Uri.parse("https://api.desk.example").getHost().equals(uri.getHost())
                        || "challenges.cloudflare.com".equals(uri.getHost()))
                        || "about:blank".equals(uri.toString()) || "about:srcdoc".equals(uri.toString()));
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Only main-frame load failures show the retry link; failed subresources are
                // ignored.
                if (request.isForMainFrame()) showVerificationRetry();
            }
        });
        verification.addView(web, new LinearLayout.LayoutParams(-1, dp(74)));
        web.loadUrl("https://api.desk.example/v1/auth/turnstile");
    }

    private void showVerificationRetry() {
        token = "";
        // A child count below two means only the WebView is present, so the retry link is added at
        // most once per page load.
        if (verification.getChildCount() < 2) {
            verification.addView(link("Verification unavailable. Retry", () -> {
                loadVerification(); update();
            }));
        }
        update();
    }

    @Override protected void onMeasure(int width, int height) {
        // Subtracts the 28dp side padding on each side, then caps the body at 380dp; on a
        // 360dp-wide screen the available width is 304dp, which the body takes.
        int available = MeasureSpec.getSize(width) - dp(56);
        body.getLayoutParams().width = Math.min(dp(380), available);
        super.onMeasure(width, height);
    }

    private final Runnable tick = new Runnable() {
        // Repeats every second while attached, which refreshes the resend countdown and catches
        // token expiry.
        @Override public void run() { update(); postDelayed(this, 1_000); }
    };
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(tick); }
    @Override protected void onDetachedFromWindow() {
        // On detach the tick stops, the WebView is destroyed and the token is cleared, so a
        // reattached view must load a new page before sending.
        removeCallbacks(tick); if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        token = ""; super.onDetachedFromWindow();
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(28) is 77.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView label(String text, int size, int color) { TextView view = new TextView(activity); view.setText(text); view.setTextSize(size); view.setTextColor(color); return view; }
    private void add(LinearLayout parent, View child, int bottom) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.bottomMargin = dp(bottom); parent.addView(child, layout);
    }
    /**
     * The first argument colors the 1dp border and the second fills a shape with 10dp corners.
     */
    private GradientDrawable shape(int stroke, int fill) { GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(dp(10)); shape.setStroke(dp(1), stroke); return shape; }
    private Button button(String text, int borderColor, int textColor, Runnable action) {
        Button button = new Button(activity); button.setText(text); button.setTextSize(16);
        button.setAllCaps(false); button.setTextColor(textColor); button.setMinHeight(dp(52)); button.setMinimumHeight(dp(52));
        button.setBackground(shape(borderColor, borderColor)); button.setOnClickListener(ignored -> action.run()); return button;
    }
    /**
     * Passing 0 as the border color gives a fully transparent fill and stroke, so links show only
     * their blue text.
     */
    private Button link(String text, Runnable action) { Button button = button(text, 0, blue, action); button.setTextSize(14); button.setMinHeight(dp(36)); button.setMinimumHeight(dp(36)); button.setPadding(dp(8), 0, dp(8), 0); return button; }
    private EditText input(String hint, int type) {
        EditText input = new EditText(activity); input.setSingleLine(); input.setHint(hint); input.setInputType(type);
        input.setTextSize(16); input.setTextColor(ink); input.setHintTextColor(secondary);
        input.setPadding(dp(14), 0, dp(14), 0); input.setMinHeight(dp(48)); input.setBackground(shape(0xff505055, 0xff252525)); return input;
    }
}
