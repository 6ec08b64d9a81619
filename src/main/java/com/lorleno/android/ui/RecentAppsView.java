/*
 * Shows the connected-host landing page: a scrolling body with the host name, a prompt and a list
 * of recent apps, and a fixed footer with Choose content and Disconnect. render() rebuilds the
 * body from the RemoteClient state; the constructor calls it once and it must be called again
 * whenever that state changes. While the client is starting or opening a recent app, the choose
 * button and every row are disabled and dimmed, and the row being opened shows a spinner. Tapping
 * a row asks the client to open that app.
 */
package com.lorleno.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorleno.android.R;
import com.lorleno.android.RemoteClient;
import com.lorleno.android.protocol.RecentApp;

public final class RecentAppsView extends LinearLayout {
    private final RemoteClient client;
    private final LinearLayout body;
    /**
     * Kept as a field because render changes its enabled state and alpha, while the footer itself
     * is never rebuilt.
     */
    private final Button choose;

    public RecentAppsView(Context context, RemoteClient client, Runnable chooseContent) {
        super(context);
        this.client = client;
        setOrientation(VERTICAL);
        setBackgroundColor(DeskUi.BACKGROUND);
        setTag("recent-apps-page");
        ScrollView scroll = new ScrollView(context);
        // Lets a short body stretch to the full viewport height.
        scroll.setFillViewport(true);
        body = column();
        body.setPadding(dp(24), dp(16), dp(24), dp(24));
        scroll.addView(body);
        // Full width, zero height and weight 1, so the scroll area takes all height left after the
        // footer and the footer stays at the bottom.
        addView(scroll, new LayoutParams(-1, 0, 1));
        LinearLayout footer = column();
        footer.setPadding(dp(24), dp(12), dp(24), dp(12));
        choose = DeskUi.button(context, "Choose content", chooseContent);
        choose.setTag("choose-content");
        choose.setBackground(DeskUi.ripple(context, DeskUi.BLUE, 10));
        footer.addView(choose, new LayoutParams(-1, -2));
        Button disconnect = DeskUi.button(context, "Disconnect", client::disconnect);
        disconnect.setTag("landing-disconnect");
        disconnect.setContentDescription("Disconnect");
        disconnect.setTextColor(0xFFFFFFFF);
        disconnect.setBackground(DeskUi.ripple(context, DeskUi.DISCONNECT_RED, 10));
        LayoutParams disconnectLp = new LayoutParams(-1, -2);
        disconnectLp.topMargin = dp(10);
        footer.addView(disconnect, disconnectLp);
        addView(footer);
        render();
    }

    /**
     * Converts dp to pixels for this view's context.
     */
    private int dp(int value) { return DeskUi.dp(getContext(), value); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        return DeskUi.text(getContext(), value, size, color, bold);
    }

    public void render() {
        body.removeAllViews();
        // Opening is true while the client is starting or any recent app ID is set as being
        // opened.
        boolean opening = client.starting || client.openingRecentAppID() != null;
        choose.setEnabled(!opening);
        choose.setAlpha(opening ? 0.4f : 1f);
        LinearLayout host = new LinearLayout(getContext());
        host.setGravity(Gravity.CENTER_VERTICAL);
        host.addView(DeskUi.icon(getContext(), R.drawable.ic_desktop, DeskUi.MUTED, 32), new LayoutParams(dp(36), dp(36)));
        LinearLayout hostText = column();
        hostText.setPadding(dp(16), 0, 0, 0);
        hostText.addView(text(client.name, 17, DeskUi.INK, true));
        TextView connected = text("Connected", 14, DeskUi.MUTED, false);
        connected.setPadding(0, dp(5), 0, 0);
        hostText.addView(connected);
        host.addView(hostText, new LayoutParams(0, -2, 1));
        body.addView(host);
        TextView question = text("What would you like to view?", 28, DeskUi.INK, true);
        question.setPadding(0, dp(28), 0, dp(10));
        body.addView(question);
        // The hint changes with whether there are any recent apps.
        body.addView(text(client.recentApps().isEmpty() ? "Choose content to start remote control."
                : "Open a recent app to continue.", 16, DeskUi.MUTED, false));
        TextView recentTitle = text("Recent apps", 18, DeskUi.INK, true);
        recentTitle.setPadding(0, dp(24), 0, dp(14));
        body.addView(recentTitle);
        LinearLayout list = column();
        list.setBackground(DeskUi.shape(getContext(), DeskUi.SURFACE, 16, 0));
        // Clips the rows' ripples to the list's rounded surface outline.
        list.setClipToOutline(true);
        body.addView(list);
        if (client.recentApps().isEmpty()) {
            LinearLayout empty = column();
            empty.setPadding(dp(20), dp(20), dp(20), dp(20));
            empty.addView(text("No recent apps yet", 17, DeskUi.INK, true));
            TextView hint = text("Apps you open appear here with their saved display and quality settings.", 15, DeskUi.MUTED, false);
            hint.setPadding(0, dp(8), 0, 0);
            empty.addView(hint);
            list.addView(empty);
        } else {
            for (RecentApp app : client.recentApps()) {
                // A divider goes before every row except the first; the 68dp left margin equals
                // the 16dp row padding plus the 36dp icon plus the 16dp label padding, so it
                // starts under the app name.
                if (list.getChildCount() > 0) {
                    View divider = new View(getContext());
                    divider.setBackgroundColor(DeskUi.BORDER);
                    LayoutParams lp = new LayoutParams(-1, dp(1));
                    lp.leftMargin = dp(68);
                    list.addView(divider, lp);
                }
                list.addView(appRow(app, opening));
            }
        }
        if (opening) {
            TextView progress = text("Opening app\u2026", 15, DeskUi.MUTED, false);
            progress.setPadding(0, dp(20), 0, 0);
            body.addView(progress);
        }
    }

    private View appRow(RecentApp app, boolean opening) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(16), dp(16), dp(16));
        row.setMinimumHeight(dp(80));
        row.setBackground(DeskUi.ripple(getContext(), Color.TRANSPARENT, 0));
        // Per-app tag built from the app ID.
        row.setTag("recent-app-" + app.id());
        ImageView icon = new ImageView(getContext());
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Icons come from the client's cache keyed by bundleID, with a generic window drawable
        // until one is present.
        Bitmap bitmap = client.appIcons.get(app.bundleID);
        if (bitmap != null) icon.setImageBitmap(bitmap);
        else icon.setImageDrawable(DeskUi.drawable(getContext(), R.drawable.ic_window, DeskUi.MUTED, 32));
        row.addView(icon, new LayoutParams(dp(36), dp(36)));
        LinearLayout labels = column();
        labels.setPadding(dp(16), 0, dp(8), 0);
        labels.addView(text(app.name, 17, DeskUi.INK, true));
        // A selection of "appPanels" shows App Split; any other value shows App Windows.
        String mode = app.configuration.selection.equals("appPanels") ? "App Split" : "App Windows";
        TextView detail = text(mode + " \u00b7 Last used settings", 14, DeskUi.MUTED, false);
        detail.setPadding(0, dp(5), 0, 0);
        labels.addView(detail);
        row.addView(labels, new LayoutParams(0, -2, 1));
        // Only the row whose ID matches the one being opened shows a spinner; all others show a
        // chevron.
        if (app.id().equals(client.openingRecentAppID())) {
            row.addView(new ProgressBar(getContext()), new LayoutParams(dp(24), dp(24)));
        } else {
            row.addView(DeskUi.icon(getContext(), R.drawable.ic_chevron_right, DeskUi.MUTED, 16), new LayoutParams(dp(16), dp(16)));
        }
        row.setFocusable(true);
        row.setContentDescription("Open " + app.name + ". " + mode + ". Last used settings.");
        row.setOnClickListener(ignored -> client.openRecentApp(app));
        // Every row, including the one being opened, is disabled while opening so repeat taps
        // cannot start another open; rows dim to 0.5 while the choose button dims to 0.4.
        row.setEnabled(!opening);
        row.setAlpha(opening ? 0.5f : 1f);
        return row;
    }
}
