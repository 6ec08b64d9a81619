/*
 * Fetches update metadata for this app while its activity is visible and shows an update dialog at
 * most once per day when the cached release is newer than the installed version. foreground()
 * starts a main-thread loop that runs check() every 15 minutes. check() either reuses today's
 * cached result or sends one HTTP call, whose callback returns to the main thread to store the
 * release and then calls offerCached(). The preference keys "checked", "release" and "prompted"
 * keep this state across restarts, and close() ends the loop, the request and the dialog.
 */
package com.lorleno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/** Checks LorleNo's own first-party update metadata for the installed application. */
final class AppUpdates {
    private final Activity activity;
    private final SharedPreferences preferences;
    private final Call.Factory http;
    private final LongSupplier elapsed;
    private final Supplier<LocalDate> today;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable offerCurrentDay;
    /**
     * active follows the visibility passed to foreground(); closed stays true once set, so no loop
     * or fetch runs afterwards.
     */
    private boolean active;
    private boolean closed;
    /**
     * Elapsed time when the last fetch started; 0 means no fetch yet.
     */
    private long attempted;
    /**
     * Non-null while a fetch is in flight, which keeps check() to a single outstanding request.
     */
    private Call request;
    private AlertDialog dialog;
    private final Runnable daily = new Runnable() {
        @Override public void run() {
            // The runnable reposts itself only while active and not closed, so the loop stops once
            // either flag changes.
            if (active && !closed) { check(); main.postDelayed(this, 15 * 60 * 1_000L); }
        }
    };

    AppUpdates(Activity activity, SharedPreferences preferences, Call.Factory http,
               LongSupplier elapsed, Supplier<LocalDate> today) {
        this.activity = activity; this.preferences = preferences; this.http = http;
        this.elapsed = elapsed; this.today = today;
        // The date is read when the runnable runs, so a reply that arrives after midnight is
        // offered against the new day.
        offerCurrentDay = reminder(today, this::offerCached);
    }

    AppUpdates(Activity activity) {
        // Each environment gets its own preference file, so cached releases are not shared between
        // environments.
        this(activity, activity.getSharedPreferences("app-updates-" + BuildConfig.ACCOUNT_ENVIRONMENT, 0),
                new OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).followRedirects(false).build(),
                () -> SystemClock.elapsedRealtime(), LocalDate::now);
    }

    void foreground(boolean visible) {
        active = visible;
        // Removing first keeps repeated foreground(true) calls from starting a second loop.
        main.removeCallbacks(daily);
        if (visible && !closed) main.post(daily);
    }

    void close() {
        closed = true; active = false; main.removeCallbacks(daily);
        if (request != null) request.cancel();
        if (dialog != null) dialog.dismiss();
    }

    private void check() {
        if (request != null || (dialog != null && dialog.isShowing()) || closed) return;
        String day = today.get().toString();
        if (day.equals(preferences.getString("checked", ""))) { offerCached(day); return; }
        // Retry a failed check at most once a minute.
        long current = elapsed.getAsLong();
        // With attempted=100000, a tick at 130000 is only 30000 ms later, so it just offers the
        // cache; a tick at 160001 fetches again.
        if (current - attempted < 60_000 && attempted != 0) { offerCached(day); return; }
        attempted = elapsed.getAsLong();
        request = http.newCall(new Request.Builder()
                .url(BuildConfig.ACCOUNT_ORIGIN + "/v1/app-updates?platform=android")
                .header("X-LorleNo-Environment", BuildConfig.ACCOUNT_ENVIRONMENT)
                .header("Cache-Control", "no-cache").build());
        request.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                // A failure leaves "checked" unset, so a later tick retries; meanwhile any
                // previously cached release can still be offered.
                main.post(() -> { request = null; offerCurrentDay.run(); }); }
            @Override public void onResponse(Call call, Response response) {
                boolean ok = false; String release = null;
                try (response) {
                    // contentLength() is -1 when the length is unknown, which passes here and is
                    // caught by the buffered size check.
                    if (!response.isSuccessful() || response.body() == null
                            || response.body().contentLength() > 65_536) throw new IOException();
                    // Buffer at most one byte past the limit so oversized bodies are detected.
                    response.body().source().request(65_537);
                    byte[] body = response.body().source().buffer().readByteArray();
                    if (body.length > 65_536) throw new IOException();
                    JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("data");
                    // The key must exist, but a JSON null release is a valid "no update" answer
                    // and still marks the day as checked.
                    if (!root.has("release")) throw new IOException();
                    JSONObject candidate = root.optJSONObject("release");
                    if (candidate != null && !valid(candidate)) throw new IOException();
                    release = candidate == null ? null : candidate.toString(); ok = true;
                } catch (Exception ignored) {}
                // Effectively final copies let the main-thread lambda read the results.
                String cached = release; boolean success = ok;
                main.post(() -> { request = null; if (closed) return;
                    // Only a successful parse records the day, so failed or malformed replies are
                    // retried later.
                    if (success) preferences.edit().putString("checked", day).putString("release", cached).apply();
                    offerCurrentDay.run(); });
            }
        });
    }

    static Runnable reminder(Supplier<LocalDate> today, Consumer<String> offer) {
        return () -> offer.accept(today.get().toString());
    }

    /**
     * Requires platform "android", a parseable latest_version, two https URLs, and a store URL
     * that is the Play details page whose id equals this app's id.
     */
    private static boolean valid(JSONObject release) {
        Uri download = https(release.optString("download_url")), store = https(release.optString("store_url"));
        return "android".equals(release.optString("platform")) && version(release.optString("latest_version")) != null
                && download != null && store != null && "play.google.com".equals(store.getHost())
                && "/store/apps/details".equals(store.getPath())
                && BuildConfig.APPLICATION_ID.equals(store.getQueryParameter("id"));
    }

    /**
     * Text after the first '-' or '+' is dropped. "1.2.3-beta" gives [1,2,3,0]. "1" fails with too
     * few parts, and "1.2." fails because the -1 limit keeps the trailing empty part.
     */
    static int[] version(String value) {
        String[] suffix = value.split("[-+]", 2); String[] parts = suffix[0].split("\\.", -1);
        if (parts.length < 2 || parts.length > 4) return null;
        int[] version = new int[4];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9]{1,6}")) return null;
            version[i] = Integer.parseInt(parts[i]);
        }
        return version;
    }

    static boolean newer(String latest, String installed) {
        int[] left = version(latest), right = version(installed);
        if (left == null || right == null) return false;
        for (int i = 0; i < 4; i++) if (left[i] != right[i]) return left[i] > right[i];
        return false;
    }

    private static Uri https(String raw) {
        Uri uri = Uri.parse(raw);
        // An empty or relative string has no scheme and yields null, which fails valid().
        return "https".equals(uri.getScheme()) && uri.getHost() != null
                && uri.getUserInfo() == null && uri.getFragment() == null ? uri : null;
    }

    private void offerCached(String day) {
        if (!active || closed || activity.isFinishing() || activity.isDestroyed()
                || day.equals(preferences.getString("prompted", ""))) return;
        try {
            // The cached release is parsed and validated again; a missing or unparseable cache
            // throws and is ignored, so no dialog appears.
            JSONObject release = new JSONObject(preferences.getString("release", ""));
            if (!valid(release) || !newer(release.getString("latest_version"), BuildConfig.VERSION_NAME)) return;
            dialog = new AlertDialog.Builder(activity).setTitle("Update LorleNo")
                    .setMessage("Version " + release.getString("latest_version") + " is available.\n\n"
                            + release.optString("release_notes"))
                    .setPositiveButton("Google Play", (ignored, button) ->
                            open(https(release.optString("store_url")), true))
                    .setNeutralButton("Download from website", (ignored, button) ->
                            open(https(release.optString("download_url")), false))
                    .setNegativeButton("Remind me tomorrow", null).create();
            // The day is recorded only after show() returns, so an exception while showing leaves
            // today unprompted.
            dialog.show(); preferences.edit().putString("prompted", day).apply();
        } catch (Exception ignored) {}
    }

    private void open(Uri uri, boolean preferMarket) {
        if (uri == null) return;
        if (preferMarket) {
            // Opens the Play Store app for this app's id and falls back to the https URL in any
            // handler if the store app is missing.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID))
                    .setPackage("com.android.vending")); return; }
            catch (ActivityNotFoundException ignored) {}
        }
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException ignored) { Toast.makeText(activity, "No app is available to open this link.", Toast.LENGTH_LONG).show(); }
    }
}
