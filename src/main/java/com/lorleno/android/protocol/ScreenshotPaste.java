/*
 * Sends one image at a time as a begin message, a series of base64 chunk messages and a commit
 * message carrying the SHA-256 hex of the whole data. It then waits for a result message passed to
 * receive. request holds the id of the transfer in flight and completion its callback; finish
 * clears both and calls the callback once, with null on success or an error text. Chunks are paced
 * through the injected Scheduler, which also runs a 45-second timeout, and sameApp is rechecked
 * before each chunk.
 */
package com.lorleno.android.protocol;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ScreenshotPaste {
    public static final String CAPABILITY = "screenshotPasteV1";
    public static final int LIMIT = 20 * 1024 * 1024;
    public static final int CHUNK = 24 * 1024;

    public interface Scheduler { void later(Runnable task, long milliseconds); }

    private final Scheduler scheduler;
    private String request;
    private Consumer<String> completion;

    public ScreenshotPaste(Scheduler scheduler) { this.scheduler = scheduler; }

    public boolean sending() { return request != null; }

    public void send(byte[] data, BooleanSupplier sameApp,
            Consumer<JSONObject> sink, Consumer<String> done) {
        // These rejections call done directly without touching request, so a transfer already in
        // flight is unaffected.
        if (sending()) { done.accept("The previous screenshot is still being sent."); return; }
        if (data == null || data.length == 0 || data.length > LIMIT) {
            done.accept("Screenshots must be smaller than 20 MB."); return;
        }
        if (!sameApp.getAsBoolean()) {
            done.accept("The remote app changed. Take another screenshot."); return;
        }
        String id = UUID.randomUUID().toString();
        request = id;
        completion = done;
        // The captured id makes a late timer do nothing once this transfer has ended, because
        // finish ignores ids that differ from request.
        scheduler.later(() -> finish(id, "Screenshot paste was not confirmed. Check the computer before trying again."), 45_000);
        try {
            sink.accept(new JSONObject().put("op", "begin").put("id", id).put("size", data.length));
            // The first chunk goes out synchronously inside this call, and each later one follows
            // 20 ms after the previous.
            chunk(id, data, 0, sameApp, sink);
        } catch (Exception ignored) { finish(id, "Could not send the screenshot."); }
    }

    private void chunk(String id, byte[] data, int offset,
            BooleanSupplier sameApp, Consumer<JSONObject> sink) {
        // Stops the scheduled chain after a cancel, a timeout or a result has cleared or replaced
        // request.
        if (!id.equals(request)) return;
        if (!sameApp.getAsBoolean()) {
            finish(id, "The remote app changed. Take another screenshot."); return;
        }
        try {
            if (offset < data.length) {
                // Example: 50,000 bytes with CHUNK 24,576 are sent at offsets 0, 24576 and 49152,
                // and the last chunk holds 848 bytes.
                int next = Math.min(data.length, offset + CHUNK);
                sink.accept(new JSONObject().put("op", "chunk").put("id", id)
                        .put("offset", offset).put("data", Base64.getEncoder()
                                .encodeToString(Arrays.copyOfRange(data, offset, next))));
                scheduler.later(() -> chunk(id, data, next, sameApp, sink), 20);
            } else {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
                StringBuilder hash = new StringBuilder();
                for (byte value : digest)
                    hash.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
                // After commit the transfer stays pending until receive gets a result or the
                // timeout fires.
                sink.accept(new JSONObject().put("op", "commit")
                        .put("id", id).put("hash", hash.toString()));
            }
        } catch (Exception ignored) { finish(id, "Could not send the screenshot."); }
    }

    public void receive(JSONObject message) {
        if (!message.optString("op").equals("result")) return;
        // Status "ok" gives null to the callback, and any other status passes the text field or a
        // fallback message. A result for an id that is not in flight is ignored inside finish.
        finish(message.optString("id"), message.optString("status").equals("ok") ? null
                : message.optString("text", "Could not paste into the remote chat input."));
    }

    public void cancel() {
        if (request != null) finish(request, "Screenshot transfer cancelled.");
    }

    /**
     * Both fields are cleared before done runs, so the callback can start a new send.
     */
    private void finish(String id, String message) {
        if (!id.equals(request)) return;
        Consumer<String> done = completion;
        request = null;
        completion = null;
        if (done != null) done.accept(message);
    }
}
