/*
 * Watches the device's image store while a remote target is set and the activity is in the
 * foreground, shows a small preview of each new screenshot, and on request sends a full-size PNG
 * of it through the remote client. A content observer on MediaStore images, plus a screen-capture
 * callback on API 34 and later, triggers scan. Scan queries recent rows and decodes a thumbnail on
 * a single worker thread, then posts the result back to the main thread. Each posted result is
 * checked against epoch, which clear bumps whenever the target, foreground state or lifecycle
 * changes, so stale work drops itself. RecentScreenshotPolicy decides whether a candidate is shown
 * and for how long.
 */
package com.lorleno.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.lorleno.android.protocol.RecentScreenshotPolicy;

import java.io.ByteArrayOutputStream;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mutable fields are read and written from main-thread callbacks. Worker tasks only touch the
 * activity and the values they captured, and hand their results back through main.
 */
final class RecentScreenshotMonitor implements AutoCloseable {
    private final Activity activity;
    private final Listener listener;
    /**
     * Main-looper handler: the observer's onChange runs here, and so do every posted scan result,
     * retry and preview timeout.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so media queries and bitmap decodes run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final RecentScreenshotPolicy policy = new RecentScreenshotPolicy();
    /**
     * Observer registered with notifyForDescendants true, so a change to any image row under the
     * external images URI starts a fresh scan at attempt 0 for the current epoch.
     */
    private final ContentObserver observer = new ContentObserver(main) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            scan(0, epoch);
        }
    };
    /**
     * Created once on first observe and reused, so stop unregisters the same callback object that
     * start registered.
     */
    private Api34Capture capture;
    private RemoteClient client;
    private String target;
    private boolean foreground;
    private boolean observing;
    private boolean captureRegistered;
    private boolean sending;
    private boolean closed;
    /**
     * Wall-clock milliseconds when monitoring last restarted; scans ignore images added more than
     * one second before this.
     */
    private long started;
    /**
     * Generation counter bumped by clear. Every async step captures it and does nothing if it has
     * changed since.
     */
    private int epoch;
    /**
     * Only the newest scan may apply its result, so an older scan that finishes later than a newer
     * one is discarded.
     */
    private int scanRevision;
    /**
     * The screenshot currently offered and its thumbnail; both are null when no preview is shown.
     */
    private Uri previewURI;
    private Bitmap preview;

    RecentScreenshotMonitor(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The client is always replaced, but state resets only when the target changes, so
     * reconfiguring with the same target keeps the current preview. A null target clears
     * everything, and observe then declines to register.
     */
    void configure(RemoteClient client, String target) {
        this.client = client;
        if (Objects.equals(this.target, target)) {
            return;
        }
        clear();
        this.target = target;
        // Restarting the clock means screenshots taken before this target was chosen are never
        // offered.
        started = System.currentTimeMillis();
        observe();
    }

    /**
     * Any change clears the preview and invalidates pending work. Entering the foreground
     * registers the watchers again; leaving it unregisters them.
     */
    void foreground(boolean foreground) {
        if (this.foreground == foreground) {
            return;
        }
        this.foreground = foreground;
        clear();
        started = System.currentTimeMillis();
        if (foreground) {
            observe();
        } else {
            unregister();
        }
    }

    /**
     * When there is nothing to ask (no target, not in the foreground, or access already granted),
     * this only tries to start observing. Otherwise it shows the explanation dialog at most once
     * per activity preferences.
     */
    void requestAccess() {
        if (target == null || !foreground || permitted()) {
            observe();
            return;
        }
        var preferences = activity.getPreferences(Context.MODE_PRIVATE);
        if (preferences.getBoolean("screenshotAccessAsked", false)) {
            return;
        }
        // The flag is stored before the dialog is shown, so "Not now" or dismissing the dialog
        // also prevents any further prompt.
        preferences.edit().putBoolean("screenshotAccessAsked", true).apply();
        new AlertDialog.Builder(activity)
                .setTitle("Send screenshots to your computer")
                .setMessage("Allow photo access to show a preview of screenshots you take during remote control. A screenshot is sent to the remote ChatGPT input only when you tap its preview. Automatic previews need access to all photos.")
                .setNegativeButton("Not now", null)
                .setPositiveButton("Allow screenshot previews", (dialog, which) -> {
                    // On API 34 and later, the partial selected-photos permission is requested
                    // alongside full image access. permitted checks only READ_MEDIA_IMAGES, so
                    // partial access alone does not enable automatic previews.
                    if (Build.VERSION.SDK_INT >= 34) {
                        activity.requestPermissions(new String[]{
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                        }, 733);
                        return;
                    }
                    // Below API 33 the legacy storage read permission gates images; API 33 uses
                    // READ_MEDIA_IMAGES.
                    activity.requestPermissions(new String[]{
                            Build.VERSION.SDK_INT < 33
                                    ? Manifest.permission.READ_EXTERNAL_STORAGE
                                    : Manifest.permission.READ_MEDIA_IMAGES,
                    }, 733);
                })
                .show();
    }

    /**
     * Called after the permission dialog returns. observe repeats the permission check, so calling
     * it after a denial registers nothing.
     */
    void permissionResult() {
        if (!permitted()) {
            listener.notice("Automatic screenshot previews need photo access. You can enable it in LorleNo’s system app settings.");
        }
        observe();
    }

    /**
     * Same per-SDK permission choice as the request, except that API 34 and later also require
     * full image access.
     */
    private boolean permitted() {
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Can be called repeatedly: the observing and captureRegistered flags make each registration
     * happen only once until unregister resets them.
     */
    private void observe() {
        if (closed || !foreground || target == null || !permitted()) {
            return;
        }
        if (!observing) {
            activity.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    observer);
            observing = true;
        }
        if (Build.VERSION.SDK_INT >= 34 && !captureRegistered) {
            if (capture == null) {
                // A capture event starts the same scan as a media change, so either source can
                // surface the screenshot first.
                capture = new Api34Capture(activity, () -> scan(0, epoch));
            }
            capture.start();
            captureRegistered = true;
        }
    }

    /**
     * Each step runs only if its flag shows it is registered, so repeated calls do nothing.
     */
    private void unregister() {
        if (observing) {
            activity.getContentResolver().unregisterContentObserver(observer);
            observing = false;
        }
        if (captureRegistered) {
            capture.stop();
            captureRegistered = false;
        }
    }

    /**
     * attempt counts retries for one trigger; startEpoch ties the whole chain to the state in
     * which it began.
     */
    private void scan(int attempt, int startEpoch) {
        if (closed || sending || target == null || !foreground || !permitted() || startEpoch != epoch) {
            return;
        }
        var revision = ++scanRevision;
        // Lower bound of the query, in milliseconds. For example, started = 50_000 and now minus
        // MAXIMUM_AGE = 70_000 give since = max(49_000, 70_000) = 70_000.
        var since = Math.max(started - 1000, System.currentTimeMillis() - RecentScreenshotPolicy.MAXIMUM_AGE);
        worker.execute(() -> {
            var candidate = latest(since);
            var bitmap = candidate == null ? null : decode(candidate.uri(), true);
            main.post(() -> {
                // Everything is checked again because a clear, a newer scan, a send or leaving the
                // foreground may have happened while the worker ran.
                if (closed || startEpoch != epoch || revision != scanRevision || target == null || !foreground || sending) {
                    return;
                }
                // The policy gets the URI string, the creation time, wall-clock now and elapsed
                // realtime, and decides whether this screenshot is presented.
                if (candidate == null || bitmap == null || !policy.present(candidate.uri().toString(), candidate.created(), System.currentTimeMillis(), SystemClock.elapsedRealtime())) {
                    // Only a missing candidate is retried: attempts 0 through 8 give up to nine
                    // queries about 400 ms apart. A screenshot that fails to decode or is rejected
                    // by the policy is not retried.
                    if (candidate == null && attempt < 8) {
                        main.postDelayed(() -> scan(attempt + 1, startEpoch), 400);
                    }
                    return;
                }
                previewURI = candidate.uri();
                preview = bitmap;
                listener.preview(bitmap, false);
                // After PREVIEW_DURATION the preview is dismissed unless the epoch changed or the
                // policy still reports it visible.
                main.postDelayed(() -> {
                    if (startEpoch == epoch && !policy.visible(SystemClock.elapsedRealtime())) {
                        dismiss();
                    }
                }, RecentScreenshotPolicy.PREVIEW_DURATION);
            });
        });
    }

    /**
     * Returns the newest row whose name and path look like a screenshot and whose creation time
     * falls between since and now, or null.
     */
    private Candidate latest(long since) {
        var projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                Build.VERSION.SDK_INT >= 29 ? MediaStore.Images.Media.RELATIVE_PATH : MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_TAKEN,
        };
        try (var cursor = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.DATE_ADDED + ">=?",
                new String[] {Long.toString(since / 1000)},
                MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC")) {
            // index++ < 20 is evaluated only after moveToNext succeeds, so at most 20 rows are
            // inspected. The 21st row is moved to but not examined.
            for (var index = 0; cursor != null && cursor.moveToNext() && index++ < 20; ) {
                var name = cursor.getString(1);
                var path = cursor.getString(2);
                if (!RecentScreenshotPolicy.isScreenshot(name, path)) {
                    continue;
                }
                var taken = cursor.getLong(4);
                // DATE_TAKEN is in milliseconds and is preferred. Otherwise DATE_ADDED seconds are
                // scaled, so 1_234 becomes 1_234_000.
                var created = taken > 0 ? taken : cursor.getLong(3) * 1000;
                // The chosen timestamp can differ from DATE_ADDED, so it is checked again. This
                // also rejects creation times later than now.
                if (created < since || created > System.currentTimeMillis()) {
                    continue;
                }
                return new Candidate(ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0)), created);
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Two passes: the first reads only the dimensions, the second decodes pixels. sampled chooses
     * a thumbnail over full resolution.
     */
    private Bitmap decode(Uri uri, boolean sampled) {
        try {
            var bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (var stream = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(stream, null, bounds);
            }
            // Rejects unknown sizes, sides over 12000 pixels, and areas over 32 million pixels;
            // for example, 8000×5000 = 40M is refused. The long cast keeps the product from
            // overflowing int.
            if (bounds.outWidth <= 0
                    || bounds.outHeight <= 0
                    || bounds.outWidth > 12000
                    || bounds.outHeight > 12000
                    || (long) bounds.outWidth * bounds.outHeight > 32_000_000L) {
                return null;
            }
            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = 1;
            // Doubles the sample size until the image fits 320×400. For 1080×2400: at 4 the height
            // is 600, still over 400; at 8 it is 135×300, so the sample size is 8.
            if (sampled) {
                while (bounds.outWidth / bounds.inSampleSize > 320
                        || bounds.outHeight / bounds.inSampleSize > 400) {
                    bounds.inSampleSize *= 2;
                }
            }
            // The first pass consumed its stream, so the image is opened again for the real
            // decode.
            try (var stream = activity.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(stream, null, bounds);
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Sends only while the policy still reports the preview visible and the client reports this
     * same target as its screenshot target.
     */
    void send() {
        if (closed || sending || !foreground || target == null || previewURI == null || !policy.visible(SystemClock.elapsedRealtime())) {
            return;
        }
        var current = client;
        if (current == null || !target.equals(current.screenshotTargetID())) {
            return;
        }
        // Epoch, target and URI are captured so the later callbacks can tell whether they still
        // refer to the current preview.
        var startEpoch = epoch;
        var targetID = target;
        var uri = previewURI;
        // sending blocks new scans and repeat sends until the paste finishes or clear resets it.
        // The listener shows the thumbnail in its sending state.
        sending = true;
        listener.preview(preview, true);
        worker.execute(() -> {
            byte[] png = null;
            // A full-resolution decode, still subject to the dimension limits above.
            var bitmap = decode(uri, false);
            if (bitmap != null) {
                try {
                    // Stops encoding once the PNG would exceed 20 MB.
                    var output = new ByteArrayOutputStream() {
                        @Override
                        public synchronized void write(int value) {
                            // 20_971_520 is 20 × 1024 × 1024. A single-byte write is refused once
                            // the buffer already holds that many bytes.
                            if (count == 20_971_520) {
                                throw new IllegalArgumentException("PNG too large");
                            }
                            super.write(value);
                        }

                        @Override
                        public synchronized void write(byte[] buffer, int offset, int length) {
                            // A bulk write is refused if it would cross the limit. The exception
                            // aborts compress and is caught below, leaving png null.
                            if (count + length > 20_971_520) {
                                throw new IllegalArgumentException("PNG too large");
                            }
                            super.write(buffer, offset, length);
                        }
                    };
                    // PNG is lossless, so the quality argument is ignored. A false return also
                    // leaves png null.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        png = output.toByteArray();
                    }
                } catch (RuntimeException ignored) {
                } finally {
                    // Frees the full-size pixels whether encoding succeeded or not.
                    bitmap.recycle();
                }
            }
            var data = png;
            main.post(() -> {
                // Each stale condition here only arises after clear has run, and clear has already
                // reset sending.
                if (closed || epoch != startEpoch || !foreground || !targetID.equals(target)) {
                    return;
                }
                // A null result means the decode failed, the bounds were rejected, encoding
                // failed, or the 20 MB cap was hit.
                if (data == null) {
                    sending = false;
                    dismiss();
                    listener.notice("Could not read this screenshot, or it exceeds 20 MB.");
                    return;
                }
                // A null error means the paste succeeded. A callback arriving after a clear or
                // close is ignored.
                current.pasteScreenshot(data, targetID, error -> {
                    if (closed || epoch != startEpoch) {
                        return;
                    }
                    sending = false;
                    dismiss();
                    listener.notice(error == null
                            ? "Screenshot pasted into the computer’s chat input."
                            : error);
                });
            });
        });
    }

    /**
     * Informs the policy as well, so that policy.visible turns false and send stops accepting this
     * preview.
     */
    private void dismiss() {
        policy.dismiss();
        previewURI = null;
        preview = null;
        listener.preview(null, false);
    }

    /**
     * Bumping epoch and scanRevision invalidates every queued scan, retry, timeout and send
     * result. Any screenshot transfer still in flight on the client is cancelled.
     */
    private void clear() {
        epoch++;
        scanRevision++;
        if (client != null) {
            client.screenshots.cancel();
        }
        sending = false;
        dismiss();
        unregister();
    }

    /**
     * closed stops any later observe or scan. A null token removes every pending main-thread
     * callback, and shutdownNow interrupts the worker; the instance cannot be restarted
     * afterwards.
     */
    @Override
    public void close() {
        closed = true;
        clear();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    /**
     * preview(null, false) hides the preview; sending true shows the thumbnail while it is being
     * pasted.
     */
    interface Listener {
        void preview(Bitmap thumbnail, boolean sending);

        void notice(String message);
    }

    /**
     * created is in wall-clock milliseconds.
     */
    private record Candidate(Uri uri, long created) {
    }

    private static final class Api34Capture {
        private final Activity activity;
        private final Activity.ScreenCaptureCallback callback;

        Api34Capture(Activity activity, Runnable callback) {
            this.activity = activity;
            // Adapts the Runnable to ScreenCaptureCallback's single method.
            this.callback = callback::run;
        }

        void start() {
            // Callbacks are delivered on the activity's main executor, so scan runs on the main
            // thread.
            activity.registerScreenCaptureCallback(activity.getMainExecutor(), callback);
        }

        void stop() {
            activity.unregisterScreenCaptureCallback(callback);
        }
    }
}
