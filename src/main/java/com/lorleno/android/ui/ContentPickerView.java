/*
 * Builds a scrollable panel where the user picks what to stream from a remote computer: mirror a
 * display, stream one or more app windows, or open one app window as a three-pane layout, then
 * tunes size, frame rate, quality and codec. Every choice is written into draft, a private copy of
 * the incoming SessionConfig that the constructor first adjusts to the host's capability strings.
 * Host data arrives through catalog, setWorkspaces and appIcon, and each of the first two ends by
 * rebuilding the list and start state in renderWindows. Mode and setting changes run through
 * setMode and updateSettings, and CaptureSizePreferences keeps one remembered size per mode.
 * Pressing start validates a copy of draft and hands the Listener one config per selected app.
 */
package com.lorleno.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorleno.android.R;
import com.lorleno.android.protocol.RemoteAppIcons;
import com.lorleno.android.protocol.RemoteWorkspaces;
import com.lorleno.android.protocol.ResolutionPresets;
import com.lorleno.android.protocol.SessionConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view owns its whole widget tree, builds it in the constructor and keeps it in sync with
 * draft by calling updateModes, updateSettings and renderWindows after each change.
 */
public final class ContentPickerView extends LinearLayout {
    /**
     * The array order is shared with MODE_TITLES and the modes buttons, so index 0 is display, 1
     * is application and 2 is appPanels; calls such as setMode(1) depend on this order.
     */
    private static final String[] MODES = {"display", "application", "appPanels"};
    private static final int[] MODE_TITLES = {R.string.capture_mode_desktop,
            R.string.capture_mode_app_windows, R.string.capture_mode_app_split};
    /**
     * Index 3 ("custom") is the only quality that shows the bitrate and scale controls, and the
     * titles array must stay parallel to this one.
     */
    private static final String[] QUALITY = {"economy", "balanced", "high", "custom"};
    private static final String[] QUALITY_TITLES = {"Economy", "Balanced", "High", "Custom"};

    /**
     * refresh is wired to the refresh icon in the list heading, and start receives the configs
     * built in start(), one per selected app in application mode.
     */
    public interface Listener {
        void refresh();
        void start(List<SessionConfig> configs);
    }

    private final Listener listener;
    private final RemoteAppIcons appIcons;
    private final Set<String> capabilities;
    /**
     * Every handler mutates this copy, and the listener only ever receives further copies of it.
     */
    private final SessionConfig draft;
    /**
     * Per-mode width and height store, written on every updateSettings call, before a mode switch
     * and on start.
     */
    private final CaptureSizePreferences sizes;
    /**
     * Holds the most recent dialog opened by choose, so chooseSize can reach its list right after
     * opening it and onDetachedFromWindow can dismiss it.
     */
    private AlertDialog choiceDialog;
    private List<ResolutionPresets.Preset> sizePresets = new ArrayList<>();
    private final int[] rates;
    /**
     * Stays false until the first catalog call, which keeps reconcileSelection from pruning a
     * restored selection against an empty window list and picks the "Loading" empty-list text.
     */
    private boolean catalogLoaded;
    private ResolutionPresets.DeviceType deviceType = ResolutionPresets.DeviceType.PHONE;
    private ResolutionPresets.Size currentScreen;
    /**
     * True when the size presets are built for landscape; it is reset from the screen's shape only
     * when the measured screen changes, so a manual orientation pick survives later refreshes.
     */
    private boolean landscapePresets;
    /**
     * Set while syncSizeFields writes the width and height fields, so the text watcher does not
     * read those programmatic edits back into draft.
     */
    private boolean restoringSize;
    /**
     * Maps a bundle ID to the icon views of the current list so appIcon can swap in a bitmap that
     * arrives later; it is cleared on every render.
     */
    private final Map<String, List<ImageView>> visibleAppIcons = new HashMap<>();

    private final TextView modeHelp, settingsSummary, selectionSummary;
    private final LinearLayout settings, listHeading, windowList;
    private final LinearLayout displaySettings;
    private final Button[] modes = new Button[3];
    private final EditText width, height, bitRate, search;
    private final Button start, orientationChoice, sizeChoice, fpsChoice, qualityChoice, scaleChoice;
    private final LinearLayout customSize, customQuality;
    private final CheckBox hevc;
    private final boolean streamTuning;
    private JSONArray displays = new JSONArray();
    private final List<JSONObject> windows = new ArrayList<>();
    /**
     * Insertion order matters: start uses the first ID as the template's windowID and emits
     * configs in this order, and reconcileSelection trims from the end.
     */
    private final LinkedHashSet<Long> selectedAppIDs = new LinkedHashSet<>();
    private JSONArray connectedWorkspaces = new JSONArray();
    /**
     * Free app slots, clamped to 0..4 by setWorkspaces; 4 until the host reports otherwise.
     */
    private int appCapacity = 4;

    public ContentPickerView(Context context, SessionConfig config, Set<String> capabilities,
                             boolean allowHEVC, RemoteAppIcons appIcons, Listener listener) {
        this(context, config, capabilities, allowHEVC, appIcons, listener, new CaptureSizePreferences(context));
    }

    /**
     * Normalizes draft before building any widget, since the widgets' initial text, visibility and
     * enabled state are read from it.
     */
    public ContentPickerView(Context context, SessionConfig config, Set<String> capabilities,
                             boolean allowHEVC, RemoteAppIcons appIcons, Listener listener,
                             CaptureSizePreferences sizes) {
        super(context);
        this.listener = listener; this.appIcons = appIcons; this.capabilities = capabilities;
        this.sizes = sizes;
        draft = new SessionConfig(config);
        // An unknown selection falls back to application, and so does appPanels when the host
        // lacks appPanelsV1.
        if (!Arrays.asList(MODES).contains(draft.selection)) draft.selection = "application";
        if (draft.selection.equals("appPanels") && !capabilities.contains("appPanelsV1")) {
            draft.selection = "application";
        }
        // When the saved mode was appPanels but was just downgraded, its wide three-pane size is
        // not carried over; the application size lookup is given 800 × 640 instead.
        boolean leftAppPanels = config.selection.equals("appPanels") && !draft.selection.equals("appPanels");
        ResolutionPresets.Size initialSize = sizes.size(draft.selection, leftAppPanels ? 800 : draft.width,
                leftAppPanels ? 640 : draft.height);
        // Display mode keeps the width and height from the config; the other modes take the size
        // remembered for that mode.
        if (!draft.selection.equals("display")) {
            draft.width = initialSize.width();
            draft.height = initialSize.height();
        }
        if (draft.selection.equals("appPanels")) {
            draft.scale = "full";
        }
        // A single saved window ID seeds the multi-app selection so a returning user sees it
        // checked.
        if (draft.selection.equals("application") && draft.windowID != null) {
            selectedAppIDs.add(draft.windowID);
        }
        // Without streamTuning only 30 and 60 fps are offered, and any other saved rate, for
        // example 15, is reset to 30.
        streamTuning = capabilities.contains("streamTuning"); rates = streamTuning ? new int[]{10, 15, 20, 30, 60} : new int[]{30, 60};
        if (!streamTuning && draft.fps != 30 && draft.fps != 60) draft.fps = 30;
        setOrientation(VERTICAL); setFocusableInTouchMode(true); setBackgroundColor(DeskUi.BACKGROUND);
        ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true);
        // Width MATCH_PARENT, height 0 with weight 1, so the scroll area takes all space left
        // above the footer that is added last.
        addView(scroll, new LayoutParams(-1, 0, 1));
        LinearLayout content = column(); content.setPadding(dp(20), dp(12), dp(20), dp(24));
        scroll.addView(content);
        TextView heading = text("Remote content", 24, DeskUi.INK); heading.setTypeface(null, Typeface.BOLD);
        content.addView(heading);

        heading(content, "Capture mode");
        LinearLayout modeRow = new LinearLayout(context); modeRow.setPadding(dp(4), dp(4), dp(4), dp(4));
        modeRow.setBackground(shape(DeskUi.SURFACE, 14, 0)); content.addView(modeRow, new LayoutParams(-1, -2));
        for (int i = 0; i < modes.length; i++) {
            int index = i;
            modes[i] = button(context.getString(MODE_TITLES[i]), () -> setMode(index));
            // Display needs displayMirrorV1, application is always enabled, and appPanels needs
            // both appPanelsV1 and multiAppStreamingV1 (&& binds tighter than ||).
            modes[i].setEnabled(i == 0 ? capabilities.contains("displayMirrorV1")
                    : i != 2 || capabilities.contains("appPanelsV1") && capabilities.contains("multiAppStreamingV1"));
            modes[i].setTextSize(14); modes[i].setMinWidth(0);
            modes[i].setPadding(dp(3), dp(6), dp(3), dp(6));
            modeRow.addView(modes[i], new LayoutParams(0, dp(46), 1));
        }
        modeHelp = text("", 13, DeskUi.MUTED);
        modeHelp.setPadding(0, dp(10), 0, dp(16)); content.addView(modeHelp);

        LinearLayout settingsButton = new LinearLayout(context); settingsButton.setGravity(Gravity.CENTER_VERTICAL);
        settingsButton.setPadding(dp(14), dp(12), dp(14), dp(12));
        settingsButton.setBackground(ripple(DeskUi.SURFACE, 12, DeskUi.BORDER));
        LinearLayout titles = column(); titles.addView(text("Display settings", 16, DeskUi.INK));
        settingsSummary = text("", 12, DeskUi.MUTED); titles.addView(settingsSummary);
        settingsButton.addView(titles, new LayoutParams(0, -2, 1));
        ImageView disclosure = DeskUi.icon(context, R.drawable.ic_chevron_down, DeskUi.MUTED, 20);
        settingsButton.addView(disclosure, new LayoutParams(dp(20), dp(20)));
        settings = column(); settings.setPadding(dp(14), dp(4), dp(14), dp(14));
        settings.setBackground(shape(DeskUi.SURFACE, 12, 0)); settings.setVisibility(GONE);
        // Each tap flips the settings panel, the chevron and the spoken expand/collapse label
        // together.
        asButton(settingsButton, "Display settings, expand", () -> {
            boolean open = settings.getVisibility() != VISIBLE;
            settings.setVisibility(open ? VISIBLE : GONE);
            disclosure.setImageResource(open ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
            settingsButton.setContentDescription("Display settings, " + (open ? "collapse" : "expand"));
        });
        displaySettings = column(); displaySettings.addView(settingsButton); displaySettings.addView(settings);
        content.addView(displaySettings);
        heading(settings, "Desktop size");
        // Must run before sizeIndex and the orientation label are read below, because it fills
        // sizePresets and landscapePresets.
        refreshScreenPresets();
        orientationChoice = button("", () -> {
            refreshScreenPresets();
            // The screen is re-measured before the dialog opens; picking an orientation rebuilds
            // the presets for the same device type and screen.
            choose("Orientation", new String[]{"Portrait", "Landscape"}, landscapePresets ? 1 : 0,
                    index -> { landscapePresets = index == 1; sizePresets = ResolutionPresets.mobile(
                            deviceType, currentScreen, landscapePresets); updateSettings(); });
        });
        settings.addView(orientationChoice, new LayoutParams(-1, -2));
        sizeChoice = button("", this::chooseSize); settings.addView(sizeChoice, new LayoutParams(-1, -2));
        customSize = new LinearLayout(context); customSize.setGravity(Gravity.CENTER_VERTICAL);
        width = input("Width", InputType.TYPE_CLASS_NUMBER, String.valueOf(draft.width));
        height = input("Height", InputType.TYPE_CLASS_NUMBER, String.valueOf(draft.height));
        customSize.addView(width, new LayoutParams(0, -2, 1));
        customSize.addView(text(" × ", 17, DeskUi.MUTED)); customSize.addView(height, new LayoutParams(0, -2, 1));
        settings.addView(customSize);
        // sizeIndex returns sizePresets.size() when the draft size matches no preset, which is the
        // signal to show the custom fields.
        customSize.setVisibility(sizeIndex() == sizePresets.size() ? VISIBLE : GONE);

        heading(settings, "Frame rate");
        fpsChoice = button("", () -> {
            String[] labels = new String[rates.length]; int current = 0;
            // The dialog preselects the rate equal to draft.fps, or the first entry when none
            // matches.
            for (int i = 0; i < rates.length; i++) { labels[i] = rates[i] + " fps"; if (rates[i] == draft.fps) current = i; }
            choose("Frame rate", labels, current, index -> { draft.fps = rates[index]; updateSettings(); });
        });
        settings.addView(fpsChoice, new LayoutParams(-1, -2));
        if (!streamTuning) settings.addView(text("Update the host to choose lower frame rates and quality.", 12, DeskUi.MUTED));

        customQuality = column(); heading(settings, "Quality & bandwidth");
        qualityChoice = button("", () -> choose("Quality", QUALITY_TITLES, qualityIndex(), index -> {
            draft.quality = QUALITY[index]; customQuality.setVisibility(index == 3 ? VISIBLE : GONE); updateSettings();
        }));
        // Quality can only be changed when the host supports stream tuning.
        qualityChoice.setEnabled(streamTuning);
        settings.addView(qualityChoice, new LayoutParams(-1, -2));
        heading(customQuality, "Target bitrate (0.25–24 Mbps)");
        // Decimal input so fractional rates such as 0.25 can be typed; the text is parsed only in
        // start().
        bitRate = input("Mbps", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                String.valueOf(draft.bitRate)); customQuality.addView(bitRate);
        // The three labels map by index to the scale values "half", "threeQuarters" and "full".
        scaleChoice = button("", () -> choose("Video pixels", new String[]{"50%", "75%", "100%"}, scaleIndex(), index -> {
            draft.scale = new String[]{"half", "threeQuarters", "full"}[index]; updateSettings();
        })); customQuality.addView(scaleChoice, new LayoutParams(-1, -2));
        settings.addView(customQuality);
        // The custom section appears only when tuning is available and the saved quality is
        // "custom".
        customQuality.setVisibility(streamTuning && qualityIndex() == 3 ? VISIBLE : GONE);
        hevc = new CheckBox(context); hevc.setText("Prefer HEVC"); hevc.setTextColor(DeskUi.INK);
        // HEVC can be ticked only when both the caller allows it and the host advertises "hevc".
        hevc.setChecked(draft.preferHEVC); hevc.setEnabled(allowHEVC && capabilities.contains("hevc"));
        settings.addView(hevc);
        settings.addView(text("A smaller desktop makes controls larger. Video fits your phone.", 12, DeskUi.MUTED));

        listHeading = new LinearLayout(context); listHeading.setGravity(Gravity.CENTER_VERTICAL);
        listHeading.setPadding(0, dp(16), 0, dp(4));
        TextView apps = text("Choose apps", 18, DeskUi.INK); apps.setTypeface(null, Typeface.BOLD);
        listHeading.addView(apps, new LayoutParams(0, -2, 1));
        listHeading.addView(DeskUi.iconButton(context, R.drawable.ic_refresh, "Refresh windows",
                listener::refresh), new LayoutParams(dp(44), dp(44)));
        content.addView(listHeading);
        search = input("Search apps or windows", InputType.TYPE_CLASS_TEXT, "");
        search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        search.setCompoundDrawablePadding(dp(8));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        content.addView(search, new LayoutParams(-1, -2));
        // Every keystroke rebuilds the list with the new filter.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { renderWindows(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        windowList = column(); windowList.setPadding(0, dp(10), 0, 0); content.addView(windowList);

        LinearLayout footer = column(); footer.setPadding(dp(20), dp(10), dp(20), dp(12));
        footer.setBackgroundColor(DeskUi.SURFACE);
        selectionSummary = text("", 12, DeskUi.MUTED); selectionSummary.setMaxLines(2);
        selectionSummary.setEllipsize(TextUtils.TruncateAt.END); selectionSummary.setPadding(0, 0, 0, dp(8));
        selectionSummary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(selectionSummary);
        start = button("Start control", this::start); start.setTextColor(DeskUi.INK); start.setTextSize(16);
        start.setBackground(ripple(DeskUi.BLUE, 14, 0));
        footer.addView(start, new LayoutParams(-1, dp(52))); addView(footer);

        // When the scroll area changes height, for example as the soft keyboard opens, a posted
        // task runs after layout and scrolls a focused text field plus 12 dp below it back into
        // view.
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) {
                scroll.post(() -> { View focused = scroll.findFocus();
                if (focused instanceof EditText) { Rect area = new Rect();
                focused.getDrawingRect(area); area.bottom += dp(12);
                focused.requestRectangleOnScreen(area, true); } });
            }
        });

        // All choice buttons get a trailing chevron and left-aligned text so they read as
        // drop-down selectors.
        Button[] chevronButtons = {orientationChoice, sizeChoice, fpsChoice, qualityChoice, scaleChoice};
        for (Button choiceButton : chevronButtons) {
            choiceButton.setCompoundDrawables(null, null, DeskUi.drawable(
                    context, R.drawable.ic_chevron_down, DeskUi.MUTED, 18), null);
            choiceButton.setCompoundDrawablePadding(dp(8));
            choiceButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        search.setCompoundDrawableTintList(ColorStateList.valueOf(DeskUi.MUTED));
        // Shared watcher for width and height, feeding each edit into rememberCustomSize.
        TextWatcher sizeWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                rememberCustomSize();
            }
            @Override public void afterTextChanged(Editable s) {}
        };
        width.addTextChangedListener(sizeWatcher);
        height.addTextChangedListener(sizeWatcher);
        // updateModes sets visibility, updateSettings fills labels and also saves the normalized
        // size, and renderWindows fills the list and start button state.
        updateModes(); updateSettings(); renderWindows();
    }

    /**
     * Dims the split mode when it is unavailable, and moves the user to application mode if split
     * was active.
     */
    public void setAppSplitAllowed(boolean allowed) {
        modes[2].setEnabled(allowed && capabilities.contains("appPanelsV1")
                && capabilities.contains("multiAppStreamingV1"));
        modes[2].setAlpha(modes[2].isEnabled() ? 1 : 0.4f);
        if (!allowed && draft.selection.equals("appPanels")) setMode(1);
    }

    /**
     * Free slots are min(4, capacity) minus workspaces already open, floored at 0; for example
     * capacity 6 with 1 open workspace gives 3, and capacity 2 with 3 open gives 0.
     */
    public void setWorkspaces(JSONArray workspaces, int appCapacity) {
        connectedWorkspaces = workspaces;
        this.appCapacity = Math.max(0, Math.min(4, appCapacity)
                - workspaces.length());
        // Any open workspace disables mirroring and split mode and forces application mode.
        modes[0].setEnabled(workspaces.length() == 0 && capabilities.contains("displayMirrorV1"));
        setAppSplitAllowed(workspaces.length() == 0);
        if (workspaces.length() > 0 && !draft.selection.equals("application")) setMode(1);
        // Pruning runs before rendering so the list and start button reflect the new capacity.
        reconcileSelection(); renderWindows();
    }

    /**
     * Ignores disabled modes and the current mode, so a repeated tap does not clear the selection.
     */
    private void setMode(int index) {
        if (!modes[index].isEnabled() || draft.selection.equals(MODES[index])) return;
        // Keep the old mode's remembered dimensions before switching.
        rememberCustomSize();
        // The old mode's size is stored under the old selection name before draft.selection
        // changes.
        sizes.save(draft.selection, draft.width, draft.height);
        draft.selection = MODES[index]; selectedAppIDs.clear(); search.setText("");
        if (!draft.selection.equals("display")) {
            // Each mode gets its own remembered size, with 2400 × 1280 as the default for
            // appPanels and 800 × 640 for application.
            ResolutionPresets.Size remembered = sizes.size(draft.selection,
                    draft.selection.equals("appPanels") ? 2400 : 800,
                    draft.selection.equals("appPanels") ? 1280 : 640);
            draft.width = remembered.width();
            draft.height = remembered.height();
        }
        if (draft.selection.equals("display")) draft.windowID = null;
        if (draft.selection.equals("appPanels")) { draft.scale = "full"; draft.windowID = null; search.setText(""); }
        // Field text is rewritten under the restoringSize guard so the watcher does not treat it
        // as user input.
        syncSizeFields();
        updateModes(); updateSettings(); renderWindows();
    }

    /**
     * Same as the two-argument form with an empty display list.
     */
    public void catalog(JSONArray workspaces) {
        catalog(workspaces, new JSONArray());
    }

    /**
     * Replaces the display and window data, marks the catalog loaded and prunes the selection
     * before the list is rebuilt.
     */
    public void catalog(JSONArray workspaces, JSONArray displays) {
        this.displays = displays;
        windows.clear(); catalogLoaded = true;
        windows.addAll(RemoteWorkspaces.appWindows(workspaces)); reconcileSelection(); renderWindows();
    }

    /**
     * Called when an icon becomes available; it updates only views from the latest render and
     * removes the tint used on placeholder icons. It does nothing when no row shows that app or no
     * bitmap is cached.
     */
    public void appIcon(String bundleID) {
        List<ImageView> views = visibleAppIcons.get(bundleID);
        Bitmap bitmap = appIcons.get(bundleID);
        if (views == null || bitmap == null) return;
        for (ImageView view : views) {
            view.setImageTintList(null);
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Restyles the mode buttons, then applies a per-mode visibility table for the settings, search
     * and size controls.
     */
    private void updateModes() {
        for (int i = 0; i < modes.length; i++) {
            boolean selected = draft.selection.equals(MODES[i]);
            modes[i].setSelected(selected); modes[i].setTextColor(selected ? DeskUi.BLUE : DeskUi.MUTED);
            modes[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            modes[i].setBackground(ripple(DeskUi.SURFACE, 10, selected ? DeskUi.BLUE : 0));
        }
        modeHelp.setText(draft.selection.equals("display") ? "Mirror the computer’s existing desktop."
                : draft.selection.equals("appPanels")
                ? "ChatGPT’s left, center and right panes open as three tabs."
                : "Show each app’s windows and dialogs on a dedicated desktop.");
        boolean display = draft.selection.equals("display");
        boolean application = draft.selection.equals("application");
        // Leaving application mode hides the search field, so its focus and soft keyboard are
        // dropped first.
        if (!application && search.hasFocus()) {
            search.clearFocus();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
        displaySettings.setVisibility(display ? GONE : VISIBLE);
        listHeading.setVisibility(display ? GONE : VISIBLE);
        search.setVisibility(application ? VISIBLE : GONE);
        orientationChoice.setVisibility(application ? VISIBLE : GONE);
        sizeChoice.setVisibility(draft.selection.equals("display") ? GONE : VISIBLE);
        // Custom fields show only in application mode and only when the draft size matches no
        // preset.
        customSize.setVisibility(application && sizeIndex() == sizePresets.size() ? VISIBLE : GONE);
        // Split mode always streams at full scale, so the scale choice is locked there.
        scaleChoice.setEnabled(!draft.selection.equals("appPanels"));
    }

    /**
     * Linear lookup of draft.windowID in the current catalog; returns null when no ID is set or
     * the window is gone.
     */
    private JSONObject selectedWindow() {
        for (JSONObject window : windows) if (draft.windowID != null &&
                draft.windowID.longValue() == window.optLong("id")) return window;
        return null;
    }

    /**
     * Drops IDs whose window left the catalog or whose app is already in a connected workspace,
     * then trims the most recently added IDs until the set fits; for example [a, b, c] with
     * capacity 2 becomes [a, b].
     */
    private void reconcileSelection() {
        if (!catalogLoaded) return;
        selectedAppIDs.removeIf(id -> windows.stream().noneMatch(window -> window.optLong("id") == id &&
                !RemoteWorkspaces.containsApp(window, connectedWorkspaces)));
        while (selectedAppIDs.size() > appCapacity) {
            selectedAppIDs.remove(new ArrayList<>(selectedAppIDs).get(selectedAppIDs.size() - 1));
        }
    }

    /**
     * Application needs 1 to appCapacity apps, display needs no open workspaces, and appPanels
     * needs at least 3 free slots and a selected window that SessionConfig.chatGPT accepts.
     */
    private boolean canStart() {
        if (draft.selection.equals("application")) return !selectedAppIDs.isEmpty()
                && selectedAppIDs.size() <= appCapacity;
        if (draft.selection.equals("display")) return connectedWorkspaces.length() == 0;
        return appCapacity >= 3 && selectedWindow() != null && SessionConfig.chatGPT(selectedWindow());
    }

    /**
     * Rebuilds the whole list from scratch on every call, so rows never hold stale state; the null
     * check covers calls before the list container exists.
     */
    private void renderWindows() {
        if (windowList == null) return; windowList.removeAllViews();
        visibleAppIcons.clear();
        // Display mode lists one button per display, or a single primary-display button when the
        // host sent none; the start button is enabled here without consulting canStart.
        if (draft.selection.equals("display")) {
            if (displays.length() == 0) windowList.addView(button("Primary display",
                    () -> draft.displayID = null));
            for (int i = 0; i < displays.length(); i++) {
                JSONObject display = displays.optJSONObject(i); if (display == null) continue;
                String id = display.optString("id");
                Button choice = button(display.optString("name") + " · " + display.optInt("width") +
                        " × " + display.optInt("height"), () -> { draft.displayID = id; renderWindows(); });
                choice.setSelected(id.equals(draft.displayID)); windowList.addView(choice);
            }
            selectionSummary.setText("Selected: " + (draft.displayID == null
                    ? "Primary display" : draft.displayID));
            start.setEnabled(true); start.setAlpha(1); return;
        }
        boolean application = draft.selection.equals("application");
        // The search text filters only in application mode, trimmed and lower-cased with the root
        // locale.
        String filter = application ? search.getText().toString().trim().toLowerCase(Locale.ROOT) : "";
        Set<Long> renderedProcesses = new HashSet<>();
        int rows = 0;
        for (JSONObject window : windows) {
            // Split mode shows one row per process: it keeps only windows SessionConfig.chatGPT
            // accepts, skips any window whose process has a larger window, and uses
            // renderedProcesses to drop later ties. For example, process 7 with 1200×800 and
            // 600×400 windows shows only the first.
            if (draft.selection.equals("appPanels")) {
                if (!SessionConfig.chatGPT(window) || windows.stream().anyMatch(other ->
                        other.optLong("processID") == window.optLong("processID") &&
                                other.optDouble("width") * other.optDouble("height") >
                                        window.optDouble("width") * window.optDouble("height")) ||
                        !renderedProcesses.add(window.optLong("processID"))) continue;
            }
            String app = window.optString("appName", "Mac App"); String title = window.optString("title");
            // Matching runs against "app title", so a query can span both parts.
            if (!filter.isEmpty() && !(app + " " + title).toLowerCase(Locale.ROOT).contains(filter)) continue;
            // An app already in an open workspace is drawn checked but disabled with the subtitle
            // "Already open".
            boolean unavailable = draft.selection.equals("application") &&
                    RemoteWorkspaces.containsApp(window, connectedWorkspaces);
            boolean selected = application ? selectedAppIDs.contains(window.optLong("id")) || unavailable
                    : draft.windowID != null && draft.windowID.longValue() == window.optLong("id");
            addWindowRow(window.optLong("id"), window.optString("bundleID", ""), app,
                    unavailable ? "Already open" : title.isEmpty() ? app : title, selected, unavailable);
            rows++;
        }
        if (rows == 0) {
            TextView empty = text(!catalogLoaded ? "Loading windows…" : !filter.isEmpty()
                    ? "No matching apps or windows. Try another search."
                    : "No windows available. Enable screen recording on your computer, open an app and refresh.",
                    14, DeskUi.MUTED);
            empty.setPadding(dp(12), dp(20), dp(12), dp(20));
            windowList.addView(empty);
        }
        // Builds the single-window summary, which application mode then replaces with a count such
        // as "2 selected · 3 available slots".
        JSONObject selected = selectedWindow();
        String title = selected == null ? "" : selected.optString("title");
        selectionSummary.setText(selected != null ? "Selected: " + selected.optString("appName") +
                (title.isEmpty() ? "" : " · " + title)
                : draft.windowID != null ? catalogLoaded
                ? "The selected window closed. Choose another."
                : "Checking the selected window…"
                : draft.selection.equals("display") ? "Selected: Primary display"
                : "Choose an app or window from the list");
        if (application) selectionSummary.setText(selectedAppIDs.size() + " selected · " +
                appCapacity + " available slots");
        // Start button state is recomputed after every render, dimmed to 0.4 when disabled.
        start.setEnabled(canStart()); start.setAlpha(canStart() ? 1 : 0.4f);
    }

    /**
     * Builds one tappable row; selected and occupied are fixed for this render, and any tap
     * triggers a full rerender that builds fresh rows.
     */
    private void addWindowRow(Long id, String bundleID, String app, String title,
                              boolean selected, boolean occupied) {
        boolean application = draft.selection.equals("application");
        // Occupied rows are never enabled; in application mode an unchecked row is disabled once
        // the selection is full, while checked rows stay enabled so they can be unchecked.
        boolean enabled = !occupied && (!application || selected || selectedAppIDs.size() < appCapacity);
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), dp(12), dp(12), dp(12));
        row.setBackground(ripple(selected ? 0xff102c42 : DeskUi.SURFACE, 12,
                selected ? DeskUi.BLUE : DeskUi.BORDER));
        row.setSelected(selected);
        ImageView icon = new ImageView(getContext()); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Uses the cached bitmap when present, otherwise a blue-tinted placeholder that appIcon
        // can replace later.
        Bitmap bitmap = appIcons.get(bundleID);
        if (bitmap != null) icon.setImageBitmap(bitmap);
        else {
            icon.setImageResource(id == null ? R.drawable.ic_desktop : R.drawable.ic_window);
            icon.setImageTintList(ColorStateList.valueOf(DeskUi.BLUE));
        }
        if (!bundleID.isEmpty()) visibleAppIcons.computeIfAbsent(bundleID,
                ignored -> new ArrayList<>()).add(icon);
        row.addView(icon, new LayoutParams(dp(32), dp(32)));
        LinearLayout labels = column(); labels.setPadding(dp(12), 0, dp(10), 0);
        TextView appView = text(app, 16, DeskUi.INK); appView.setTypeface(null, Typeface.BOLD);
        appView.setMaxLines(2); appView.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(appView);
        TextView subtitle = text(title, 12, DeskUi.MUTED); subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END); labels.addView(subtitle);
        row.addView(labels, new LayoutParams(0, -2, 1));
        // Checkbox for multi-select and radio for single-select; the control is only a visual
        // indicator, since it is neither clickable nor focusable and the row handles taps.
        CompoundButton control = application ? new CheckBox(getContext()) : new RadioButton(getContext());
        control.setChecked(selected);
        control.setButtonTintList(ColorStateList.valueOf(selected ? DeskUi.BLUE : DeskUi.MUTED));
        control.setClickable(false); control.setFocusable(false); control.setEnabled(enabled);
        row.addView(control, new LayoutParams(dp(32), dp(32)));
        boolean multiple = application;
        // A tap toggles membership in multi mode, respecting capacity, or sets draft.windowID in
        // single mode.
        asButton(row, app + ", " + title, () -> {
            if (!enabled) return;
            if (multiple) {
                if (selected) selectedAppIDs.remove(id);
                else if (selectedAppIDs.size() < appCapacity) selectedAppIDs.add(id);
            } else draft.windowID = id;
            renderWindows();
        });
        // The tag "select-app-<id>" lets a row be found by view tag.
        row.setTag("select-app-" + id); row.setEnabled(enabled); row.setAlpha(enabled ? 1 : 0.45f);
        // Set after asButton so it replaces that Button role and reports a checkable checkbox or
        // radio with this row's state.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName((multiple ? CheckBox.class : RadioButton.class).getName());
                info.setCheckable(true); info.setChecked(selected);
            }
        });
        LayoutParams rowParams = new LayoutParams(-1, -2);
        rowParams.bottomMargin = dp(8);
        windowList.addView(row, rowParams);
    }

    /**
     * Nothing happens unless canStart holds. NumberFormatException is a subclass of
     * IllegalArgumentException, so bad numeric text and validate's rejections both land in the
     * same dialog.
     */
    private void start() {
        if (!canStart()) return;
        try {
            SessionConfig config = new SessionConfig(draft);
            // In application mode the size is read straight from the text fields, and the first
            // selected ID fills windowID so the config validates before per-app copies are made.
            if (config.selection.equals("application")) {
                config.width = Integer.parseInt(width.getText().toString());
                config.height = Integer.parseInt(height.getText().toString());
                config.windowID = selectedAppIDs.iterator().next();
            }
            if (config.selection.equals("appPanels")) config.scale = "full";
            config.bitRate = Double.parseDouble(bitRate.getText().toString());
            // A disabled HEVC box is treated as unchecked even if its saved state was ticked.
            config.preferHEVC = hevc.isEnabled() && hevc.isChecked();
            // The size is saved only after validate accepts it.
            config.validate(); sizes.save(config.selection, config.width, config.height);
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getWindowToken(), 0);
            List<SessionConfig> configs = new ArrayList<>();
            // One copy per selected app, differing only in windowID, in selection order.
            if (config.selection.equals("application")) {
                for (Long id : selectedAppIDs) { SessionConfig copy = new SessionConfig(config);
                copy.windowID = id; configs.add(copy); }
            } else configs.add(config);
            listener.start(configs);
        } catch (IllegalArgumentException exception) {
            new AlertDialog.Builder(getContext()).setTitle("Check display settings")
                    .setMessage(exception instanceof NumberFormatException
                            ? "Enter a valid desktop size and bitrate." : exception.getMessage())
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Split mode offers two fixed three-pane sizes, and the second is preselected only when width
     * is 2000. Other modes offer the screen presets plus a final "Custom size" entry.
     */
    private void chooseSize() {
        if (draft.selection.equals("appPanels")) {
            choose("Three-pane preset", new String[]{"2400 × 1280", "2000 × 1280"},
                    draft.width == 2000 ? 1 : 0, index -> {
                        draft.width = index == 0 ? 2400 : 2000; draft.height = 1280; updateSettings();
                    });
            return;
        }
        refreshScreenPresets();
        updateSettings();
        // The callback indexes this copy, so a later refresh of sizePresets cannot shift the
        // meaning of the tapped index.
        List<ResolutionPresets.Preset> presets = new ArrayList<>(sizePresets);
        String[] labels = new String[presets.size() + 1];
        for (int i = 0; i < presets.size(); i++) labels[i] = presets.get(i).label();
        labels[presets.size()] = "Custom size";
        choose("Resolution presets", labels, customSize.getVisibility() == VISIBLE ? presets.size()
                : sizeIndex(), index -> {
                    // A preset writes both draft and the fields; "Custom size" only reveals the
                    // fields and keeps the current numbers.
                    if (index < presets.size()) {
                        ResolutionPresets.Size size = presets.get(index).size();
                        draft.width = size.width();
                        draft.height = size.height();
                        syncSizeFields();
                    }
                    customSize.setVisibility(index == presets.size() ? VISIBLE : GONE);
                    updateSettings();
                });
        // Show the preset list from its first entry.
        choiceDialog.getListView().setSelection(0);
    }

    /**
     * Measures the smallest screen width in dp to choose a device type, then the physical size in
     * the current orientation to build presets. API 30 and later use maximum window bounds, and
     * older versions use the display's real metrics; for example 1080 px at density 2.625 gives
     * about 411 dp.
     */
    private void refreshScreenPresets() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = getDisplay();
        if (display == null && wm != null) display = wm.getDefaultDisplay();
        float smallestWidth = getResources().getConfiguration().smallestScreenWidthDp;
        if (wm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = wm.getMaximumWindowMetrics().getBounds();
            float density = getResources().getDisplayMetrics().density;
            if (density > 0) smallestWidth = Math.min(bounds.width(), bounds.height()) / density;
        } else if (display != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            if (metrics.density > 0) smallestWidth = Math.min(metrics.widthPixels,
                    metrics.heightPixels) / metrics.density;
        }
        deviceType = ResolutionPresets.DeviceType.forSmallestWidth(smallestWidth);
        // Physical mode size is reported in natural orientation, so width and height are swapped
        // at 90° or 270°; for example 1080×2400 at ROTATION_90 becomes 2400×1080, which is
        // landscape.
        if (display != null) {
            Display.Mode mode = display.getMode();
            boolean rotated = display.getRotation() == Surface.ROTATION_90
                    || display.getRotation() == Surface.ROTATION_270;
            ResolutionPresets.Size measured = new ResolutionPresets.Size(
                    rotated ? mode.getPhysicalHeight() : mode.getPhysicalWidth(),
                    rotated ? mode.getPhysicalWidth() : mode.getPhysicalHeight());
            // Orientation is reset from the screen shape only when the measured size differs from
            // the last one.
            if (!measured.equals(currentScreen)) {
                currentScreen = measured;
                landscapePresets = measured.width() > measured.height();
            }
        }
        sizePresets = ResolutionPresets.mobile(deviceType, currentScreen, landscapePresets);
    }

    /**
     * Returns the index of the preset equal to the draft size, or sizePresets.size() meaning
     * custom.
     */
    private int sizeIndex() {
        for (int i = 0; i < sizePresets.size(); i++) {
            ResolutionPresets.Size size = sizePresets.get(i).size();
            if (size.width() == draft.width && size.height() == draft.height) return i;
        }
        return sizePresets.size();
    }
    /**
     * Unknown quality strings map to index 1, "balanced".
     */
    private int qualityIndex() { for (int i = 0; i < QUALITY.length; i++) if (QUALITY[i].equals(draft.quality)) return i; return 1; }
    /**
     * Anything other than "half" or "threeQuarters" counts as full, index 2.
     */
    private int scaleIndex() { return draft.scale.equals("half") ? 0 : draft.scale.equals("threeQuarters") ? 1 : 2; }

    /**
     * Besides refreshing labels, it persists the current size for the current mode on every call.
     */
    private void updateSettings() {
        sizes.save(draft.selection, draft.width, draft.height);
        orientationChoice.setText("Orientation:" + (landscapePresets ? "Landscape" : "Portrait"));
        sizeChoice.setText(customSize.getVisibility() == VISIBLE ? "Custom size"
                : draft.width + " × " + draft.height);
        fpsChoice.setText(draft.fps + " fps");
        qualityChoice.setText(QUALITY_TITLES[qualityIndex()]);
        scaleChoice.setText(new String[]{"50%", "75%", "100%"}[scaleIndex()] + " Video pixels");
        settingsSummary.setText(draft.width + " × " + draft.height + "  ·  " + draft.fps +
                " fps  ·  " + QUALITY_TITLES[qualityIndex()]);
    }

    /**
     * The finally block clears the flag even if setText throws, so later user edits are not
     * ignored.
     */
    private void syncSizeFields() {
        restoringSize = true;
        try {
            width.setText(String.valueOf(draft.width));
            height.setText(String.valueOf(draft.height));
        } finally { restoringSize = false; }
    }

    /**
     * Only application mode accepts typed sizes. Partial text that fails to parse, and sizes
     * SessionConfig.validSize rejects, leave draft unchanged.
     */
    private void rememberCustomSize() {
        if (restoringSize || !draft.selection.equals("application")) return;
        try {
            int newWidth = Integer.parseInt(width.getText().toString());
            int newHeight = Integer.parseInt(height.getText().toString());
            if (!SessionConfig.validSize(newWidth, newHeight)) return;
            draft.width = newWidth;
            draft.height = newHeight;
            updateSettings();
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Tapping an item runs the consumer and then closes the dialog; Cancel changes nothing.
     */
    private void choose(String title, String[] labels, int current, IntConsumer consumer) {
        choiceDialog = new AlertDialog.Builder(getContext()).setTitle(title)
                .setSingleChoiceItems(labels, current, (d, which) -> { consumer.accept(which); d.dismiss(); })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Dismissing here keeps an open chooser from outliving the view's window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (choiceDialog != null) choiceDialog.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to pixels with rounding; for example 20 dp at density 2.625 gives 52.5 + 0.5,
     * truncated to 53.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL); return layout; }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); return view;
    }
    private void heading(LinearLayout parent, String text) {
        TextView view = text(text, 14, DeskUi.MUTED); view.setPadding(0, dp(16), 0, dp(8)); parent.addView(view);
    }
    /**
     * A stroke of 0 means no border; otherwise a 1 dp border in that color.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radius)); if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
    }
    /**
     * A nonzero stroke layers a transparent 1 dp outline over the ripple background.
     */
    private Drawable ripple(int color, int radius, int stroke) {
        Drawable ripple = DeskUi.ripple(getContext(), color, radius);
        return stroke == 0 ? ripple : new LayerDrawable(new Drawable[]{ripple, shape(0, radius, stroke)});
    }
    /**
     * Flat style with no elevation or press animation, so buttons sit level with the surface.
     */
    private Button button(String text, Runnable action) {
        Button button = new Button(getContext()); button.setText(text); button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(DeskUi.BLUE); button.setMinHeight(dp(48)); button.setBackground(ripple(DeskUi.SURFACE, 10, 0));
        button.setElevation(0); button.setStateListAnimator(null);
        button.setOnClickListener(view -> action.run()); return button;
    }
    private EditText input(String hint, int type, String value) {
        EditText edit = new EditText(getContext()); edit.setHint(hint); edit.setText(value); edit.setTextSize(15);
        edit.setTextColor(DeskUi.INK); edit.setHintTextColor(DeskUi.MUTED);
        edit.setInputType(type); edit.setSingleLine(); edit.setMinimumHeight(dp(48));
        edit.setPadding(dp(12), dp(10), dp(12), dp(10)); edit.setBackground(shape(DeskUi.SURFACE, 12, 0));
        return edit;
    }

    /**
     * Children are hidden from accessibility so the row is announced once as a button with the
     * given label.
     */
    private void asButton(LinearLayout row, String label, Runnable action) {
        row.setContentDescription(label); row.setFocusable(true); row.setClickable(true);
        row.setOnClickListener(view -> action.run());
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
    }
}
