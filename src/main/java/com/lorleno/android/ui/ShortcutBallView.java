/*
 * Runs a floating overlay that hosts a draggable round button, the quick actions panel it toggles,
 * up to two satellite app-action buttons, an approval panel and a screenshot preview card. Ball
 * touches go through drag(), which either moves the ball once the finger passes the slop or ends
 * in performClick(), which toggles expanded(). The ball's place is kept as 0..1 fractions of its
 * travel range in SharedPreferences, so it can be reapplied to any view size. Each state change
 * (expanding, dragging, new actions, new screenshot) ends in positionAppButtons() or
 * positionPanel(), which recompute visibility and coordinates from the ball's current x and y.
 * Shortcuts are restored from and written back to the "remoteShortcutsV1" preference and laid out
 * two per row; onMeasure sizes the panel from their row count.
 */
package com.lorleno.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorleno.android.R;
import com.lorleno.android.protocol.AppActions;
import com.lorleno.android.protocol.RemoteShortcut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draggable, semi-translucent, collapsed-by-default ball that opens a quick
 * actions panel.
 */
public final class ShortcutBallView extends FrameLayout {
    /**
     * Callbacks for user choices; every touch or click handler in this view calls interaction()
     * before doing anything else.
     */
    public interface Listener {
        /**
         * Receives the tag of a panel button such as "keyboard", "files", "tools", "workspaces",
         * "backspace" or "fullscreen"; "edit" is handled here, and shortcut buttons call
         * shortcut() instead.
         */
        void action(String id);
        /**
         * Default does nothing, so a listener can ignore shortcut taps.
         */
        default void shortcut(RemoteShortcut shortcut) {}

        /**
         * Receives a standard action from a satellite button or an approval action from the
         * approval panel.
         */
        void appAction(AppActions.Action action);

        void interaction();
    }


    private final SharedPreferences prefs;
    private final Listener listener;
    /**
     * When false, only shortcuts whose legacy() is non-null are enabled in the grid.
     */
    private final boolean nativeInput;
    private final boolean workspacesSupported;
    /**
     * Replaced as a whole by shortcuts(); it drives both the grid and the panel height computed in
     * onMeasure.
     */
    private List<RemoteShortcut> shortcuts;
    /**
     * Pixel size of the ball and of each satellite button.
     */
    private final int diameter;
    /**
     * Inset in pixels kept between every floating element and the view edges.
     */
    private final int margin;
    /**
     * Distance the finger must move before a press becomes a drag; never less than 8dp, even if
     * the system slop is smaller.
     */
    private final float slop;

    private final Button ball;
    private final LinearLayout panel;
    private final LinearLayout shortcutGrid;
    private final Button fullscreenButton;
    private final LinearLayout screenshotPanel;
    private final ImageView screenshotImage;
    private final TextView screenshotTitle;
    private final ScrollView approvalPanel;
    private final LinearLayout approvalBody;
    /**
     * Slot i shows appActions.get(i); only the first two standard actions can ever appear.
     */
    private final Button[] appButtons = new Button[2];
    /**
     * The approval list last rendered; updateApprovals compares against it to skip rebuilding
     * identical content.
     */
    private List<AppActions.Action> approvalActions = Collections.emptyList();
    /**
     * Pending flag from the last update; while true, approval buttons ignore clicks.
     */
    private boolean invokingApproval;
    /**
     * Action that occupied each slot at ACTION_DOWN, so a tap whose slot changed during the press
     * is dropped.
     */
    private final AppActions.Action[] pressedActions = new AppActions.Action[2];
    private List<AppActions.Action> appActions = Collections.emptyList();
    private boolean expanded;
    private boolean dragging;
    /**
     * Set by a DOWN in empty space while expanded and held until that gesture's UP or CANCEL.
     */
    private boolean dismissTouch;
    /**
     * Raw screen coordinates at touch-down; the ball moves by the raw delta from here.
     */
    private float downX;
    private float downY;
    /**
     * Ball position at touch-down, the base that the drag delta is added to.
     */
    private float originX;
    private float originY;
    /**
     * Ball position as a fraction 0..1 of the range margin..maxX and margin..maxY, persisted by
     * save().
     */
    private float savedX;
    private float savedY;

    /**
     * Builds the children in add order: panel, screenshot card, ball, approval panel, then
     * satellites. Later children draw above earlier ones until positionPanel() brings the ball to
     * the front.
     */
    public ShortcutBallView(Context ctx, SharedPreferences p, boolean nativeInput,
                            boolean trackpadEnabled, boolean workspaces, Listener l) {
        super(ctx);
        prefs = p;
        listener = l;
        this.nativeInput = nativeInput;
        workspacesSupported = workspaces;
        // Restores shortcuts before renderShortcuts() runs further down; an absent preference is
        // passed as "".
        shortcuts = RemoteShortcut.restore(p.getString("remoteShortcutsV1", ""));
        diameter = dp(52);
        margin = dp(10);
        slop = Math.max(dp(8), ViewConfiguration.get(ctx).getScaledTouchSlop());
        // Defaults sit near the right edge, a little below the middle; fraction() also repairs
        // stored values that are out of range or not finite.
        savedX = fraction(p.getFloat("shortcutBallX", 0.94f));
        savedY = fraction(p.getFloat("shortcutBallY", 0.55f));
        setClipChildren(false);
        setClipToPadding(false);

        panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(12), dp(12), dp(12), dp(12));
        panel.setBackground(shape(0xF5191C20, dp(18), DeskUi.BORDER));
        panel.setElevation(dp(8));
        panel.setVisibility(GONE);
        panel.setClickable(true);
        // Placeholder size; onMeasure overwrites both width and height on every pass.
        addView(panel, new LayoutParams(dp(260), dp(320)));

        LinearLayout systemButtons = new LinearLayout(ctx);
        systemButtons.setBaselineAligned(false);
        systemButtons.setGravity(Gravity.CENTER_VERTICAL);
        Button keyboard = actionButton("Keyboard", "keyboard");
        Button files = actionButton("Files", "files");
        for (Button b : new Button[]{keyboard, files}) {
            b.setTextSize(13);
            b.setBackgroundColor(Color.TRANSPARENT);
            b.setCompoundDrawablePadding(dp(4));
        }
        // Weights 1.3 to 1 give the Keyboard button a wider share of the row than Files.
        systemButtons.addView(keyboard, new LinearLayout.LayoutParams(0, dp(32), 1.3f));
        systemButtons.addView(files, new LinearLayout.LayoutParams(0, dp(32), 1f));
        // Icon-only 32dp squares with empty text, so the content description is their only
        // accessible name.
        for (String tag : new String[]{"tools", "edit"}) {
            Button b = actionButton("", tag);
            b.setBackgroundColor(Color.TRANSPARENT);
            b.setContentDescription(tag.equals("edit") ? "Edit shortcuts" : "Tools");
            systemButtons.addView(b, new LinearLayout.LayoutParams(dp(32), dp(32)));
        }
        LinearLayout.LayoutParams systemParams = new LinearLayout.LayoutParams(-1, dp(32));
        systemParams.bottomMargin = dp(12);
        panel.addView(systemButtons, systemParams);

        // Adds the workspace row only when supported; onMeasure reserves 48dp for it (36dp plus
        // its 12dp margin).
        if (workspacesSupported) {
            LinearLayout.LayoutParams workspaceParams = new LinearLayout.LayoutParams(-1, dp(36));
            workspaceParams.bottomMargin = dp(12);
            panel.addView(actionButton("Switch / add app", "workspaces"), workspaceParams);
        }

        ScrollView shortcutScroll = new ScrollView(ctx);
        shortcutScroll.setFillViewport(false);
        shortcutScroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 gives the scroller whatever the panel has left, so shortcuts
        // scroll when onMeasure caps the panel below its full capacity.
        panel.addView(shortcutScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        shortcutGrid = new LinearLayout(ctx);
        shortcutGrid.setOrientation(LinearLayout.VERTICAL);
        shortcutScroll.addView(shortcutGrid);
        // Requires shortcutGrid to be assigned and shortcuts to be restored first.
        renderShortcuts();

        LinearLayout edit = new LinearLayout(ctx);
        edit.setBaselineAligned(false);
        Button delete = actionButton("Delete", "backspace");
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(0, dp(44), 1);
        deleteParams.rightMargin = dp(8);
        edit.addView(delete, deleteParams);
        // Starts disabled and dimmed; fullscreen(true) enables it.
        fullscreenButton = actionButton("Exit fullscreen", "fullscreen");
        fullscreenButton.setTextColor(DeskUi.BLUE);
        fullscreenButton.setEnabled(false);
        fullscreenButton.setAlpha(.45f);
        fullscreenButton.setBackground(shape(0x200A84FF, dp(10), Color.TRANSPARENT));
        edit.addView(fullscreenButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(-1, dp(44));
        editParams.topMargin = dp(12);
        panel.addView(edit, editParams);

        screenshotPanel = new LinearLayout(ctx);
        screenshotPanel.setOrientation(LinearLayout.VERTICAL);
        screenshotPanel.setGravity(Gravity.CENTER);
        screenshotPanel.setPadding(dp(10), dp(10), dp(10), dp(10));
        screenshotPanel.setBackground(shape(0xEE25272C, dp(14), 0x4DFFFFFF));
        screenshotPanel.setElevation(dp(6));
        screenshotPanel.setVisibility(GONE);
        screenshotPanel.setContentDescription("Send screenshot to the remote ChatGPT input");
        screenshotTitle = DeskUi.text(ctx, "Send screenshot", 11, DeskUi.INK, true);
        screenshotPanel.addView(screenshotTitle);
        screenshotImage = new ImageView(ctx);
        screenshotImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams shotParams = new LinearLayout.LayoutParams(dp(84), dp(96));
        shotParams.topMargin = dp(6);
        shotParams.bottomMargin = dp(6);
        screenshotPanel.addView(screenshotImage, shotParams);
        TextView sendHint = DeskUi.text(ctx, "To ChatGPT", 11, DeskUi.MUTED, false);
        screenshotPanel.addView(sendHint);
        // Reads sendScreenshot at click time, so the runnable most recently passed to screenshot()
        // runs, or the no-op default.
        screenshotPanel.setOnClickListener(v -> {
            listener.interaction();
            sendScreenshot.run();
        });
        // Hidden until screenshot() receives a non-null bitmap.
        addView(screenshotPanel, new LayoutParams(dp(104), dp(156)));

        ball = new Button(ctx);
        ball.setMinWidth(0);
        ball.setMinHeight(0);
        ball.setPadding(dp(15), dp(15), dp(15), dp(15));
        ball.setBackground(DeskUi.ripple(ctx, 0xEE25272C, 26));
        ball.setCompoundDrawableTintList(ColorStateList.valueOf(DeskUi.INK));
        ball.setElevation(dp(6));
        ball.setStateListAnimator(null);
        // Reached through performClick() from drag() when the finger did not travel past the slop.
        ball.setOnClickListener(v -> {
            listener.interaction();
            expanded(!expanded);
        });
        addView(ball, new LayoutParams(diameter, diameter));
        // drag() returns true for every event, so the ball's built-in click detection never runs
        // and clicks come only from performClick().
        ball.setOnTouchListener((v, e) -> drag(e));
        // Adds four move actions for accessibility services; each shifts the saved fraction by
        // 0.15, for example savedX 0.94 moved right gives 1.09, clamped to 1, and moved left gives
        // 0.79.
        ball.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(android.R.attr.label,"Move left"));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(android.R.attr.icon,"Move right"));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(android.R.attr.name,"Move up"));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(android.R.attr.manageSpaceActivity,"Move down"));
            }
            @Override public boolean performAccessibilityAction(View host, int action, Bundle args) {
                // Any other action id keeps the default handling.
                if (action != android.R.attr.label && action != android.R.attr.icon
                        && action != android.R.attr.name && action != android.R.attr.manageSpaceActivity) {
                    return super.performAccessibilityAction(host, action, args);
                }
                listener.interaction();
                // Collapses first so the panel is not left beside the old ball position.
                collapse();
                if (action == android.R.attr.label) savedX = fraction(savedX - .15f);
                if (action == android.R.attr.icon) savedX = fraction(savedX + .15f);
                if (action == android.R.attr.name) savedY = fraction(savedY - .15f);
                if (action == android.R.attr.manageSpaceActivity) savedY = fraction(savedY + .15f);
                // Persists the new fractions, then applies them to the current view size.
                save();
                positionBall();
                return true;
            }
        });

        approvalPanel = new ScrollView(ctx);
        approvalPanel.setFillViewport(false);
        approvalPanel.setBackground(shape(DeskUi.SURFACE, dp(18), DeskUi.BORDER));
        approvalPanel.setElevation(dp(8));
        approvalPanel.setVisibility(GONE);
        approvalPanel.setClickable(true);
        approvalBody = new LinearLayout(ctx);
        approvalBody.setOrientation(LinearLayout.VERTICAL);
        approvalBody.setPadding(dp(8), dp(8), dp(8), dp(8));
        approvalPanel.addView(approvalBody);
        // Placeholder size; onMeasure sizes the approval panel from its content.
        addView(approvalPanel, new LayoutParams(dp(230), dp(160)));
        // Sets the initial icon, description and resting alpha; needs the ball to exist.
        updateBall();

        // Reacts only to size changes. It cancels any drag and reapplies the saved fractions, so
        // the ball keeps its relative place; for example, width 400px, margin 10, diameter 52
        // gives maxX 338, and savedX 0.94 gives x = 10 + 0.94 × 328 ≈ 318.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
            dragging = false;
            positionBall();
            positionPanel();
        });
        // Satellites are added last, so they draw above the panels.
        for (int i = 0; i < appButtons.length; i++) {
            Button app = new Button(ctx);
            appButtons[i] = app;
            app.setMinWidth(0);
            app.setMinHeight(0);
            app.setPadding(dp(15), dp(15), dp(15), dp(15));
            app.setBackground(DeskUi.ripple(ctx, 0xEE25272C, 26));
            app.setElevation(dp(6));
            app.setStateListAnimator(null);
            app.setVisibility(GONE);
            int teamIndex = i;
            // Remembers the slot's action at DOWN. At UP, if the slot was emptied or now holds a
            // different action, it clears the pressed state and consumes the event so no click
            // fires; otherwise it returns false so Button's normal click handling proceeds.
            app.setOnTouchListener((v, e) -> {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                    pressedActions[teamIndex] = teamIndex < appActions.size() ? appActions.get(teamIndex) : null;
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    AppActions.Action pressed = pressedActions[teamIndex];
                    pressedActions[teamIndex] = null;
                    if (pressed == null || teamIndex >= appActions.size()
                            || !pressed.equals(appActions.get(teamIndex))) {
                        v.setPressed(false);
                        return true;
                    }
                }
                if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) pressedActions[teamIndex] = null;
                return false;
            });
            // Bounds check because appActions can shrink between the press and the click.
            app.setOnClickListener(v -> {
                if (teamIndex < appActions.size()) { listener.interaction(); listener.appAction(appActions.get(teamIndex)); }
            });
            addView(app, new LayoutParams(diameter, diameter));
        }
    }

    public boolean isExpanded() { return expanded; }
    public void collapse() { expanded(false); }
    /**
     * Enables the exit button only while fullscreen is on, and collapses the panel in both cases.
     */
    public void fullscreen(boolean on) {
        fullscreenButton.setEnabled(on);
        fullscreenButton.setAlpha(on ? 1f : .45f);
        collapse();
    }

    /**
     * Showing the panel places it at once with whatever size it has already measured, and again in
     * a posted run in case the size changes after it becomes visible.
     */
    private void expanded(boolean value) {
        expanded = value;
        panel.setVisibility(value ? VISIBLE : GONE);
        updateBall();
        if (value) { positionPanel(); panel.post(this::positionPanel); }
        // Satellites and the approval panel are hidden while expanded, so they must be recomputed
        // on every toggle.
        positionAppButtons();
    }

    private void updateBall() {
        ball.setCompoundDrawablesWithIntrinsicBounds(expanded ? R.drawable.ic_close : R.drawable.ic_command, 0, 0, 0);
        ball.setContentDescription(expanded ? "Close quick actions" : "Open quick actions");
        ball.setTooltipText("Drag to reposition");
        // Rests at 0.85 alpha and turns fully opaque while open or being dragged.
        ball.setAlpha(expanded || dragging ? 1f : .85f);
    }

    /**
     * Turns the gesture into either a move or a click; the ball's x and y are its only outputs.
     */
    private boolean drag(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.interaction();
                dragging = false;
                downX = e.getRawX(); downY = e.getRawY();
                originX = ball.getX(); originY = ball.getY();
                ball.setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                // Example at density 2 with an 8dp slop (16px): dx 10, dy 12 gives a distance of
                // about 15.6, still a press; dx 12, dy 12 gives about 17.0, which starts a drag.
                if (!dragging && Math.hypot(dx, dy) > slop) {
                    dragging = true;
                    // Collapses at drag start so the open panel does not stay behind while the
                    // ball moves away.
                    collapse();
                    ball.setPressed(false);
                    updateBall();
                }
                if (dragging) {
                    // Position is the start point plus the delta, clamped so the ball stays within
                    // the margins.
                    ball.setX(clamp(originX + dx, margin, maxX()));
                    ball.setY(clamp(originY + dy, margin, maxY()));
                    positionAppButtons();
                }
                return true;
            case MotionEvent.ACTION_UP:
                ball.setPressed(false);
                // A finished drag saves the new fractions; a press that never passed the slop
                // becomes a click that toggles the panel.
                if (dragging) { rememberPosition(); dragging = false; updateBall(); } else ball.performClick();
                positionAppButtons();
                return true;
            case MotionEvent.ACTION_CANCEL:
                ball.setPressed(false);
                // A cancelled drag keeps the position reached so far but never clicks.
                if (dragging) rememberPosition();
                dragging = false; updateBall(); positionAppButtons();
                return true;
        }
        return true;
    }

    /**
     * Runs only for touches that no child consumed; while collapsed it returns false, so those
     * touches reach the views below.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        // A touch in empty space dismisses the open panel instead of passing
        // through to the views below.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && expanded) {
            listener.interaction();
            dismissTouch = true;
        }
        // Once a dismissal starts, the whole gesture is consumed and the panel collapses at its
        // end.
        if (!dismissTouch) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            collapse();
            dismissTouch = false;
        }
        return true;
    }

    /**
     * Sets the children's layout params from the available size before the FrameLayout measures
     * them.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
        // Panel width is up to 260dp, narrower when the view minus both margins is smaller, and
        // never negative.
        int pw = Math.max(0, Math.min(dp(260), w - margin * 2));
        int availableHeight = h - margin * 2;
        panel.getLayoutParams().width = pw;
        // Adapt the fixed quick actions panel to the number of configured
        // shortcuts instead of reserving an empty band for every potential row.
        int fixedHeight = workspacesSupported ? 48 : 0;
        // The 124dp covers the system row (32 + 12), the edit row (12 + 44) and the panel's
        // padding (24). Example: with workspaces and 5 shortcuts, rows = 3 and gaps = 2, so the
        // height is dp(48 + 124 + 132 + 16) = dp(320).
        fixedHeight += 124;
        int rows = (shortcuts.size() + 1) / 2;
        int rowGaps = Math.max(0, rows - 1);
        int capacity = dp(fixedHeight + rows * 44 + rowGaps * 8);
        // Capped by the available height; the scrolling grid absorbs the shortfall.
        panel.getLayoutParams().height = Math.max(0, Math.min(capacity, availableHeight));
        // Width is limited to 250dp and to the view width minus 82dp, but never below 120dp.
        int approvalWidth = Math.max(dp(120), Math.min(dp(250), w - dp(82)));
        approvalPanel.getLayoutParams().width = approvalWidth;
        // Measures the body at the exact width with unbounded height to learn its natural content
        // height.
        approvalBody.measure(MeasureSpec.makeMeasureSpec(approvalWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Height follows the content, capped at 300dp and the available height, with a 70dp floor
        // that applies even when the view is shorter.
        approvalPanel.getLayoutParams().height = Math.max(dp(70),
            Math.min(approvalBody.getMeasuredHeight(), Math.min(dp(300), h - margin * 2)));
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Repositions the panel and satellites after every layout, because their placement depends on
     * the newly measured sizes.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        positionPanel();
        positionAppButtons();
    }

    /**
     * Largest ball x that keeps the right margin; it never drops below margin, so a tiny view
     * gives zero travel.
     */
    private float maxX() { return Math.max(margin, getWidth() - margin - diameter); }
    private float maxY() { return Math.max(margin, getHeight() - margin - diameter); }
    /**
     * Inverse of rememberPosition(): maps the saved fractions onto the current travel range.
     */
    private void positionBall() {
        ball.setX(margin + savedX * (maxX() - margin));
        ball.setY(margin + savedY * (maxY() - margin));
        positionAppButtons();
    }

    /**
     * Splits incoming actions into approvals, which go to the approval panel, and standard
     * actions, whose first two become satellites. A pending update disables every button.
     */
    public void appActions(List<AppActions.Action> actions, boolean pending) {
        List<AppActions.Action> standard = new ArrayList<>();
        List<AppActions.Action> approvals = new ArrayList<>();
        for (AppActions.Action action : actions) {
            if (action.isApproval()) approvals.add(action);
            else standard.add(action);
        }
        appActions = List.copyOf(standard);
        updateApprovals(approvals, pending);
        for (int i = 0; i < appButtons.length; i++) {
            if (i >= appActions.size()) continue;
            AppActions.Action action = appActions.get(i);
            Button button = appButtons[i];
            // Unknown operations fall back to the close icon.
            int icon = switch (action.operation) {
                case "startDictation" -> R.drawable.ic_dictation;
                case "stopDictation" -> R.drawable.ic_stop;
                case "startVoiceChat" -> R.drawable.ic_voice_waveform;
                default -> R.drawable.ic_close;
            };
            boolean voiceChat = action.operation.equals("startVoiceChat");
            // Voice chat gets a fixed white tint, stop actions a red tint, and all others the blue
            // accent.
            int tint = voiceChat ? 0xFFFFFFFF
                : action.isStop() ? 0xFFBC3B42 : DeskUi.BLUE;
            button.setCompoundDrawables(DeskUi.drawable(getContext(), icon, tint, 22), null, null, null);
            button.setCompoundDrawableTintList(ColorStateList.valueOf(tint));
            Drawable bubbleBackground = DeskUi.ripple(getContext(), 0xEE25272C, 26);
            // Voice chat draws a filled rounded shape over the bubble, inset 10dp on each side.
            if (voiceChat) {
                LayerDrawable layered = new LayerDrawable(new Drawable[]{
                    bubbleBackground,
                    DeskUi.shape(getContext(), 0xFF2C69C2, 16, Color.TRANSPARENT)
                });
                layered.setLayerInset(1, dp(10), dp(10), dp(10), dp(10));
                bubbleBackground = layered;
            }
            button.setBackground(bubbleBackground);
            button.setContentDescription(action.title());
            button.setTooltipText(action.title());
            button.setEnabled(action.enabled && !pending);
            button.setAlpha(action.enabled && !pending ? .95f : .45f);
        }
        // Applies the new count and appearance to visibility and placement; this also reattaches
        // the screenshot card if updateApprovals removed it.
        positionAppButtons();
    }

    /**
     * Rebuilds the approval buttons only when the list or the pending flag changed.
     */
    private void updateApprovals(List<AppActions.Action> updated, boolean pending) {
        if (approvalActions.equals(updated) && invokingApproval == pending) return;
        approvalActions = List.copyOf(updated);
        invokingApproval = pending;
        // Also detaches the screenshot card when it is hosted inside the body;
        // positionAppButtons() later reattaches it.
        approvalBody.removeAllViews();
        // The heading appears only when there is more than one option.
        if (approvalActions.size() > 1) {
            TextView heading = new TextView(getContext());
            heading.setText("ChatGPT approval");
            heading.setTextSize(15);
            heading.setTypeface(null, android.graphics.Typeface.BOLD);
            heading.setTextColor(0xFFDEE8F5);
            heading.setPadding(dp(4), 0, dp(4), 0);
            approvalBody.addView(heading);
        }
        for (AppActions.Action action : approvalActions) {
            Button button = new Button(getContext());
            button.setAllCaps(false);
            button.setTextSize(14);
            button.setText(action.approvalLabel());
            button.setTextSize(16f);
            button.setTextColor(DeskUi.INK);
            button.setIncludeFontPadding(false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setPadding(dp(12), dp(10), dp(12), dp(10));
            button.setMinWidth(0);
            button.setMinHeight(dp(60));
            button.setStateListAnimator(null);
            DeskUi.leadingIcon(button, approvalIcon(action.operation));
            button.setContentDescription(action.approvalLabel());
            // The tag joins "appAction-" with the action id, identifying the button by its action.
            button.setTag("appAction-" + action.id());
            boolean enabled = action.enabled && !pending;
            button.setBackground(DeskUi.ripple(getContext(), DeskUi.SURFACE, 12));
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1f : .45f);
            button.setOnClickListener(v -> {
                // Ignores clicks while the panel is open, during a drag, while a request is
                // pending, or when the action is no longer offered.
                if (!expanded && !dragging && !invokingApproval && approvalActions.contains(action)) {
                    listener.interaction(); listener.appAction(action);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            // Spacing goes above every child after the first, including the first button when
            // there is a heading.
            if (approvalBody.getChildCount() > 0) params.topMargin = dp(8);
            approvalBody.addView(button, params);
        }
        // The approval panel's height is computed in onMeasure from this content, so a new pass is
        // needed.
        requestLayout();
    }

    /**
     * Any operation not listed gets the shield icon.
     */
    private int approvalIcon(String operation) {
        return switch (operation) {
            case "allowConversation" -> R.drawable.ic_voice_chat;
            case "allowAlways", "allowAlwaysApp" -> R.drawable.ic_infinity;
            case "allowSimilarCommands" -> R.drawable.ic_terminal;
            case "allowAllEdits" -> R.drawable.ic_file;
            case "allowForSite", "allowAllSites" -> R.drawable.ic_globe;
            case "approvalOptions" -> R.drawable.ic_chevron_down;
            default -> R.drawable.ic_shield;
        };
    }

    /**
     * The screenshot card lives inside the approval body when both are shown, and directly in this
     * view otherwise. After each move, the approval panel and satellites are recomputed from the
     * ball.
     */
    private void positionAppButtons() {
        boolean actionPanelVisible = !expanded && !dragging && !approvalActions.isEmpty()
            && screenshotPanel.getVisibility() == VISIBLE;
        ViewGroup layer = actionPanelVisible ? approvalBody : this;
        if (screenshotPanel.getParent() != layer) {
            if (screenshotPanel.getParent() instanceof ViewGroup parent)
                parent.removeView(screenshotPanel);
            // Resets the translation, because coordinates from the old parent mean nothing in the
            // new one.
            screenshotPanel.setX(0); screenshotPanel.setY(0);
            if (actionPanelVisible) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(104), dp(156));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = dp(8);
                layer.addView(screenshotPanel, params);
            }
            else layer.addView(screenshotPanel, new LayoutParams(dp(104), dp(156)));
            requestLayout();
        }
        positionScreenshot();
        // The approval panel shows only while collapsed and not dragging, and only when approvals
        // exist.
        approvalPanel.setVisibility(!expanded && !dragging && !approvalActions.isEmpty() ? VISIBLE : GONE);
        if (approvalPanel.getVisibility() == VISIBLE) {
            float panelWidth = approvalPanel.getMeasuredWidth();
            float panelHeight = approvalPanel.getMeasuredHeight();
            // Opens on the side facing the screen center: with width 400 and the ball at x 318,
            // which is at least 200, the panel goes to x = 318 − 8 − panelWidth. It is vertically
            // centered on the ball and then clamped.
            float nextX = ball.getX() >= getWidth() / 2f
                ? ball.getX() - dp(8) - panelWidth : ball.getX() + diameter + dp(8);
            approvalPanel.setX(clamp(nextX, margin, Math.max(margin, getWidth() - margin - panelWidth)));
            float nextY = ball.getY() + diameter / 2f - panelHeight / 2f;
            approvalPanel.setY(clamp(nextY, margin, Math.max(margin, getHeight() - margin - panelHeight)));
        }
        // Satellite offsets come from AppActions.offsets, with a spacing of one diameter plus 8dp.
        float[][] offsets = AppActions.offsets(ball.getX(), ball.getY(), margin, margin,
            maxX(), maxY(), appActions.size(), diameter + dp(8));
        for (int i = 0; i < appButtons.length; i++) {
            if (appButtons[i] == null) continue;
            // A satellite shows only while collapsed and not dragging, and only when AppActions
            // returned an offset for its index.
            boolean visible = !expanded && !dragging && i < offsets.length;
            appButtons[i].setVisibility(visible ? VISIBLE : GONE);
            if (visible) {
                appButtons[i].setX(ball.getX() + offsets[i][0]);
                appButtons[i].setY(ball.getY() + offsets[i][1]);
            }
        }
    }

    /**
     * Prefers the left of the ball, vertically centered. If that crosses the left margin it tries
     * the right; if that also overflows, it centers horizontally above the ball, or below it when
     * there is no room above.
     */
    private void positionPanel() {
        if (!expanded) return;
        float pw = panel.getMeasuredWidth(), ph = panel.getMeasuredHeight();
        float centerX = ball.getX() + diameter / 2f, centerY = ball.getY() + diameter / 2f;
        float x = ball.getX() - margin - pw;
        float y = centerY - ph / 2f;
        // Example with width 400, pw 260 and margin 10: a ball at x 318 gives 318 − 10 − 260 = 48,
        // so the panel sits left; a ball at x 10 gives −260, so it moves right to 72, which ends
        // at 332, within 390.
        if (x < margin) {
            x = ball.getX() + diameter + margin;
            if (x + pw > getWidth() - margin) {
                x = centerX - pw / 2f; y = ball.getY() - margin - ph;
                if (y < margin) y = ball.getY() + diameter + margin;
            }
        }
        panel.setX(clamp(x, margin, Math.max(margin, getWidth() - margin - pw)));
        panel.setY(clamp(y, margin, Math.max(margin, getHeight() - margin - ph)));
        // Keeps the ball drawn above the panel so it can still be tapped to close it.
        ball.bringToFront();
    }

    /**
     * The zero-range checks avoid dividing by zero; example: x 318 with range 10..338 gives (318 −
     * 10) / 328 ≈ 0.94.
     */
    private void rememberPosition() {
        savedX = maxX() == margin ? 0 : fraction((ball.getX() - margin) / (maxX() - margin));
        savedY = maxY() == margin ? 0 : fraction((ball.getY() - margin) / (maxY() - margin));
        save();
    }

    /**
     * apply() writes the preferences asynchronously, without blocking the touch handler.
     */
    private void save() { prefs.edit().putFloat("shortcutBallX", savedX).putFloat("shortcutBallY", savedY).apply(); }
    /**
     * NaN or infinite values become 0.5; all others are clamped to 0..1.
     */
    private float fraction(float v) { return Float.isFinite(v) ? clamp(v, 0, 1) : .5f; }
    private float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Rounds to the nearest pixel: 52dp at density 2.625 gives (int)(136.5 + 0.5) = 137.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private Runnable sendScreenshot = () -> {};
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(radius);
        // Passing Color.TRANSPARENT as the stroke means no border is drawn.
        if (stroke != Color.TRANSPARENT) d.setStroke(dp(1), stroke);
        return d;
    }

    /**
     * A null image hides the card. While sending, the card is disabled, dimmed and retitled. The
     * tap runnable is replaced on every call.
     */
    public void screenshot(Bitmap image, boolean sending, Runnable tap) {
        sendScreenshot = tap;
        screenshotImage.setImageBitmap(image);
        screenshotPanel.setVisibility(image == null ? GONE : VISIBLE);
        screenshotTitle.setText(sending ? "Sending…" : "Send screenshot");
        screenshotPanel.setEnabled(!sending);
        screenshotPanel.setAlpha(sending ? .65f : 1f);
        positionAppButtons();
        requestLayout();
    }

    /**
     * Runs only when the card is a direct child; inside the approval body, the LinearLayout places
     * it.
     */
    private void positionScreenshot() {
        if (screenshotPanel == null || screenshotPanel.getVisibility() != VISIBLE
                || screenshotPanel.getParent() != this) return;
        // Like the approval panel, the card opens toward the screen center and is vertically
        // centered on the ball.
        float preferred = ball.getX() >= getWidth() / 2f
            ? ball.getX() - dp(10) - dp(104) : ball.getX() + diameter + dp(10);
        float y = ball.getY() + diameter / 2f - dp(156) / 2f;
        // When open, the card avoids the panel: it goes above if there is room, below if there is
        // not, and otherwise beside the panel at its top. Example at density 1: panel y 200 ≥ 156
        // + 20, so y = 200 − 156 − 10 = 34.
        if (expanded) {
            if (panel.getY() >= dp(156) + margin * 2) {
                y = panel.getY() - dp(156) - margin;
            } else if (panel.getY() + panel.getHeight() + margin + dp(156) <= getHeight() - margin) {
                y = panel.getY() + panel.getHeight() + margin;
            } else {
                preferred = panel.getX() >= dp(104) + margin * 2
                    ? panel.getX() - dp(104) - margin
                    : panel.getX() + panel.getWidth() + margin;
                y = panel.getY();
            }
        }
        screenshotPanel.setX(clamp(preferred, margin,
            Math.max(margin, getWidth() - margin - dp(104))));
        screenshotPanel.setY(clamp(y, margin,
            Math.max(margin, getHeight() - margin - dp(156))));
    }

    public void trackpad(boolean enabled) {
    }

    /**
     * Copies the list, persists its encoding, rebuilds the grid and requests a layout, because the
     * panel height depends on the count.
     */
    public void shortcuts(List<RemoteShortcut> updated) {
        shortcuts = new ArrayList<>(updated);
        prefs.edit().putString("remoteShortcutsV1", RemoteShortcut.encode(updated)).apply();
        renderShortcuts();
        requestLayout();
    }

    /**
     * Lays out two buttons per row with 8dp gaps. Example with 3 shortcuts: row 0 holds items 0
     * and 1 with a bottom margin (2 < 3); row 2 holds item 2 plus a spacer and no margin.
     */
    private void renderShortcuts() {
        shortcutGrid.removeAllViews();
        for (int i = 0; i < shortcuts.size(); i += 2) {
            LinearLayout row = new LinearLayout(getContext());
            row.setBaselineAligned(false);
            for (int j = i; j < Math.min(i + 2, shortcuts.size()); j++) {
                RemoteShortcut item = shortcuts.get(j);
                Button button = actionButton(item.title(), "shortcut");
                button.setTag("floatingShortcut-" + item.id);
                boolean enabled = nativeInput || item.legacy() != null;
                button.setEnabled(enabled);
                button.setAlpha(enabled ? 1f : .4f);
                // Replaces actionButton's click handler, so shortcut taps call shortcut() instead
                // of action("shortcut").
                button.setOnClickListener(v -> { listener.interaction(); listener.shortcut(item); });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1f);
                // Only the first button of a pair gets a right margin.
                if (j == i) params.rightMargin = dp(8); row.addView(button, params);
            }
            // An odd last item gets an empty weighted spacer, so it stays half width.
            if (i + 1 == shortcuts.size()) row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, dp(44), 1f));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(44));
            if (i + 2 < shortcuts.size()) params.bottomMargin = dp(8);
            shortcutGrid.addView(row, params);
        }
    }

    /**
     * Builds a panel button whose tag is the id. The icon is chosen by id; ids without one, such
     * as "shortcut", get no icon.
     */
    private Button actionButton(String title, String id) {
        Button button = new Button(getContext());
        button.setText(title); button.setTextSize(14); button.setTextColor(DeskUi.INK);
        button.setAllCaps(false); button.setIncludeFontPadding(false);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
        button.setPadding(dp(4), 0, dp(4), 0); button.setMaxLines(2); button.setElevation(0); button.setStateListAnimator(null);
        button.setBackground(DeskUi.ripple(getContext(), 0x12FFFFFF, 10));
        button.setTag(id);
        int icon = id.equals("keyboard") ? R.drawable.ic_keyboard : id.equals("files") ? R.drawable.ic_folder
                : id.equals("tools") ? R.drawable.ic_tools : id.equals("edit") ? R.drawable.ic_edit
                : id.equals("workspaces") ? R.drawable.ic_workspaces : id.equals("backspace") ? R.drawable.ic_backspace
                : id.equals("fullscreen") ? R.drawable.ic_fullscreen_exit : 0;
        if (icon != 0) {
            button.setCompoundDrawables(DeskUi.drawable(getContext(), icon,
                id.equals("fullscreen") ? DeskUi.BLUE : DeskUi.INK, 20), null, null, null);
            button.setCompoundDrawablePadding(dp(4));
        }
        button.setOnClickListener(v -> {
            listener.interaction();
            // "edit" collapses and opens the editor on the current list; the edited list comes
            // back through shortcuts().
            if (id.equals("edit")) {
                collapse();
                new ShortcutEditorDialog(getContext(), shortcuts, this::shortcuts).show();
            } else {
                // "backspace" is the only listed id that leaves the panel open after notifying the
                // listener.
                if (id.equals("files") || id.equals("tools") || id.equals("workspaces")
                        || id.equals("keyboard") || id.equals("fullscreen")) collapse();
                listener.action(id);
            }
        });
        return button;
    }
}
