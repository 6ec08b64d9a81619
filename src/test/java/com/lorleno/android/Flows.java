package com.lorleno.android;

import android.widget.EditText;

import com.lorleno.cloud.Cloud;
import com.lorleno.device.Phone;

import java.util.function.BooleanSupplier;

/** What a user does on the way to the jobs under test, through the app's own screens. */
public final class Flows {
    private Flows() {
    }

    public static void until(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out; the screen shows " + shown());
            Phone.run(50);
        }
    }

    private static String shown() {
        StringBuilder texts = new StringBuilder();
        for (android.view.View root : Phone.windows()) collect(root, texts);
        return texts.toString();
    }

    private static void collect(android.view.View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof android.widget.TextView text && text.length() > 0) texts.append('[').append(text.getText()).append(']');
        if (view instanceof android.view.ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }

    public static void type(String label, String text) {
        EditText field = (EditText) Phone.find(label);
        field.setText(text);
        Phone.pump();
    }

    /** From the app's start to the code form, the code on its way to the mailbox. */
    public static void requestCode(Cloud cloud, String email) throws Exception {
        cloud.accounts.mailbox.remove(email);
        Phone.launch();
        Phone.tap("Sign in with email");
        Phone.run(300);
        type("you@example.com", email);
        until(() -> Phone.find("Send code").isEnabled());
        Phone.tap("Send code");
        until(() -> cloud.accounts.mailbox.containsKey(email) && Phone.find("6-digit code") != null);
    }

    public static void enterCode(String code) throws Exception {
        type("6-digit code", code);
        until(() -> Phone.find("Sign in").isEnabled());
        Phone.tap("Sign in");
    }

    /** Signed in and on home: the latest code from the mailbox goes in until it is taken. */
    public static void signIn(Cloud cloud, String email) throws Exception {
        requestCode(cloud, email);
        until(() -> {
            if (Phone.find("LAN / VPN") != null) return true;
            EditText field = (EditText) Phone.find("6-digit code");
            android.view.View button = Phone.find("Sign in");
            String code = cloud.accounts.mailbox.get(email);
            if (field != null && code != null && !code.contentEquals(field.getText())) field.setText(code);
            if (button != null && button.isEnabled()) button.performClick();
            return false;
        });
    }

    /** Signed in as the host's owner, its connect sheet filled with the code and sent. */
    public static void connect(Cloud cloud, String code) throws Exception {
        System.setProperty("nearby", "Studio=127.0.0.1");
        signIn(cloud, "ada@example.com");
        until(() -> Phone.find("Connect to Studio. 127.0.0.1 · Nearby") != null);
        Phone.tap("Connect to Studio. 127.0.0.1 · Nearby");
        Phone.pump();
        Phone.type("Host authorization code " + code);
        Phone.pump();
        Phone.tap("Connect & save");
    }

    /** Connected to the host stand-in, on the landing page. */
    public static void connected(Cloud cloud) throws Exception {
        connect(cloud, cloud.host.code);
        until(() -> Phone.find("Choose content") != null);
    }

    /** The connection the app's service holds. */
    public static RemoteClient client() {
        return Phone.service().client;
    }

    /** Picks the apps by name in the picker and starts them. */
    public static void startApps(String... apps) throws Exception {
        Phone.tap("Choose content");
        until(() -> Phone.find(apps[0]) != null);
        for (String app : apps) Phone.tap(app);
        Phone.tap("Start control");
    }
}
