package com.lorleno.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lorleno.android.account.AccountDeletion;
import com.lorleno.android.account.AccountSession;
import com.lorleno.android.account.GooglePlayBilling;
import com.lorleno.android.net.ConnectionMemory;
import com.lorleno.android.net.MacDiscovery;
import com.lorleno.android.ui.AccountHomeView;
import com.lorleno.android.ui.AccountLoginView;
import com.lorleno.android.ui.DeskUi;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one screen. It binds RemoteControlService, which owns the connection, and shows by
 * state: sign-in, home with nearby and saved computers, the account page, or the session.
 * Rotation is handled in place (configChanges), so the binding and connection survive it.
 */
public final class MainActivity extends Activity implements RemoteControlService.UI {
    private static final int MICROPHONE_PERMISSION = 732;
    private AccountSession account;
    private GooglePlayBilling billing;
    private AppUpdates updates;
    private MacDiscovery discovery;
    private List<MacDiscovery.Mac> nearby = new ArrayList<>();
    private RemoteControlService service;
    private FrameLayout root;
    private AccountLoginView login;
    private AccountHomeView home;
    private View homeScreen, accountScreen, sessionScreen;
    private Runnable microphoneGranted;
    private boolean started;
    private final Runnable accountChanged = this::show;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((RemoteControlService.LocalBinder) binder).service();
            if (started) service.attach(MainActivity.this);
            show();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        setContentView(root);
        account = AccountSession.get(this);
        billing = new GooglePlayBilling(this, account);
        updates = new AppUpdates(this);
        discovery = new MacDiscovery(this, found -> { nearby = found; show(); });
        account.observe(accountChanged);
        bindService(new Intent(this, RemoteControlService.class), connection, BIND_AUTO_CREATE);
    }

    @Override protected void onStart() {
        super.onStart();
        started = true;
        if (service != null) service.attach(this);
        updates.foreground(true);
        discovery.start();
    }

    @Override protected void onStop() {
        started = false;
        if (service != null) service.detach(this);
        updates.foreground(false);
        discovery.stop();
        super.onStop();
    }

    @Override protected void onDestroy() {
        account.removeObserver(accountChanged);
        if (home != null) home.close();
        billing.close();
        updates.close();
        unbindService(connection);
        super.onDestroy();
    }

    /** Puts the screen for the current state in place; the views keep themselves current. */
    private void show() {
        if (service == null) return;
        RemoteClient client = service.client;
        if (!account.signedIn) {
            closeHome();
            if (login == null) screen(login = new AccountLoginView(this, account));
            else login.update();
            return;
        }
        login = null;
        if (home == null) {
            home = new AccountHomeView(this, account, billing, client, new ConnectionMemory(this), discovery::start);
            FrameLayout frame = new FrameLayout(this);
            frame.addView(home);
            View accountButton = DeskUi.iconButton(this, R.drawable.ic_account, "Account", this::openAccountPage);
            frame.addView(accountButton, new FrameLayout.LayoutParams(DeskUi.dp(this, 48), DeskUi.dp(this, 48), Gravity.TOP | Gravity.END));
            homeScreen = frame;
        }
        if (client.connected) {
            if (sessionScreen == null) sessionScreen = session(client);
            screen(sessionScreen);
            return;
        }
        sessionScreen = null;
        if (accountScreen != null) return;
        screen(homeScreen);
        home.render(nearby);
    }

    private void screen(View next) {
        if (root.getChildCount() == 1 && root.getChildAt(0) == next) return;
        root.removeAllViews();
        root.addView(next);
    }

    private void closeHome() {
        if (home != null) home.close();
        home = null;
        homeScreen = accountScreen = sessionScreen = null;
    }

    private void openAccountPage() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(home.accountPage(), new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(DeskUi.button(this, "Delete account", this::deleteAccount), new LinearLayout.LayoutParams(-1, -2));
        screen(accountScreen = page);
    }

    private void deleteAccount() {
        account.previewDeletion(preview -> {
            StringBuilder summary = new StringBuilder();
            var subscriptions = preview.optJSONArray("subscriptions");
            for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
                var item = subscriptions.optJSONObject(i);
                summary.append("Subscription: ").append(item.optString("plan")).append(" (").append(item.optString("source"))
                        .append(", ").append(item.optString("status")).append(")\n");
            }
            var stores = preview.optJSONArray("store_cancellation_required");
            for (int i = 0; stores != null && i < stores.length(); i++)
                summary.append("Cancel your subscription in the ").append(stores.optString(i).equals("apple") ? "App Store" : "Google Play").append(" first.\n");
            new AlertDialog.Builder(this).setTitle("Delete account?")
                    .setMessage(summary.append('\n').append(AccountDeletion.RETENTION))
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete", (dialog, which) -> account.confirmDeletion(
                            result -> new AlertDialog.Builder(this).setTitle("Account deleted")
                                    .setMessage(AccountDeletion.resultText(result)).setPositiveButton("OK", null).show(),
                            failure -> error(failure.getMessage())))
                    .show();
        }, failure -> error(failure.getMessage()));
    }

    /** A plain session screen: where the session stands, and a way out. */
    private View session(RemoteClient client) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.addView(DeskUi.text(this, client.status, 18, 0xFFF5F6F8, true));
        column.addView(DeskUi.text(this, client.connectionRoute, 14, 0xFF9CA3AF, false));
        column.addView(DeskUi.button(this, "Disconnect", client::disconnect));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        return scroll;
    }

    @Override public void onBackPressed() {
        if (accountScreen != null) {
            if (home.navigateAccountBack()) return;
            home.close();
            accountScreen = null;
            show();
            return;
        }
        super.onBackPressed();
    }

    @Override public void state() { show(); }
    @Override public void catalog() {}
    @Override public void configureVideo(String codec, int width, int height) {}
    @Override public void video(byte[] bytes) {}
    @Override public void resetVideo() {}
    @Override public void appIcon(String bundleIdentifier) {}
    @Override public void stats(double bytesPerMillisecond, Double rttMilliseconds) {}

    @Override public void error(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override public void connectionBusy(Runnable retry) {
        new AlertDialog.Builder(this).setTitle("This computer is in use")
                .setMessage("Another phone is controlling this computer. Take over the connection?")
                .setPositiveButton("Take over", (dialog, which) -> retry.run())
                .setNegativeButton("Cancel", (dialog, which) -> { if (service != null) service.client.cancelConnectionTakeover(); })
                .setCancelable(false)
                .show();
    }

    @Override public void requestMicrophonePermission(Runnable granted) {
        microphoneGranted = granted;
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_PERMISSION);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The microphone checks the permission itself, so the answer is handed on either way.
        if (requestCode == MICROPHONE_PERMISSION && microphoneGranted != null) {
            Runnable granted = microphoneGranted;
            microphoneGranted = null;
            granted.run();
        }
    }
}
