/*
 * Shows remote video in a TextureView that is sized and placed inside this view by
 * VideoGeometry.fit for the current video size, under a full-size overlay View that receives every
 * touch. touch turns each gesture into pointer, scroll or relative mouse messages sent through the
 * RemoteClient. With a workspace ID, every message carries the workspace input scope captured at
 * ACTION_DOWN, and a gesture whose scope changes midway is cancelled. The view hands a new Surface
 * to the consumer when the texture becomes available, passes null before releasing it on
 * destruction, and runs framePresented for each updated frame.
 */
package com.lorleno.android.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lorleno.android.RemoteClient;
import com.lorleno.android.protocol.VideoGeometry;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ControlSurface extends FrameLayout implements TextureView.SurfaceTextureListener, VideoControl {
    private final RemoteClient client;
    private final Consumer<Surface> surfaceChanged;
    private final String workspaceID;
    private final TextureView video = new TextureView(getContext());
    private final Handler main = new Handler(Looper.getMainLooper());
    private final float slop;
    /**
     * Assumed video size until videoSize is called; it only feeds the layout math.
     */
    private int videoWidth = 1600, videoHeight = 1280;
    /**
     * The video's left, top, width and height inside this view, recomputed on every measure and
     * all zero before the first one.
     */
    private double[] rect = {0, 0, 0, 0};
    private Surface surface;
    /**
     * Per-gesture state reset at ACTION_DOWN: gesture marks an accepted touch sequence, moving
     * that the finger passed the touch slop, dragging that a pointer down was sent, and multi that
     * a second finger joined.
     */
    private boolean gesture, dragging, moving, validTouch, multi, multiMoved, rightClick, trackpad;
    /**
     * inputEpoch is the workspace input scope captured when the gesture began, and 0 when there is
     * no workspace.
     */
    private long inputEpoch, downTime;
    private float startX, startY, lastX, lastY, centerX, centerY;
    private final Runnable framePresented;
    // Holding one finger still on the video sends a right click at the touch point.
    private final Runnable longPress = () -> { if (!multi && !moving && validTouch && !trackpad) { rightClick = true; pointer("right", startX, startY, false); performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); } };

    /**
     * A null workspace ID routes input through client.input instead of workspaceInput.
     */
    public ControlSurface(Context context, RemoteClient client, Consumer<Surface> surfaceChanged) { this(context, client, surfaceChanged, null); }
    public ControlSurface(Context context, RemoteClient client, Consumer<Surface> surfaceChanged, String workspaceID) { this(context, client, surfaceChanged, workspaceID, () -> {}); }
    public ControlSurface(Context context, RemoteClient client, Consumer<Surface> surfaceChanged, String workspaceID, Runnable framePresented) {
        super(context);
        this.client = client; this.surfaceChanged = surfaceChanged; this.workspaceID = workspaceID; this.framePresented = framePresented; setBackgroundColor(DeskUi.BACKGROUND);
        setContentDescription("Remote app screen. Tap or drag with one finger, scroll with two fingers, and hold to right-click.");
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The video is child 0 and the overlay child 1; onMeasure and onLayout rely on this order
        // through getChildAt(1).
        video.setSurfaceTextureListener(this); addView(video, new LayoutParams(-1, -1, Gravity.CENTER));
        View controls = new View(context) {
            @Override public boolean onTouchEvent(MotionEvent event) { return touch(event); }
            @Override public boolean performClick() { super.performClick(); return true; }
        };
        // The overlay is hidden from accessibility, so this view's content description is what
        // gets announced.
        controls.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); addView(controls, new LayoutParams(-1, -1));
        setFocusable(true);
    }

    /**
     * Any gesture in progress is cancelled before switching modes, and trackpad mode is enabled
     * only if the client lists the "relativeMouse" capability.
     */
    @Override public void trackpad(boolean enabled) { cancelInput(); trackpad = enabled && client.capabilities.contains("relativeMouse"); }
    @Override public boolean trackpad() { return trackpad; }

    /**
     * requestLayout leads to onMeasure, which recomputes rect for the new size.
     */
    @Override public void videoSize(int width, int height) { videoWidth = width; videoHeight = height; requestLayout(); }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec); setMeasuredDimension(width, height);
        rect = VideoGeometry.fit(width, height, videoWidth, videoHeight);
        video.measure(MeasureSpec.makeMeasureSpec((int)Math.round(rect[2]), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)Math.round(rect[3]), MeasureSpec.EXACTLY));
        // The overlay covers the whole view, letterbox areas included, so touches outside the
        // video still reach touch.
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = (int)Math.round(rect[0]), y = (int)Math.round(rect[1]);
        video.layout(x, y, x + video.getMeasuredWidth(), y + video.getMeasuredHeight());
        getChildAt(1).layout(0, 0, getWidth(), getHeight());
    }

    private void pointer(String phase, float x, float y, boolean clamp) {
        // When VideoGeometry.point returns null, nothing is sent.
        double[] point = VideoGeometry.point(x, y, rect, clamp); if (point != null) input(RemoteClient.message("pointer", "phase", phase, "x", point[0], "y", point[1]));
    }
    private boolean touch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            gesture = false;
            // While the workspace scope is 0, a touch only activates the workspace; gesture stays
            // false, so the rest of that sequence just cancels input.
            if (workspaceID != null && client.inputScope(workspaceID) == 0) { cancelInput(); client.activateWorkspace(workspaceID); return true; }
            if (!client.canInput()) return true;
            inputEpoch = workspaceID == null ? 0 : client.inputScope(workspaceID);
            gesture = true;
        }
        // Events of a gesture that was not accepted, or whose workspace input scope changed, only cancel input.
        if (!gesture || workspaceID != null && inputEpoch != client.inputScope(workspaceID)) { cancelInput(); return true; }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                requestFocus(); startX = lastX = event.getX(); startY = lastY = event.getY(); downTime = event.getEventTime();
                // In direct mode the touch is valid only if the start point maps onto the video
                // without clamping.
                multiMoved = false; multi = false; rightClick = false; dragging = false; moving = false; validTouch = trackpad || VideoGeometry.point(startX, startY, rect, false) != null;
                if (trackpad) input(RemoteClient.message("mouse", "phase", "begin")); main.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            }
            case MotionEvent.ACTION_POINTER_UP -> {
                // The lifted finger leaves the centroid, so the next move measures from the
                // fingers that stay.
                main.removeCallbacks(longPress); int count = event.getPointerCount(), lifted = event.getActionIndex();
                // Android still counts the lifted pointer here. Example: fingers at x 0, 30 and 60
                // give a centroid of 30; lifting the one at 60 gives (30*3-60)/2 = 15, the
                // centroid of 0 and 30.
                centerX = (centroid(event, true) * count - event.getX(lifted)) / (count - 1); centerY = (centroid(event, false) * count - event.getY(lifted)) / (count - 1);
            }
            case MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger releases any held input and ends a drag. Three or more fingers
                // count as moved, which blocks the two-finger right click on lift.
                main.removeCallbacks(longPress); release(); dragging = false; multi = true; centerX = centroid(event, true); centerY = centroid(event, false); if (event.getPointerCount() > 2) multiMoved = true;
            }
            case MotionEvent.ACTION_MOVE -> {
                if (event.getPointerCount() >= 2) {
                    float x = centroid(event, true), y = centroid(event, false), dx = x - centerX, dy = y - centerY;
                    if (Math.hypot(dx, dy) > 1) multiMoved = true;
                    // Scroll deltas are the change in finger centroid; centerX and centerY are
                    // updated afterwards, so each move sends only its increment.
                    if (trackpad) input(RemoteClient.message("mouse", "phase", "scroll", "dx", dx, "dy", dy));
                    else { double[] point = VideoGeometry.point(startX, startY, rect, true); if (point != null) input(RemoteClient.message("scroll", "x", point[0], "y", point[1], "dx", dx, "dy", dy)); }
                    centerX = x; centerY = y;
                } else if (!multi && validTouch && !rightClick) {
                    // Crossing the slop turns the touch into a move and cancels the pending right
                    // click.
                    float x = event.getX(), y = event.getY(); if (!moving && Math.hypot(x - startX, y - startY) > slop) { moving = true; main.removeCallbacks(longPress); }
                    if (moving) {
                        // Screen pixels are scaled to logical units. Example: a 50 px move over a
                        // 1000 px wide video with logicalWidth 2000 sends dx 100. Math.max guards
                        // against a zero-width rect.
                        if (trackpad) input(RemoteClient.message("mouse", "phase", "move", "dx", (x - lastX) * client.logicalWidth / Math.max(1, rect[2]), "dy", (y - lastY) * client.logicalHeight / Math.max(1, rect[3])));
                        else { if (!dragging) { pointer("down", startX, startY, false); dragging = true; } pointer("drag", x, y, true); }
                    }
                    lastX = x; lastY = y;
                }
            }
            case MotionEvent.ACTION_UP -> {
                main.removeCallbacks(longPress);
                // In trackpad mode, a two-finger tap lifted within 350 ms without movement sends a
                // right click; in direct mode, lifting after multi-touch sends nothing.
                if (multi) { if (trackpad && !multiMoved && event.getEventTime() - downTime < 350) input(RemoteClient.message("mouse", "phase", "right")); }
                else if (dragging) pointer("up", event.getX(), event.getY(), true);
                else if (!moving && !rightClick && validTouch) { if (trackpad) input(RemoteClient.message("mouse", "phase", "click")); else pointer("click", event.getX(), event.getY(), false); performClick(); }
                dragging = false; gesture = false;
            }
            case MotionEvent.ACTION_CANCEL -> { cancelInput(); return true; }
            default -> { return true; }
        }
        return true;
    }
    /**
     * Returns the mean x or y of every pointer in the event. Example: x values 10 and 30 give 20.
     */
    private float centroid(MotionEvent event, boolean x) { float value = 0; for (int index = 0; index < event.getPointerCount(); index++) value += x ? event.getX(index) : event.getY(index); return value / event.getPointerCount(); }
    private void input(JSONObject payload) { if (workspaceID == null) client.input(payload); else client.workspaceInput(workspaceID, inputEpoch, payload); }
    private void release() { if (workspaceID == null) client.releaseInput(); else client.workspaceInput(workspaceID, inputEpoch, RemoteClient.message("releaseInput")); }
    /**
     * Zeroing inputEpoch and gesture makes later events in the same sequence only cancel again,
     * until a new ACTION_DOWN.
     */
    @Override public void cancelInput() { main.removeCallbacks(longPress); release(); gesture = false; dragging = false; validTouch = false; inputEpoch = 0; }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) { surface = new Surface(texture); surfaceChanged.accept(surface); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}
    /**
     * The consumer gets null before the Surface is released, and returning true lets the
     * TextureView release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { cancelInput(); surfaceChanged.accept(null); if (surface != null) surface.release(); surface = null; return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { framePresented.run(); }
    @Override protected void onDetachedFromWindow() { cancelInput(); super.onDetachedFromWindow(); }
}
