/*
 * Shows a full-screen editor for composing text to send to a remote computer's focused text field,
 * and forwards edits, sends and remote key presses to a Listener. Every text change reports the
 * draft through draftChanged and recomputes which actions are enabled. Outside code pushes state
 * in through sessionAvailable and editingState. editingState loads the remote field's snapshot
 * once, keeps a differing local draft for restore, and closes the dialog when the session reports
 * SENT. Keyboard visibility comes from window insets on API 30 and later, or from a visible-frame
 * height check on older versions, and it drives the keyboard toggle's label.
 */
package com.lorleno.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorleno.android.R;
import com.lorleno.android.protocol.FocusedTextSession;

import java.nio.charset.StandardCharsets;

public final class RemoteTextEditorDialog extends Dialog {
    /**
     * Callbacks to the owner. send returns whether the text was accepted: on false the dialog
     * stays open and keeps the draft, and on true sendDraft clears the input and closes.
     */
    public interface Listener {
        void draftChanged(String text);
        boolean send(String text);
        void key(String name);
    }


    private final Listener listener;
    private final boolean nativeInput;
    private final LinearLayout root;
    private final EditText input;
    private final TextView instruction;
    private final TextView feedback;
    private final Button send;
    private final Button restoreDraft;
    private final Button keyboard;
    private final Button shortcuts;
    /**
     * available is set by sessionAvailable; busy and canReplace come from editingState;
     * keyboardVisible comes from the inset or layout checks; snapshotApplied makes the snapshot
     * load happen once; previousDraft holds the overwritten local draft.
     */
    private boolean available;
    private boolean busy;
    private boolean canReplace;
    private boolean keyboardVisible;
    private boolean snapshotApplied;
    private String previousDraft;

    public RemoteTextEditorDialog(Activity owner, String draft, boolean nativeInput, Listener listener) {
        super(owner, R.style.AppTheme);
        this.listener = listener;
        this.nativeInput = nativeInput;
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        // ADJUST_RESIZE shrinks the window when the keyboard opens, and ALWAYS_VISIBLE opens the
        // keyboard when the dialog shows. keyboardVisibility later drops ALWAYS_VISIBLE once the
        // keyboard has been seen.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // From API 30 the content draws behind the system bars, so the inset listener below pads
        // root itself.
        if (Build.VERSION.SDK_INT >= 30)
            window.setDecorFitsSystemWindows(false);

        root = new LinearLayout(owner);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(DeskUi.BACKGROUND);
        // Lets hideKeyboard move focus off the input onto root.
        root.setFocusableInTouchMode(true);
        setContentView(root);

        LinearLayout header = new LinearLayout(owner);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(4), dp(12), dp(4));
        Button close = DeskUi.iconButton(owner, R.drawable.ic_close,
            "Close editor", this::dismiss);
        header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text("Edit remote text", 18, DeskUi.INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        send = button("Send", this::sendDraft);
        send.setContentDescription("Send text");
        header.addView(send);
        root.addView(header);

        LinearLayout body = new LinearLayout(owner);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), 0, dp(16), dp(8));
        // Zero height with weight 1 makes body fill the space left under the header; the input
        // does the same inside body.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        instruction = text("Select a remote text field. Review before sending.", 12, DeskUi.MUTED);
        body.addView(instruction);
        restoreDraft = button("Restore previous draft", this::restorePreviousDraft);
        restoreDraft.setVisibility(View.GONE);
        body.addView(restoreDraft);

        LinearLayout actions = new LinearLayout(owner);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        keyboard = button("Hide keyboard", this::toggleKeyboard);
        DeskUi.leadingIcon(keyboard, R.drawable.ic_keyboard);
        actions.addView(keyboard);
        actions.addView(new View(owner), new LinearLayout.LayoutParams(0, 1, 1));
        shortcuts = button("Remote keys", this::showKeys);
        DeskUi.leadingIcon(shortcuts, R.drawable.ic_command);
        actions.addView(shortcuts);
        body.addView(actions);

        input = new EditText(owner);
        input.setHint("Type here. Supports any language and emoji.");
        input.setContentDescription("Text to send to the remote computer");
        input.setTextSize(17);
        input.setTextColor(DeskUi.INK);
        input.setHintTextColor(DeskUi.MUTED);
        input.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setHorizontallyScrolling(false);
        input.setVerticalScrollBarEnabled(true);
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        input.setBackground(background(DeskUi.SURFACE));
        input.setText(draft);
        // Puts the caret after the restored draft.
        input.setSelection(input.length());
        body.addView(input, new LinearLayout.LayoutParams(-1, 0, 1));
        input.requestFocus();

        feedback = text("", 12, DeskUi.MUTED);
        feedback.setPadding(0, dp(8), 0, 0);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(feedback);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This also fires for text set by code, such as a snapshot, a restored draft or
                // the clear after sending, so the listener always sees the current text.
                listener.draftChanged(s.toString());
                updateActions();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                // Padding by the union of bars, cutout and keyboard raises the bottom padding
                // while the keyboard is open, which keeps the input and feedback above it.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                keyboardVisibility(insets.isVisible(WindowInsets.Type.ime()));
                return insets;
            }
            // Before API 30 only the system window insets are applied here; keyboard detection is
            // done by the layout listener below.
            view.setPadding(
                insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        if (Build.VERSION.SDK_INT < 30) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // A large gap below the visible frame means the keyboard is showing.
                keyboardVisibility(root.getRootView().getHeight() - visible.bottom > dp(100));
            });
        }
        setOnShowListener(dialog -> {
            // Makes the dialog fill the screen, then asks for insets again so padding and keyboard
            // state are computed for the shown window.
            window.setLayout(-1, -1);
            root.requestApplyInsets();
        });
        updateActions();
    }

    public void sessionAvailable(boolean available) {
        this.available = available;
        updateActions();
    }

    /**
     * Stays true until the first editingState, so before that Send depends only on availability,
     * busy, length and content.
     */
    private boolean editCanSend = true;

    public void editingState(FocusedTextSession session) {
        // True when the previous state was busy and no snapshot had loaded yet, meaning a load was
        // pending; if it ends without busy and sending is allowed, the keyboard is reopened below.
        boolean snapshotWasRequested = busy && !snapshotApplied;
        busy = session.busy();
        canReplace = session.canReplace();
        editCanSend = session.canSend();
        instruction.setText(session.notice);
        // Only the first snapshot replaces the text. A non-empty local draft that differs is kept:
        // draft "hello" and snapshot "world" leave "world" in the input and show the restore
        // button for "hello".
        if (!snapshotApplied && session.snapshot != null) {
            snapshotApplied = true;
            String current = input.getText().toString();
            if (!current.isEmpty() && !current.equals(session.snapshot))
                previousDraft = current;
            input.setText(session.snapshot);
            input.setSelection(input.length());
        }
        // Input and restore are locked while the session is busy.
        input.setEnabled(!busy);
        restoreDraft.setEnabled(!busy);
        restoreDraftVisibility();
        updateActions();
        if (snapshotWasRequested && !busy && session.canSend()) {
            input.requestFocus();
            inputMethod().showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
        // Clearing before dismissing reports an empty draft through draftChanged.
        if (session.state == FocusedTextSession.State.SENT) {
            input.setText("");
            dismiss();
        }
    }

    private void restoreDraftVisibility() {
        restoreDraft.setVisibility(previousDraft == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Restores once: the saved draft is cleared, so the button hides afterwards.
     */
    private void restorePreviousDraft() {
        if (previousDraft != null) {
            input.setText(previousDraft);
            input.setSelection(input.length());
            previousDraft = null;
        }
        restoreDraftVisibility();
    }

    private void updateActions() {
        // The limit counts UTF-8 bytes, not characters: 16 * 1024 = 16384 bytes, so 4097
        // characters of 4 bytes each (16388 bytes) are already too long.
        int bytes = input.getText().toString().getBytes(StandardCharsets.UTF_8).length;
        boolean tooLong = bytes > 16 * 1024;
        // Empty text can be sent only when the session allows replacing; every other condition
        // must hold as well.
        send.setEnabled(available && editCanSend && !busy && (input.length() > 0 || canReplace) && !tooLong);
        send.setAlpha(send.isEnabled() ? 1f : 0.4f);
        shortcuts.setEnabled(available && !busy);
        // The length warning takes priority over the session-ended notice, and it is shown in red.
        feedback.setText(tooLong ? "Text is too long. Send up to 16 KB at a time." :
            available ? "" : "The session ended. Your draft is kept until you reconnect.");
        feedback.setTextColor(tooLong ? DeskUi.RED : DeskUi.MUTED);
        // Takes no space when there is no message.
        feedback.setVisibility(feedback.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private void sendDraft() {
        String text = input.getText().toString();
        // Repeats the enablement rule from updateActions, so nothing is sent when any of its
        // conditions fails.
        if (!send.isEnabled()) return;
        hideKeyboard();
        // The keyboard is already hidden even if the listener rejects the text.
        if (!listener.send(text)) return;
        input.setText("");
        dismiss();
    }

    private void toggleKeyboard() {
        if (keyboardVisible)
            hideKeyboard();
        else {
            input.requestFocus();
            inputMethod().showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        inputMethod().hideSoftInputFromWindow(input.getWindowToken(), 0);
        root.requestFocus();
    }

    /**
     * Fed by both the API 30 inset path and the older layout check.
     */
    private void keyboardVisibility(boolean visible) {
        keyboardVisible = visible;
        keyboard.setText(visible ? "Hide keyboard" : "Continue editing");
        // After the keyboard has been seen, the mode keeps only resizing, so ALWAYS_VISIBLE no
        // longer forces the keyboard open.
        if (visible)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void showKeys() {
        PopupMenu menu = new PopupMenu(getContext(), shortcuts);
        String[][] items = {
            {"Enter", "enter"}, {"Tab", "tab"}, {"Esc", "escape"}, {"Backspace", "backspace"}, {"Copy", "copy"},
            {"Paste", "paste"}, {"Select all", "selectAll"}, {"Undo", "undo"}, {"←", "left"}, {"→", "right"},
            {"↑", "up"}, {"↓", "down"}, {"Shift + Enter", "shiftEnter"}
        };
        for (String[] item : items) {
            // Shift + Enter is offered only when nativeInput is true.
            if (item[1].equals("shiftEnter") && !nativeInput)
                continue;
            menu.getMenu().add(item[0]).setOnMenuItemClickListener(nativeItem -> {
                // Availability is checked at click time because the menu can stay open after the
                // session ends; the click counts as handled either way.
                if (available) listener.key(item[1]);
                return true;
            });
        }
        menu.show();
    }

    @Override public void dismiss() {
        // Every way of closing, including the close button, a successful send and a SENT state,
        // runs through here, so the keyboard is always hidden first.
        hideKeyboard();
        super.dismiss();
    }

    private InputMethodManager inputMethod() {
        return getContext().getSystemService(InputMethodManager.class);
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded: with density 2.75, 12 dp becomes 33 px.
        return Math.round(getContext().getResources().getDisplayMetrics().density * value);
    }

    private GradientDrawable background(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(12));
        return shape;
    }

    private TextView text(String value, int size, int color) {
        TextView result = new TextView(getContext());
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(color);
        return result;
    }

    private Button button(String label, Runnable action) {
        Button result = new Button(getContext());
        result.setText(label);
        result.setTextSize(14);
        result.setTextColor(DeskUi.BLUE);
        result.setAllCaps(false);
        result.setMinHeight(dp(48));
        result.setMinimumWidth(dp(64));
        result.setPadding(dp(12), 0, dp(12), 0);
        result.setBackground(DeskUi.ripple(getContext(), Color.TRANSPARENT, 10));
        result.setOnClickListener(ignored -> action.run());
        return result;
    }
}
