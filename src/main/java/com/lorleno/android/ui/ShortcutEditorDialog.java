/*
 * Edits an ordered list of remote shortcuts, with rows to rename, rekey, reorder and delete them,
 * plus add and restore-defaults buttons. All changes act on a working list built by encoding and
 * then restoring the initial list. Each change goes through save, which passes a fresh copy to the
 * changed consumer and rebuilds every row through render. edit opens a second dialog that writes
 * the chosen name, key, modifiers and repeat count into the shortcut in place.
 */
package com.lorleno.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.lorleno.android.R;
import com.lorleno.android.protocol.RemoteShortcut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class ShortcutEditorDialog extends AlertDialog {
    private final List<RemoteShortcut> shortcuts;
    private final Consumer<List<RemoteShortcut>> changed;
    private final LinearLayout list;

    public ShortcutEditorDialog(Context context, List<RemoteShortcut> initial,
            Consumer<List<RemoteShortcut>> changed) {
        super(context);
        // Encoding and then restoring initial yields the working list that all edits here change.
        shortcuts = RemoteShortcut.restore(RemoteShortcut.encode(initial));
        this.changed = changed;
        setTitle("Shortcut settings");
        // The handler does nothing because changes are already delivered by save; the button only
        // closes the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE, "Done", (dialog, which) -> {
        });
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(12), dp(16), dp(16));
        scroll.addView(list);
        setView(scroll);
        render();
    }

    private int dp(int value) {
        return DeskUi.dp(getContext(), value);
    }

    private void save() {
        // Hands over a new list, so later edits here do not change the list the consumer got.
        changed.accept(new ArrayList<>(shortcuts));
        render();
    }

    private void render() {
        // Rebuilds everything, so each row's captured index stays correct because every change
        // ends in save and then render.
        list.removeAllViews();
        for (int i = 0; i < shortcuts.size(); i++) {
            RemoteShortcut shortcut = shortcuts.get(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            final int at = i;
            Button edit = DeskUi.button(getContext(), shortcut.title(), () -> edit(at));
            DeskUi.leadingIcon(edit, R.drawable.ic_edit);
            row.addView(edit, new LinearLayout.LayoutParams(0, dp(48), 1));
            Button up = DeskUi.iconButton(getContext(), R.drawable.ic_chevron_up,
                "Move shortcut up", () -> {
                    Collections.swap(shortcuts, at, at - 1);
                    save();
                });
            // The first row cannot move up and the last cannot move down, which keeps each swap in
            // range: with 3 rows, row 0 has up disabled and row 2 has down disabled.
            up.setEnabled(i > 0);
            row.addView(up, new LinearLayout.LayoutParams(dp(40), dp(48)));
            Button down = DeskUi.iconButton(getContext(), R.drawable.ic_chevron_down,
                "Move shortcut down", () -> {
                    Collections.swap(shortcuts, at, at + 1);
                    save();
                });
            down.setEnabled(i + 1 < shortcuts.size());
            row.addView(down, new LinearLayout.LayoutParams(dp(40), dp(48)));
            Button delete = DeskUi.iconButton(getContext(), R.drawable.ic_close,
                "Delete shortcut", () -> {
                    shortcuts.remove(at);
                    save();
                });
            // Delete is disabled when only one shortcut is left, so deleting never empties the
            // list.
            delete.setEnabled(shortcuts.size() > 1);
            row.addView(delete, new LinearLayout.LayoutParams(dp(40), dp(48)));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(8);
            list.addView(row, rowParams);
        }
        Button add = DeskUi.button(getContext(), "Add shortcut", () -> {
            // The new shortcut is appended and saved before its form opens, so cancelling the form
            // keeps a default shortcut in the list.
            shortcuts.add(new RemoteShortcut());
            save();
            edit(shortcuts.size() - 1);
        });
        DeskUi.leadingIcon(add, R.drawable.ic_plus);
            // Adding stops at RemoteShortcut.MAXIMUM_COUNT.
            add.setEnabled(shortcuts.size() < RemoteShortcut.MAXIMUM_COUNT);
        list.addView(add);
        list.addView(DeskUi.text(getContext(), "Tap a shortcut to edit its name, key, modifiers or repeat count." +
            " Settings are saved on this phone. Each tap presses and releases all keys.", 13, DeskUi.MUTED, false));
        list.addView(DeskUi.button(getContext(), "Restore defaults", () ->
            new AlertDialog.Builder(getContext())
                .setTitle("Restore default shortcuts?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Restore", (dialog, which) -> {
                    // Replaces the contents in place, and only after the confirmation dialog.
                    shortcuts.clear();
                    shortcuts.addAll(RemoteShortcut.defaults());
                    save();
                })
                .show()));
    }

    private void edit(int index) {
        RemoteShortcut shortcut = shortcuts.get(index);
        LinearLayout form = new LinearLayout(getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), dp(12));
        EditText name = new EditText(getContext());
        name.setSingleLine();
        name.setHint("Optional label");
        name.setText(shortcut.name);
        form.addView(name);
        // Both lists come from the same KEYS map, so a spinner position is also the index of its
        // key code.
        List<Integer> codes = new ArrayList<>(RemoteShortcut.KEYS.keySet());
        ArrayList<String> labels = new ArrayList<>(RemoteShortcut.KEYS.values());
        Spinner key = new Spinner(getContext());
        key.setAdapter(new ArrayAdapter<>(getContext(),
            android.R.layout.simple_spinner_dropdown_item, labels));
        key.setSelection(codes.indexOf(shortcut.key));
        form.addView(key);
        // The flag bits pair by index with the names below and the checkboxes built from them.
        long[] modifiers = {1L << 18, 1L << 19, 1L << 17, 1L << 20};
        String[] names = {"Control", "Option", "Shift", "Command"};
        CheckBox[] boxes = new CheckBox[modifiers.length];
        for (int i = 0; i < modifiers.length; i++) {
            boxes[i] = new CheckBox(getContext());
            boxes[i].setText(names[i]);
            boxes[i].setChecked((shortcut.modifiers & modifiers[i]) != 0);
            form.addView(boxes[i]);
        }
        CheckBox repeatTwice = new CheckBox(getContext());
        repeatTwice.setText("Press twice");
        repeatTwice.setChecked(shortcut.repeatCount == 2);
        form.addView(repeatTwice);
        new AlertDialog.Builder(getContext())
            .setTitle("Edit shortcut")
            .setView(form)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save", (dialog, which) -> {
                // Fields are written straight onto the shortcut in the list, and the name is
                // trimmed.
                shortcut.name = name.getText().toString().trim();
                shortcut.key = codes.get(key.getSelectedItemPosition());
                // The modifiers are rebuilt from the checkboxes alone, so bits outside these four
                // are dropped. Control plus Shift gives (1 << 18) | (1 << 17) = 393216.
                shortcut.modifiers = 0;
                for (int i = 0; i < boxes.length; i++) {
                    if (boxes[i].isChecked())
                        shortcut.modifiers |= modifiers[i];
                }
                // Only 1 or 2 are stored; an earlier count other than 2 shows unchecked and is
                // saved as 1.
                shortcut.repeatCount = repeatTwice.isChecked() ? 2 : 1;
                save();
            })
            .show();
    }
}
