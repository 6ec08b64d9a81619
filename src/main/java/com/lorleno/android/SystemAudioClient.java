/*
 * Plays the computer's audio on the phone. open attaches with the audio token, waits for
 * audioReady, then feeds validated PCM media packets into a Playback made by the injected factory.
 * The on/off choice is saved in shared preferences, defaults to on, and resume connects only when
 * it is set and a channel is configured. Media is handled on the transport's thread, while control
 * messages, status updates and retries are posted to the main looper. Epoch tickets discard
 * callbacks from channels that have already been closed.
 */
package com.lorleno.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorleno.android.account.RemoteAuthorization;
import com.lorleno.android.net.DeskTransport;
import com.lorleno.android.net.PeerTransport;
import com.lorleno.android.protocol.Packet;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

public final class SystemAudioClient {
    public static final String CAPABILITY = "systemAudioV1";
    private static final String PREFERENCE = "systemAudioPlaybackEnabled";

    /**
     * The factory that builds a Playback receives a reporter, and each reported message fails the
     * current session.
     */
    interface Playback { void receive(byte[] pcm); void stop(); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences preferences;
    private final Function<Consumer<String>, Playback> makePlayer;
    private final Runnable changed;
    private Function<PeerTransport.Listener, PeerTransport> channel;
    private PeerTransport peer; private Playback player;
    private String token = ""; private int retries;
    /**
     * These fields are volatile because the media path reads and writes them off the main thread.
     */
    private volatile int epoch; private volatile long lastMessage;
    private volatile boolean ready;
    /**
     * available means a valid channel is configured, and enabled means a session is open or being
     * retried.
     */
    public boolean available, enabled;
    public String status = "Computer audio off";

    private final Runnable heartbeat = new Runnable() { @Override public void run() {
        if (peer == null) return;
        if (SystemClock.elapsedRealtime() - lastMessage
                > (ready ? 10_000 : 5_000)) {
            fail("Computer audio timed out. Turn it on to reconnect."); return;
        }
        peer.send(RemoteClient.message("ping"));
        main.postDelayed(this, 1_000);
    } };

    public SystemAudioClient(
        Context context,
        Runnable changed
    ) {
        // Mode 0 is Context.MODE_PRIVATE.
        this(context.getSharedPreferences("computer-audio", 0),
            report -> new SystemAudioPlayer(context, report), changed);
    }

    SystemAudioClient(
        SharedPreferences preferences,
        Function<Consumer<String>, Playback> player,
        Runnable changed
    ) {
        this.preferences = preferences;
        makePlayer = player;
        this.changed = changed;
    }

    public static boolean validPCM(byte[] bytes) {
        // Accepted payloads are 1 to 19200 bytes and a multiple of 4: 3840 passes, 3842 and 0
        // fail.
        return bytes.length > 0 && bytes.length <= 960 * 20
            && bytes.length % 4 == 0;
    }

    public boolean requested() { return preferences.getBoolean(PREFERENCE, true); }

    public void configure(String host, String code, String token, int port) {
        disconnect();
        // An empty token is rejected. Port 0 skips the nonce check, while a nonzero port must be
        // in range with a valid nonce.
        if (!token.isEmpty() && (port == 0 || (port >= 1 && port <= 65_535
            && RemoteAuthorization.validNonce(token)))) {
            this.token = token;
            available = true;
            // The factory builds a fresh DeskTransport on each open, so retries reconnect from
            // scratch.
            channel = listener -> {
                DeskTransport result = new DeskTransport(listener);
                if (port == 0) result.connect(host, code);
                else result.connectSessionChannel(host, token, port);
                return result;
            };
        }
    }

    public void configureInternet(
        String token,
        Function<PeerTransport.Listener, PeerTransport> channel
    ) {
        disconnect();
        if (!RemoteAuthorization.validNonce(token)) return;
        this.token = token;
        this.channel = channel;
        available = true;
    }

    public void setEnabled(boolean on) {
        preferences.edit().putBoolean(PREFERENCE, on).apply();
        // Stopping before resuming restarts an active session, and turning the switch off just
        // stops it.
        stop(); if (on) resume();
    }

    public void resume() {
        // The enabled guard makes repeated resume calls harmless.
        if (!available || !requested() || enabled) return;
        enabled = true; retries = 0; open();
    }

    private void open() {
        int ticket = ++epoch;
        ready = false; lastMessage = SystemClock.elapsedRealtime();
        status = "Connecting computer audio…"; changed.run();
        // Player errors are posted and ignored once this channel's epoch is stale.
        Playback output = player = makePlayer.apply(message ->
            main.post(() -> { if (epoch == ticket) fail(message); }));
        // The flag belongs to one open, so the playing status is posted once per connection.
        AtomicBoolean playing = new AtomicBoolean();
        PeerTransport.Listener listener = new PeerTransport.Listener() {
            @Override public void ready() { main.post(() -> {
                if (epoch != ticket || peer == null) return;
                peer.send(RemoteClient.message("audioAttach",
                    "audioToken", token));
            }); }
            @Override public void packet(Packet packet) {
                // This runs on the transport's thread, and epoch being volatile lets it see a
                // close made on the main thread.
                if (epoch != ticket) return;
                if (packet.kind == Packet.MEDIA) {
                    // Media that arrives before audioReady or has a bad length is dropped without
                    // refreshing the timeout.
                    if (ready && validPCM(packet.payload)) {
                        lastMessage = SystemClock.elapsedRealtime();
                        output.receive(packet.payload);
                        if (playing.compareAndSet(false, true)) main.post(() -> {
                            if (epoch == ticket) {
                                status = "Playing computer audio"; changed.run();
                            }
                        });
                    }
                    return;
                }
                main.post(() -> {
                if (epoch != ticket || peer == null ||
                        packet.kind != Packet.CONTROL) return;
                try {
                    JSONObject object = new JSONObject(new String(
                        packet.payload, StandardCharsets.UTF_8));
                    lastMessage = SystemClock.elapsedRealtime();
                    switch (object.optString("type")) {
                        case "ping" -> peer.send(RemoteClient.message("pong"));
                        case "audioReady" -> { ready = true;
                            status = "Computer audio connected"; changed.run(); }
                        case "error" -> fail(object.optString(
                            "text", "Computer audio is unavailable."));
                        default -> { }
                    }
                } catch (Exception error) { fail("Invalid computer audio response."); }
                });
            }
            @Override public void closed(String reason) { main.post(() -> {
                if (epoch != ticket) return;
                // closeChannel bumps epoch but leaves enabled set, so a retry can still proceed.
                boolean established = ready; closeChannel();
                // Retries happen only if audioReady never arrived. The first close waits 500 ms,
                // the second 1000 ms, and a third close fails.
                if (!established && enabled && retries++ < 2) {
                    main.postDelayed(() -> { if (enabled) open(); }, retries * 500L);
                } else fail("Computer audio interrupted. Turn it on to reconnect.");
            }); }
        };
        peer = channel.apply(listener);
        main.postDelayed(heartbeat, 1_000);
    }

    private void closeChannel() {
        epoch++; ready = false; main.removeCallbacksAndMessages(null);
        Playback oldPlayer = player; player = null;
        if (oldPlayer != null) oldPlayer.stop();
        PeerTransport old = peer; peer = null; if (old != null) old.close();
    }

    private void fail(String message) { stop(); status = message; changed.run(); }

    public void stop() {
        // enabled is cleared only after closeChannel, so pending retry lambdas see it false and do
        // not reopen.
        closeChannel(); enabled = false;
        status = "Computer audio off"; changed.run();
    }

    public void disconnect() {
        // Clearing the channel and token requires a new configure call before resume can connect
        // again.
        stop(); available = false; channel = null; token = "";
    }
}
