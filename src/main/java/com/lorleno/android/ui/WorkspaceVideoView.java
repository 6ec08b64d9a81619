/*
 * Shows a strip of tabs above a stack of full-size panes, with one tab and one pane per workspace
 * video stream, keyed by stream id. configure creates or rebuilds a Slot for a stream, and receive
 * routes encoded data to that slot's decoder only when the generation matches. select restyles
 * every tab from the client's workspace list and brings the chosen pane to the front. Each Slot
 * owns a VideoDecoder whose callbacks are posted to the UI thread and dropped once the slot is
 * closed or replaced, or its decoder has moved to a newer generation. cancelInput, trackpad and
 * videoSize pass on to the slots' control surfaces.
 */
package com.lorleno.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleno.android.R;
import com.lorleno.android.RemoteClient;
import com.lorleno.android.protocol.WorkspaceStreams;
import com.lorleno.android.video.VideoDecoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/** Native container for one video stream per connected host workspace. */
public final class WorkspaceVideoView extends LinearLayout implements VideoControl {
  private final RemoteClient client;
  private final LinearLayout tabRow;
  private final HorizontalScrollView tabs;
  private final Button add;
  private final FrameLayout canvas, panes;
  /**
   * Keyed by stream id; iteration follows insertion order, which is the order in which tabs were
   * appended.
   */
  private final Map<String, Slot> slots = new LinkedHashMap<>();
  /**
   * Id last passed to select; it may name an id with no slot, in which case videoSize does
   * nothing.
   */
  private String selected;
  /**
   * Effective trackpad mode, already masked by the host capability; each new Slot's surface starts
   * with it.
   */
  private boolean trackpad;

  public WorkspaceVideoView(Context context, RemoteClient client, Runnable onAdd) {
    super(context);
    this.client = client;
    setOrientation(VERTICAL);
    setBackgroundColor(DeskUi.BACKGROUND);
    LinearLayout topBar = new LinearLayout(context);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    topBar.setBackgroundColor(DeskUi.SURFACE);
    tabs = new HorizontalScrollView(context);
    tabs.setHorizontalScrollBarEnabled(false);
    tabs.setContentDescription("Connected screens");
    tabRow = new LinearLayout(context);
    tabRow.setGravity(Gravity.CENTER_VERTICAL);
    tabRow.setPadding(dp(8), dp(4), dp(8), dp(4));
    tabs.addView(tabRow);
    // Zero width with weight 1 lets the tab strip take all width left beside the fixed 48dp add
    // button.
    topBar.addView(tabs, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    add =
        DeskUi.iconButton(context, R.drawable.ic_plus, context.getString(R.string.add_workspace),
            onAdd);
    add.setTag("add-workspace");
    // Replaces the click handler so a dimmed, disabled button ignores taps.
    add.setOnClickListener(v -> { if (add.isEnabled()) onAdd.run(); });
    LayoutParams addParams = new LayoutParams(dp(48), dp(48));
    addParams.rightMargin = dp(4);
    topBar.addView(add, addParams);
    addView(topBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
    canvas = new FrameLayout(context);
    panes = new FrameLayout(context);
    canvas.addView(panes, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Zero height with weight 1 gives the canvas all height below the 52dp top bar.
    addView(canvas, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    updateState();
  }

  /**
   * The add button is hidden when the host cannot add workspaces. Otherwise it is enabled only
   * while connected, not starting, and below the limit; with a limit of 4 and 4 workspaces it
   * stays visible but drawn at 40% alpha.
   */
  public void updateState() {
    add.setVisibility(client.canAddWorkspaces() ? View.VISIBLE : View.GONE);
    boolean enabled = client.connected && client.canAddWorkspaces() && !client.starting
        && client.workspaces.length() < client.workspaceLimit();
    add.setEnabled(enabled);
    add.setAlpha(enabled ? 1 : .4f);
  }

  public android.widget.FrameLayout videoCanvas() { return canvas; }

  /**
   * Streams are compared by identity: a different Stream object under an existing id tears the old
   * slot down and builds a fresh decoder and views. The same object is only reconfigured.
   * Reselecting the client's displayed workspace gives a new tab its title and styling.
   */
  public void configure(WorkspaceStreams.Stream stream) {
    Slot slot = slots.get(stream.id);
    if (slot != null && slot.stream != stream) { remove(stream.id); slot = null; }
    if (slot == null) {
      slot = new Slot(stream);
      slots.put(stream.id, slot);
      panes.addView(slot.pane, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      LayoutParams tabParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
      tabParams.rightMargin = dp(8);
      tabRow.addView(slot.tab, tabParams);
    }
    slot.configure();
    select(client.displayedWorkspaceID);
  }

  public void receive(String id, long generation, byte[] data) {
    Slot slot = slots.get(id);
    // Data tagged with another generation than the slot's stream is dropped, so bytes meant for a
    // replaced stream never reach the new decoder.
    if (slot != null && slot.stream.generation == generation) slot.decoder.receive(data);
  }
  /**
   * The map entry goes first, so decoder callbacks, which check slots.get(id) == this slot, stop
   * acting.
   */
  public void remove(String id) { Slot slot = slots.remove(id); if (slot != null) slot.close(); }

  /**
   * Input is cancelled only when the selection actually changes, so reselecting the same id keeps
   * a gesture in progress.
   */
  public void select(String id) {
    updateState();
    boolean changed = !Objects.equals(selected, id);
    if (changed) cancelInput();
    selected = id;
    for (Slot slot : slots.values()) {
      String title = "App";
      boolean singleApp = false;
      // Linear scan per slot; with no match the tab keeps the title "App" and no close button, and
      // with several matches the last wins.
      for (int index = 0; index < client.workspaces.length(); index++) {
        JSONObject workspace = client.workspaces.optJSONObject(index);
        if (workspace != null && workspace.optString("id").equals(slot.stream.id)) {
          title = client.workspaceTitle(workspace);
          JSONObject configuration = workspace.optJSONObject("configuration");
          // The close button is shown only for workspaces whose configuration selection is
          // "application".
          singleApp = configuration != null
              && configuration.optString("selection").equals("application");
        }
      }
      boolean active = slot.stream.id.equals(id);
      slot.title.setText(title);
      slot.title.setContentDescription(title);
      slot.title.setSelected(active);
      slot.title.setCompoundDrawables(DeskUi.drawable(getContext(),
          active ? R.drawable.ic_check_circle : R.drawable.ic_window, DeskUi.INK, 18),
          null, null, null);
      slot.tab.setBackground(DeskUi.ripple(getContext(), active ? 0xFF173B5C : 0xFF25272C, 8));
      slot.close.setContentDescription("Remove " + title);
      slot.close.setVisibility(singleApp ? View.VISIBLE : View.GONE);
      slot.title.setPadding(dp(10), 0, singleApp ? dp(6) : dp(10), 0);
      // Inactive panes stay attached but transparent and hidden from accessibility rather than
      // being removed.
      slot.pane.setAlpha(active ? 1 : 0);
      slot.pane.setImportantForAccessibility(active
          ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
          : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      if (active) {
        slot.pane.bringToFront();
        // Posted so the tab has been laid out; the strip scrolls to reveal it only when the
        // selection changed.
        if (changed) slot.tab.post(() -> slot.tab.requestRectangleOnScreen(
            new Rect(0, 0, slot.tab.getWidth(), slot.tab.getHeight()), true));
      }
    }
  }

  /**
   * Converts dp to pixels, e.g. density 2.75 gives dp(48) = 132.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  @Override public void cancelInput() { for (Slot slot : slots.values()) slot.surface.cancelInput(); }
  @Override public void trackpad(boolean enabled) {
    // Requesting trackpad mode on a host without "relativeMouse" stores false.
    trackpad = enabled && client.capabilities.contains("relativeMouse");
    for (Slot slot : slots.values()) slot.surface.trackpad(trackpad);
  }
  @Override public boolean trackpad() { return trackpad; }
  /**
   * Applies only to the selected slot's surface.
   */
  @Override public void videoSize(int width, int height) {
    Slot slot = slots.get(selected);
    if (slot != null) slot.surface.videoSize(width, height);
  }

  /**
   * Iterates over a copy because remove mutates the map.
   */
  public void close() { for (String id : new ArrayList<>(slots.keySet())) remove(id); }

  /**
   * One stream's decoder, pane, tab and control surface; closed is set once by close and guards
   * every late callback.
   */
  private final class Slot {
    final WorkspaceStreams.Stream stream;
    final VideoDecoder decoder;
    final FrameLayout pane;
    final LinearLayout tab;
    final TextView title;
    final Button close;
    final ControlSurface surface;
    boolean closed;

    Slot(WorkspaceStreams.Stream stream) {
      this.stream = stream;
      decoder = new VideoDecoder(new VideoDecoder.Listener() {
        // Each decoder callback is posted to the UI thread and runs only if this slot is open,
        // still the map's entry for its id, and the callback's generation is still the decoder's
        // current one; stale callbacks from before a reconfigure are discarded.
        private void current(int generation, Runnable action) {
          post(() -> {
            if (closed || decoder.generation() != generation || slots.get(stream.id) != Slot.this) return;
            action.run();
          });
        }
        @Override public void keyframe(int generation) {
          // Requests to the client carry the stream's generation, not the decoder's internal
          // counter.
          current(generation,
              () -> client.requestWorkspaceKeyframe(stream.id, stream.generation));
        }
        @Override public void rendered(int generation) {
          current(generation, () -> client.workspaceRendered(stream.id, stream.generation));
        }
        @Override public void size(int generation, int width, int height) {
          current(generation, () -> surface.videoSize(width, height));
        }
        @Override public void failed(int generation, String message) {
          current(generation, () -> client.workspaceVideoFailed(stream.id, stream.generation, message));
        }
      });
      pane = new FrameLayout(getContext());
      pane.setBackgroundColor(DeskUi.BACKGROUND);
      pane.setTag("workspace-pane-" + stream.id);
      // The callback given to ControlSurface reports the workspace rendered while stream.presented
      // is false, under the same guards as the decoder callbacks but without a generation check.
      surface = new ControlSurface(getContext(), client, decoder::surface, stream.id, () -> {
        if (!closed && slots.get(stream.id) == Slot.this && !stream.presented)
          client.workspaceRendered(stream.id, stream.generation);
      });
      // Copies the current mode so a slot created after trackpad(...) matches the others.
      surface.trackpad(trackpad);
      pane.addView(surface, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      tab = new LinearLayout(getContext());
      tab.setGravity(Gravity.CENTER_VERTICAL);
      title = DeskUi.text(getContext(), "App", 14, DeskUi.INK, false);
      title.setTag("workspace-" + stream.id);
      title.setSingleLine();
      title.setEllipsize(TextUtils.TruncateAt.END);
      title.setGravity(Gravity.CENTER_VERTICAL);
      title.setPadding(dp(10), 0, dp(6), 0);
      title.setMaxWidth(dp(220));
      title.setCompoundDrawablePadding(dp(6));
      title.setFocusable(true);
      // Tapping only asks the client to activate; the highlight changes when select is called
      // later.
      title.setOnClickListener(v -> client.activateWorkspace(stream.id));
      tab.addView(title, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
      close = DeskUi.iconButton(getContext(), R.drawable.ic_close, "Remove App",
          () -> client.removeWorkspace(stream.id));
      close.setTag("workspace-close-" + stream.id);
      // Both minimum heights are zeroed so the button fits the 44dp tab.
      close.setMinHeight(0);
      close.setMinimumHeight(0);
      close.setCompoundDrawables(null,
          DeskUi.drawable(getContext(), R.drawable.ic_close, DeskUi.INK, 18), null, null);
      tab.addView(close, new LinearLayout.LayoutParams(dp(40), dp(44)));
    }

    /**
     * The surface is sized from the stream's declared size first; the decoder may later report a
     * cropped size through size().
     */
    void configure() {
      surface.videoSize(stream.width, stream.height);
      decoder.configure(stream.codec, stream.width, stream.height);
    }

    /**
     * closed is set before anything else so queued callbacks bail out; decoder.close also ends its
     * worker thread.
     */
    void close() {
      closed = true;
      surface.cancelInput();
      panes.removeView(pane);
      tabRow.removeView(tab);
      decoder.close();
    }
  }
}
