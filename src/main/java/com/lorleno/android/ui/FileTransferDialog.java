/*
 * Shows a full-screen dialog for browsing a local folder tree and a connected peer's folder tree,
 * selecting entries, and starting uploads or downloads through FileTransfers, with a queue of
 * transfers below. State arrives from FileTransfers, either as a snapshot or through the onChange
 * callback installed in show(). It flows into render, which fingerprints everything that shapes
 * the layout into a string and rebuilds the views only when that string changes. Byte progress is
 * then written into views looked up by item id. Local listings run on a single background thread
 * and are tagged with a revision number, so late results from an older request are discarded.
 * Dismissing detaches the callback and stops that thread.
 */
package com.lorleno.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorleno.android.R;
import com.lorleno.android.files.FileTransfers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens with the app theme, and show() stretches the window to match the parent in both
 * directions, so the dialog covers the whole activity.
 */
public final class FileTransferDialog extends Dialog {
    /**
     * Callbacks supplied by the host; pickInto falls back to pick and ignores the directory, and
     * share falls back to save with album set to false.
     */
    public interface Actions {
        void pick(boolean album);
        void received();
        void save(File item, boolean album);
        default void pickInto(boolean album, File directory) { pick(album); }
        default void share(File item) { save(item, false); }
    }

    private final Activity activity;
    private final FileTransfers files;
    private final Actions actions;
    private final LinearLayout root;
    /**
     * One thread, so local listings run in the order they were requested; it is shut down when the
     * dialog is dismissed.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    /**
     * Selections are keyed by entry name in insertion order; render clears both when the
     * connection generation changes, and the remote one when the remote path changes.
     */
    private final Set<String> localSelection = new LinkedHashSet<>();
    private final Set<String> remoteSelection = new LinkedHashSet<>();
    /**
     * Filled while views are rebuilt and read after every render to update progress in place;
     * cleared on each rebuild so discarded views are never touched.
     */
    private final Map<String, ProgressBar> progress = new HashMap<>();
    private final Map<String, TextView> labels = new HashMap<>();
    /**
     * Layout fingerprint from the last rebuild; a built fingerprint is never empty because it
     * starts with the generation number, so setting it to "" forces the next render to rebuild.
     */
    private String structure = "";
    private boolean expanded;
    private boolean wide;
    private boolean compactHeight;
    private boolean remoteSide;
    /**
     * Count of finished queue items; when it changes, render asks for a fresh local listing.
     */
    private int finished;
    /**
     * Last generation and local revision seen from FileTransfers; generation starts at -1 so the
     * first state with any other generation clears the selections.
     */
    private long generation = -1, localChange;
    /**
     * localRevision numbers each local listing request so stale results can be recognised;
     * localVersion rises on every successful load so that reloading the same folder still changes
     * the fingerprint.
     */
    private int localRevision, localVersion;
    private boolean localLoading;
    private String localError;
    private List<FileTransfers.Entry> localEntries = new ArrayList<>();
    /**
     * Paths are slash-separated and relative; an empty path is the shared-folder root, where
     * importing and receiving are disabled.
     */
    private String localPath = "LorleNo", remotePath = "";

    public FileTransferDialog(Activity activity, FileTransfers files, Actions actions) {
        super(activity, R.style.AppTheme);
        this.activity = activity;
        this.files = files;
        this.actions = actions;
        // On API 30 and above the window draws behind the system bars, and the insets listener
        // below pads the content back inside them.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        root = new LinearLayout(activity) {
            @Override protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // Re-applies the full-screen size after the configuration change has been laid
                // out, so the window keeps filling the screen after a rotation.
                post(() -> { FileTransferDialog.this.getWindow().setLayout(-1, -1); requestLayout(); });
            }
            @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Two panes at 760dp width or more, tighter padding under 600dp height; for
                // example 891x411dp landscape is wide and compact, while 411x891dp portrait is
                // neither.
                boolean nextWide = w >= dp(760), nextCompact = h < dp(600);
                if (nextWide != wide || nextCompact != compactHeight) {
                    wide = nextWide; compactHeight = nextCompact;
                    // Clears the fingerprint and posts the render so the rebuild uses the new mode
                    // after the current layout pass.
                    structure = ""; post(() -> render(files.snapshot()));
                }
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(DeskUi.BACKGROUND);
        setContentView(root);
        // Pads the root by the system bars and the display cutout and returns the insets
        // unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                var bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Detaches from FileTransfers, stops the disk thread and bumps the revision so any listing
        // still in flight is dropped when it returns.
        setOnDismissListener(d -> { files.onChange = null; disk.shutdownNow(); localRevision++; });
    }

    @Override public void show() {
        super.show(); getWindow().setLayout(-1, -1);
        // onChange may fire off the UI thread, so it hops to the UI thread and ignores states that
        // arrive after the dialog is hidden.
        files.onChange = state -> activity.runOnUiThread(() -> { if (isShowing()) render(state); });
        render(files.snapshot());
        browseLocal(localPath);
        // The remote root is only requested when a peer is available.
        if (files.snapshot().available) files.browse("", 0);
    }

    private int dp(int value) { return DeskUi.dp(activity, value); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(activity); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private String bytes(long value) { return Formatter.formatShortFileSize(activity, value); }
    private TextView text(String value, int size, boolean bold) {
        return DeskUi.text(activity, value, size, DeskUi.INK, bold);
    }
    private void note(LinearLayout parent, String value) {
        TextView t = DeskUi.text(activity, value, 13, DeskUi.MUTED, false);
        t.setPadding(dp(14), dp(10), dp(14), dp(10)); parent.addView(t);
    }
    private void divider(LinearLayout parent) {
        View line = new View(activity); line.setBackgroundColor(DeskUi.BORDER);
        parent.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
    }
    private Button icon(LinearLayout parent, int res, String label, Runnable action) {
        Button b = DeskUi.iconButton(activity, res, label, action);
        parent.addView(b, new LinearLayout.LayoutParams(dp(44), dp(44))); return b;
    }

    private void browseLocal(String path) {
        // Captures this request's number; a newer call raises localRevision and makes this result
        // stale.
        int request = ++localRevision;
        // Renders at once so the loading note appears and the up and refresh buttons are disabled
        // during the read.
        localLoading = true; localError = null; structure = ""; render(files.snapshot());
        disk.execute(() -> {
            List<FileTransfers.Entry> entries = null; String error = null;
            // On failure entries stays null and only the message is kept.
            try { entries = files.listLocal(path); } catch (Exception e) { error = e.getMessage(); }
            List<FileTransfers.Entry> loaded = entries; String failure = error;
            activity.runOnUiThread(() -> {
                // Drops results if the dialog has closed or a newer listing was started meanwhile.
                if (!isShowing() || request != localRevision) return;
                if (loaded != null) {
                    // Selection survives a refresh of the same folder and is cleared only when the
                    // folder actually changes.
                    if (!path.equals(localPath)) localSelection.clear();
                    localPath = path; localEntries = loaded; localVersion++;
                }
                // On failure the previous path and entries stay in place and the error is shown
                // under them.
                localError = failure; localLoading = false; structure = "";
                render(files.snapshot());
            });
        });
    }

    private void render(FileTransfers.State state) {
        // A new local revision from FileTransfers triggers a relisting; posting it keeps
        // browseLocal, which renders itself, from running inside this render.
        if (localChange != state.localRevision) { localChange = state.localRevision; root.post(() -> { if (isShowing()) browseLocal(localPath); }); }
        // A new generation makes both selections meaningless, so both are cleared.
        if (generation != state.generation) { generation = state.generation; localSelection.clear(); remoteSelection.clear(); }
        if (!remotePath.equals(state.path)) { remotePath = state.path; remoteSelection.clear(); }
        // Counts inactive items; a change, such as a download finishing, relists the current local
        // folder.
        int done = (int) state.items.stream().filter(i -> !i.active).count();
        if (done != finished) { finished = done; root.post(() -> { if (isShowing()) browseLocal(localPath); }); }
        // Includes everything that changes the layout but not completed byte counts, so a transfer
        // moving from 10% to 20% yields the same string and only its bar and label change.
        StringBuilder sb = new StringBuilder().append(state.generation).append(state.available).append(state.directories)
            .append(state.peerName).append(state.path).append(state.listing).append(state.next).append(state.error)
            .append(localPath).append(localVersion).append(localLoading).append(localError).append(localSelection)
            .append(remoteSelection).append(wide).append(compactHeight).append(remoteSide).append(expanded);
        for (FileTransfers.Entry e : state.entries) sb.append(e.name).append(e.directory).append(e.size);
        for (FileTransfers.Item i : state.items) sb.append(i.id).append(i.active).append(i.paused).append(i.status).append(i.saved);
        // Rebuild the views only when the structure changed; progress is updated in place below.
        if (!structure.equals(sb.toString())) {
            // The old views are discarded, so the id maps are cleared before the queue fills them
            // again.
            structure = sb.toString(); root.removeAllViews();
            progress.clear(); labels.clear();
            LinearLayout header = row();
            header.setPadding(dp(16), compactHeight ? 0 : dp(6), dp(8), compactHeight ? 0 : dp(6));
            TextView title = text("文件传输", 20, true); header.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1f));
            icon(header, R.drawable.ic_close, "Close file transfer", this::dismiss); root.addView(header);
            // Without a peer, or with a peer that does not support directories, a note explains
            // why the controls are unusable.
            if (!state.available || !state.directories) note(root, !state.available
                ? "连接电脑后即可浏览并传输文件。" : "请更新另一端 LorleNo，以支持指定目录和双向文件浏览。");
            if (state.error != null) note(root, state.error);
            // Narrow layouts show one pane at a time, chosen with these two toggle buttons.
            if (!wide) {
                LinearLayout side = row(); side.setPadding(dp(12), 0, dp(12), dp(8));
                for (int i = 0; i < 2; i++) {
                    boolean target = i == 1;
                    Button b = DeskUi.button(activity, target ? "远程 · " + state.peerName : "本机 · " + Build.MODEL, () -> {
                        remoteSide = target; render(files.snapshot());
                    });
                    b.setSingleLine(true); b.setTextSize(14);
                    // The button for the side currently shown gets the highlighted background.
                    b.setBackground(DeskUi.ripple(activity, remoteSide == target ? 0xFF17344D : DeskUi.SURFACE, 10));
                    side.addView(b, new LinearLayout.LayoutParams(0, dp(48), 1f));
                }
                root.addView(side);
            }

            LinearLayout file = row(); file.setGravity(Gravity.TOP); file.setPadding(dp(12), 0, dp(12), 0);
            if (wide) {
                // Wide layouts put the local pane on the left and the remote pane on the right
                // with a 10dp gap.
                file.addView(pane(true, state), new LinearLayout.LayoutParams(0, -1, 1f));
                View gap = new View(activity); file.addView(gap, new LinearLayout.LayoutParams(dp(10), 1));
                file.addView(pane(false, state), new LinearLayout.LayoutParams(0, -1, 1f));
            } else file.addView(pane(!remoteSide, state), new LinearLayout.LayoutParams(-1, -1));
            root.addView(file, new LinearLayout.LayoutParams(-1, 0, 1f));
            // Narrow layouts get the destination card with the send button; wide ones send from
            // each pane's own button and show a drag hint unless height is compact.
            if (!wide) destination(state); else if (!compactHeight)
                note(root, "长按文件可拖到另一侧 · 复制文件，原文件保留");
            queue(state);
        }
        // Runs on every render, with or without a rebuild, so progress keeps moving without
        // rebuilding views.
        for (FileTransfers.Item item : state.items) {
            TextView status = labels.get(item.id);
            if (status != null) status.setText(item.status + " · " + bytes(item.completed) + " / " + bytes(item.size));
            ProgressBar bar = progress.get(item.id);
            // Scales to the bar's 0..1000 range; 512 of 2048 bytes gives 250, and Math.max keeps a
            // zero size from dividing by zero.
            if (bar != null) bar.setProgress((int) (item.completed * 1000 / Math.max(1, item.size)));
        }
    }

    /**
     * Local panes read the dialog's own path, entries, selection and loading flag; remote panes
     * read them from the state.
     */
    private LinearLayout pane(boolean local, FileTransfers.State state) {
        LinearLayout panel = column();
        panel.setBackground(DeskUi.shape(activity, DeskUi.SURFACE, 10, DeskUi.BORDER));
        String path = local ? localPath : state.path;
        List<FileTransfers.Entry> entries = local ? localEntries : state.entries;
        Set<String> selected = local ? localSelection : remoteSelection;
        boolean loading = local ? localLoading : state.listing;
        if (wide) { // Wide layouts show both panes, each with its own header.
            LinearLayout h = row(); h.setPadding(dp(14), dp(compactHeight ? 3 : 12), dp(14), dp(compactHeight ? 3 : 12));
            h.addView(DeskUi.icon(activity, local ? R.drawable.ic_phone : R.drawable.ic_desktop, DeskUi.INK, 24));
            TextView label = text(local ? "本机 · " + Build.MODEL : "远程 · " + state.peerName, 16, true);
            label.setPadding(dp(10), 0, 0, 0); label.setSingleLine(true);
            h.addView(label, new LinearLayout.LayoutParams(0, dp(30), 1f)); panel.addView(h); divider(panel);
        }
        LinearLayout nav = row();
        Button up = icon(nav, R.drawable.ic_arrow_up, "上一级", () -> browse(local, parent(path)));
        // Up is disabled at the shared-folder root and while a listing is in progress.
        up.setEnabled(!path.isEmpty() && !loading);
        nav.addView(DeskUi.iconButton(activity, R.drawable.ic_folder, "共享文件夹", () -> browse(local, "")),
            new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Slashes are spaced out and the middle is ellipsized so both the root and the current
        // folder stay visible.
        TextView current = text(path.isEmpty() ? "共享文件夹" : path.replace("/", " / "), 14, false);
        current.setGravity(Gravity.CENTER_VERTICAL); current.setSingleLine(true);
        current.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nav.addView(current, new LinearLayout.LayoutParams(0, dp(44), 1f));
        Button refresh = icon(nav, R.drawable.ic_refresh, "刷新", () -> browse(local, path));
        refresh.setEnabled(!loading); panel.addView(nav);

        LinearLayout selectionBar = row(); selectionBar.setPadding(dp(12), 0, dp(10), 0);
        selectionBar.addView(text("已选 " + selected.size() + " 项", 13, false),
            new LinearLayout.LayoutParams(0, dp(48), 1f));
        // In wide mode this button sends the pane's selection to the other side; in narrow mode it
        // selects all, or clears when the selection size equals the entry count.
        Button all = DeskUi.button(activity, wide ? (local ? "传到远程 →" : "← 接收到本机") : "全选", () -> {
            if (wide) transfer(local, new ArrayList<>(selected));
            else {
                if (selected.size() == entries.size()) selected.clear();
                else for (FileTransfers.Entry e : entries) selected.add(e.name);
                render(files.snapshot());
            }
        });
        // Only the send form is gated; select-all stays enabled.
        if (wide) all.setEnabled(canTransfer(local, state));
        selectionBar.addView(all); panel.addView(selectionBar); divider(panel);

        ScrollView scroll = new ScrollView(activity); LinearLayout list = column(); scroll.addView(list);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        for (FileTransfers.Entry entry : entries) {
            LinearLayout line = row(); line.setPadding(dp(4), 0, dp(10), 0);
            line.setBackgroundColor(selected.contains(entry.name) ? 0xFF17344D : DeskUi.BACKGROUND);
            CheckBox check = new CheckBox(activity);
            check.setButtonTintList(ColorStateList.valueOf(selected.contains(entry.name) ? DeskUi.BLUE : DeskUi.MUTED));
            // Set before the listener is attached, so restoring the checked state does not fire
            // it.
            check.setChecked(selected.contains(entry.name));
            check.setContentDescription("选择 " + entry.name);
            line.addView(check, new LinearLayout.LayoutParams(dp(44), dp(56)));
            check.setOnCheckedChangeListener((b, v) -> {
                // Each toggle re-renders, and because the selection is part of the fingerprint the
                // pane is rebuilt.
                if (v) selected.add(entry.name); else selected.remove(entry.name); render(files.snapshot());
            });
            line.addView(DeskUi.icon(activity, entry.directory ? R.drawable.ic_folder
                : image(entry.name) ? R.drawable.ic_photo : R.drawable.ic_file,
                entry.directory ? DeskUi.BLUE : DeskUi.INK, 24), new LinearLayout.LayoutParams(dp(28), dp(28)));
            LinearLayout content = column(); content.setGravity(Gravity.CENTER_VERTICAL); content.setPadding(dp(10), 0, 0, 0);
            TextView name = text(entry.name, 15, false); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            content.addView(name);
            TextView size = DeskUi.text(activity, entry.directory ? "文件夹" : bytes(entry.size), 12, DeskUi.MUTED, false);
            size.setPadding(0, dp(5), 0, 0); content.addView(size);
            line.addView(content, new LinearLayout.LayoutParams(0, dp(60), 1f));
            FileTransfers.Entry picked = entry; Set<String> chosen = selected;
            content.setOnClickListener(v -> {
                if (picked.directory) browse(local, child(path, picked.name));
                else { if (!chosen.add(picked.name)) chosen.remove(picked.name); render(files.snapshot()); }
            });
            if (picked.directory) line.addView(DeskUi.icon(activity, R.drawable.ic_chevron_right, DeskUi.MUTED, 18));
            String from = path;
            line.setOnLongClickListener(v -> {
                // Dragging a selected entry carries the whole selection; dragging an unselected
                // one carries only that name.
                List<String> names = chosen.contains(picked.name) ? new ArrayList<>(chosen) : Arrays.asList(picked.name);
                return line.startDragAndDrop(ClipData.newPlainText("LorleNo files", picked.name),
                    new View.DragShadowBuilder(line), new DragSelection(this, local, from, names, state.generation), 0);
            });
            list.addView(line); divider(list);
        }
        if (loading) note(list, "正在读取…");
        else if (entries.isEmpty()) note(list, "文件夹为空，可以将另一端的文件传到这里。");
        // The local error is shown only in the local pane.
        if (localError != null && local) note(list, localError);
        // A non-negative next is the offset of the next remote page, which this button requests.
        if (!local && state.next >= 0) list.addView(DeskUi.button(activity, "加载更多",
            () -> files.browse(state.path, state.next)));
        if (local) {
            Button importFile = DeskUi.button(activity, "从文件或相册导入", () -> {
                try {
                    // Resolves the current local folder; the import menu opens only when it is an
                    // existing directory, and "从相册导入" at index 1 sets album.
                    File item = files.resolveLocal(localPath);
                    if (!item.isDirectory()) return;
                    new android.app.AlertDialog.Builder(activity).setTitle("导入到本机当前目录")
                        .setItems(new String[]{"从文件导入", "从相册导入"}, (dialog, which) -> actions.pickInto(which == 1, item)).show();
                } catch (Exception e) {
                    localError = e.getMessage(); render(files.snapshot());
                }
            });
            // Importing is disabled at the shared-folder root.
            importFile.setEnabled(!path.isEmpty());
            list.addView(importFile);
        }
        if (wide) {
            TextView target = DeskUi.text(activity, path.isEmpty() ? "打开文件夹以选择接收位置"
                : "接收位置：" + path, 12, DeskUi.MUTED, false);
            target.setSingleLine(true); target.setPadding(dp(12), dp(compactHeight ? 4 : 10), dp(12), dp(compactHeight ? 4 : 10));
            panel.addView(target);
        }
        String targetPath = path;
        panel.setOnDragListener((v, event) -> {
            Object raw = event.getLocalState();
            // Accepts the drag only when it comes from this dialog's opposite pane, in the same
            // generation, from a folder still shown there, onto a non-root folder, with directory
            // support; returning false makes the pane ignore it.
            if (!(raw instanceof DragSelection drag) || drag.owner != this || drag.local == local
                || drag.generation != files.snapshot().generation || !drag.path.equals(drag.local ? localPath : files.snapshot().path)
                || targetPath.isEmpty() || !files.snapshot().directories) return false;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED -> panel.setBackground(DeskUi.shape(activity, 0xFF17344D, 10, DeskUi.BLUE));
                case DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> panel.setBackground(DeskUi.shape(activity, DeskUi.SURFACE, 10, DeskUi.BORDER));
                // The drop sends from the side the drag started on, into the folder this pane
                // currently shows.
                case DragEvent.ACTION_DROP -> transfer(drag.local, drag.names);
                default -> { }
            }
            return true;
        });
        return panel;
    }

    /**
     * Narrow-mode card: the destination is the folder of the side not shown, and tapping it opens
     * the folder picker for that side.
     */
    private void destination(FileTransfers.State state) {
        LinearLayout card = column(); card.setPadding(dp(12), dp(8), dp(12), dp(8));
        String where = remoteSide ? localPath : state.path;
        Button choose = DeskUi.button(activity, (remoteSide ? "保存到本机：" : "传到远程：")
            + (where.isEmpty() ? "选择接收文件夹" : where) + "  · 更改", () -> chooseDestination(!remoteSide));
        choose.setSingleLine(true); choose.setTextSize(13);
        card.addView(choose, new LinearLayout.LayoutParams(-1, dp(48)));
        Set<String> chosen = remoteSide ? remoteSelection : localSelection;
        // Sends from the side being shown, with its selection count on the label.
        Button send = DeskUi.button(activity, (remoteSide ? "接收到本机" : "传到远程") + " · " + chosen.size() + " 项",
            () -> transfer(!remoteSide, new ArrayList<>(chosen)));
        send.setBackground(DeskUi.ripple(activity, DeskUi.BLUE, 10));
        send.setEnabled(canTransfer(!remoteSide, state));
        card.addView(send, new LinearLayout.LayoutParams(-1, dp(48))); root.addView(card);
    }

    /**
     * Opens a second full-screen dialog to pick a folder on one side; confirming simply navigates
     * that side's browser there, which makes it the destination used by transfer.
     */
    private void chooseDestination(boolean remote) {
        boolean previousRemoteSide = remoteSide;
        String initial = remote ? files.snapshot().path : localPath;
        Dialog dialog = new Dialog(activity, R.style.AppTheme);
        LinearLayout panel = column(); panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        panel.setBackgroundColor(DeskUi.BACKGROUND); dialog.setContentView(panel);
        // One-element arrays hold the picker's mutable state so the lambdas and the local class
        // can change it.
        String[] current = {initial}; int[] revision = {0}; boolean[] confirmed = {false};
        class Folders { void load() {
            // Each load bumps the revision, so a slow local listing for a folder already left is
            // not added.
            int request = ++revision[0]; panel.removeAllViews();
            LinearLayout nav = row();
            Button up = DeskUi.button(activity, "上一级", () -> { current[0] = parent(current[0]); load(); });
            up.setEnabled(!current[0].isEmpty()); nav.addView(up);
            Button choose = DeskUi.button(activity, "使用此目录", () -> {
                confirmed[0] = true;
                // Confirming navigates the chosen side to the picked folder before closing the
                // picker.
                if (remote) files.browse(current[0], 0); else browseLocal(current[0]); dialog.dismiss();
            });
            choose.setEnabled(!current[0].isEmpty()); nav.addView(choose); panel.addView(nav);
            note(panel, current[0].isEmpty() ? "共享文件夹" : current[0]);
            ScrollView scroll = new ScrollView(activity); LinearLayout rows = column(); scroll.addView(rows);
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
            if (!remote) disk.execute(() -> {
                try {
                    List<FileTransfers.Entry> entries = files.listLocal(current[0]);
                    activity.runOnUiThread(() -> { if (dialog.isShowing() && request == revision[0])
                        for (FileTransfers.Entry e : entries) if (e.directory)
                            rows.addView(DeskUi.button(activity, e.name, () -> { current[0] = child(current[0], e.name); load(); })); });
                } catch (Exception e) { activity.runOnUiThread(() -> note(rows, e.getMessage())); }
            });
            else {
                files.browse(current[0], 0);
                // While the picker is open it replaces the main onChange callback, ignoring states
                // that are still listing or belong to another path.
                files.onChange = state -> activity.runOnUiThread(() -> {
                    if (!dialog.isShowing() || state.listing || !state.path.equals(current[0])) return;
                    rows.removeAllViews();
                    for (FileTransfers.Entry e : state.entries) if (e.directory)
                        rows.addView(DeskUi.button(activity, e.name, () -> { current[0] = child(current[0], e.name); load(); }));
                    // Offers the next page of folders when the peer reports more.
                    if (state.next >= 0) rows.addView(DeskUi.button(activity, "加载更多", () -> files.browse(current[0], state.next)));
                });
            }
        }}
        Folders folders = new Folders();
        // Restores the main callback, returns the remote browser to its original folder if nothing
        // was confirmed, and forces a rebuild with the earlier side shown.
        dialog.setOnDismissListener(d -> {
            files.onChange = state -> activity.runOnUiThread(() -> { if (isShowing()) render(state); });
            if (remote && !confirmed[0]) files.browse(initial, 0);
            remoteSide = previousRemoteSide; structure = ""; render(files.snapshot());
        });
        dialog.show(); dialog.getWindow().setLayout(-1, -1); folders.load();
    }

    /**
     * Carried as drag local state; owner is compared by identity so drags from other dialogs are
     * refused.
     */
    private record DragSelection(FileTransferDialog owner, boolean local, String path, List<String> names, long generation) {}

    /**
     * Needs a peer with directory support, no listing in progress on either side, a non-empty
     * selection, and a non-root folder on the receiving side.
     */
    private boolean canTransfer(boolean local, FileTransfers.State state) {
        Set<String> chosen = local ? localSelection : remoteSelection;
        List<FileTransfers.Entry> entries = local ? localEntries : state.entries;
        return state.available && state.directories && !state.listing && !localLoading
            && !chosen.isEmpty() && !(local ? state.path : localPath).isEmpty()
            && entries.stream().filter(e -> chosen.contains(e.name)).noneMatch(e -> !e.directory && e.size > 2147483648L);
    }

    /**
     * This repeats the checks of canTransfer, the size limit included, because a drop reaches it
     * without the button's check.
     */
    private void transfer(boolean local, List<String> names) {
        // Reads a fresh snapshot because a drop may arrive after the state that built the pane.
        FileTransfers.State state = files.snapshot();
        if (!state.available || !state.directories || state.listing || localLoading || names.isEmpty()) return;
        if ((local ? localEntries : state.entries).stream().anyMatch(e -> names.contains(e.name) && !e.directory && e.size > 2147483648L)) return;
        if (local) {
            if (state.path.isEmpty()) return;
            for (String name : names) {
                // Each name is uploaded into the remote folder for this generation; a failure
                // records its message and the loop goes on with the remaining names.
                try { files.upload(files.resolveLocal(child(localPath, name)), name, () -> {}, state.generation, state.path); }
                catch (Exception e) { localError = e.getMessage(); }
            }
            // The selection is cleared even if some uploads failed.
            localSelection.clear();
        } else {
            if (localPath.isEmpty()) return;
            // All names go in one request into the current local folder.
            files.download(names, localPath, state.generation);
            remoteSelection.clear();
        }
        render(files.snapshot());
    }

    /**
     * Collapsed, the queue shows only the first active item and its bar; expanded, it lists every
     * item in a scrolling area in reverse order.
     */
    private void queue(FileTransfers.State state) {
        LinearLayout queue = column(); queue.setBackgroundColor(DeskUi.SURFACE);
        long active = state.items.stream().filter(i -> i.active).count();
        Button header = DeskUi.button(activity, active > 0 ? "传输中 " + active : "传输记录",
            () -> { expanded = !expanded; render(files.snapshot()); });
        queue.addView(header, new LinearLayout.LayoutParams(-1, dp(44)));
        if (!expanded) {
            // The break stops after the first active item, so at most one bar is registered in
            // collapsed mode.
            for (FileTransfers.Item item : state.items) if (item.active) {
                note(queue, item.name + " · " + item.status); ProgressBar bar = new ProgressBar(activity, null,
                    android.R.attr.progressBarStyleHorizontal); bar.setMax(1000);
                bar.setProgressTintList(ColorStateList.valueOf(DeskUi.BLUE));
                queue.addView(bar, new LinearLayout.LayoutParams(-1, dp(3))); progress.put(item.id, bar); break;
            }
        } else {
            ScrollView sv = new ScrollView(activity); LinearLayout list = column(); sv.addView(list);
            // The list height shrinks to 96dp in compact height and is 170dp wide or 160dp narrow
            // otherwise.
            queue.addView(sv, new LinearLayout.LayoutParams(-1, dp(compactHeight ? 96 : wide ? 170 : 160)));
            if (state.items.isEmpty()) note(list, "暂无传输");
            List<FileTransfers.Item> ordered = new ArrayList<>(state.items); Collections.reverse(ordered);
            for (FileTransfers.Item item : ordered) {
                LinearLayout row = row(); row.setPadding(dp(12), dp(8), dp(8), dp(8));
                LinearLayout body = column(); body.addView(text(item.name, 14, true));
                note(body, (item.sending ? "本机 → " + state.peerName : state.peerName + " → 本机") + " · "
                    + (item.destination == null ? "默认接收目录" : item.destination));
                TextView status = DeskUi.text(activity, "", 12, DeskUi.MUTED, false);
                // Registered by id so the status text is filled in at the end of every render.
                body.addView(status); labels.put(item.id, status);
                if (item.active) { ProgressBar bar = new ProgressBar(activity, null,
                    android.R.attr.progressBarStyleHorizontal); bar.setProgressTintList(ColorStateList.valueOf(DeskUi.BLUE));
                    bar.setMax(1000); body.addView(bar); progress.put(item.id, bar); }
                row.addView(body, new LinearLayout.LayoutParams(0, -2, 1f));
                if (item.active) {
                    // Pause and resume are offered only with directory support and a known
                    // non-zero size.
                    if (state.directories && item.size > 0) icon(row, item.paused ? android.R.drawable.ic_media_play
                        : android.R.drawable.ic_media_pause, item.paused ? "Resume transfer" : "Pause transfer",
                        () -> files.setPaused(item.id, !item.paused));
                    icon(row, R.drawable.ic_close, "Cancel transfer", () -> files.cancel(item.id));
                } else if (item.saved != null) icon(row, R.drawable.ic_share, "Share",
                    () -> new android.app.AlertDialog.Builder(activity).setTitle(item.name)
                        .setItems(image(item.name) ? new String[]{"分享", "保存到文件", "保存到相册"}
                            : new String[]{"分享", "保存到文件"}, (d, which) -> {
                            if (which == 0) actions.share(item.saved);
                            else actions.save(item.saved, which == 2);
                        }).show());
                list.addView(row); divider(list);
            }
        }
        root.addView(queue);
    }

    /**
     * Sends navigation to the local lister or to a remote browse from offset 0.
     */
    private void browse(boolean local, String path) {
        if (local) browseLocal(path); else files.browse(path, 0);
    }

    /**
     * child("", "a") is "a"; child("a/b", "c") is "a/b/c".
     */
    private static String child(String parent, String name) {
        return parent.isEmpty() ? name : parent + "/" + name;
    }

    /**
     * parent("a/b/c") is "a/b"; a path with no slash, such as "a", goes up to the root "".
     */
    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /**
     * Matches the extension case-insensitively, so "IMG.JPG" counts as an image and
     * "photo.jpg.txt" does not.
     */
    private static boolean image(String name) {
        return name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|webp|heic|heif|bmp|avif)$");
    }
}
