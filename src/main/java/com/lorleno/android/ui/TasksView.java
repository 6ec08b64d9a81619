/*
 * Builds the whole Tasks screen in code and keeps it in step with the task store. The screen has a
 * header, sync and cloud status lines, a project filter, a list/board toggle, optional search,
 * status tabs, an undo bar, and a content frame holding a vertical list and a horizontal board.
 * Data is read through rows() and doc() from tasks.store, and every render throws away and
 * rebuilds the row or board views. Changes go through tasks.edit(...) or direct store calls, and
 * the observer registered with tasks redraws the screen on each change. The caller owns State so
 * filters survive rebuilding, and must call close() to unregister.
 */
package com.lorleno.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleno.android.R;
import com.lorleno.android.tasks.TaskStore;
import com.lorleno.android.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class TasksView extends LinearLayout {
    /**
     * Mutable filter state passed in by the caller, so the mode, project, query and board column
     * outlive one view. A project of "*" means all projects and "" means tasks without a project.
     * A column that no longer matches a status is replaced in render() by the first status.
     */
    public static final class State {
        public boolean board;
        public String project = "*", query = "", column = "todo";
        /**
         * Puts every field back to the defaults given in the declarations above.
         */
        public void clear() { board = false; project = "*"; query = ""; column = "todo"; }
    }
    private final Activity activity;
    private final Tasks tasks;
    private final State state;
    private final Button refresh;
    private final TextView sync;
    private final TextView cloud;
    private final TextView alert;
    private final Button project, listMode, boardMode;
    private final EditText search;
    private final HorizontalScrollView statusStrip;
    private final LinearLayout columns;
    private final LinearLayout content;
    private final LinearLayout undoBar;
    private final ScrollView scroll;
    private final HorizontalScrollView boardScroll;
    private final LinearLayout boardColumns;
    /**
     * Kept as a field so the very same Runnable passed to tasks.observe can be handed to
     * removeObserver in close().
     */
    private final Runnable observer = this::render;
    /**
     * NaN means no pull-to-refresh drag is being tracked; the list's touch listener sets and
     * clears it.
     */
    private float startY = Float.NaN;
    /**
     * The one dialog opened through show(); a new one dismisses it, and close() dismisses it too.
     */
    private AlertDialog dialog;
    /**
     * showingSearch is toggled from the Manage menu. positioningBoard mutes the board scroll
     * listener while renderBoard rebuilds the columns and jumps to the saved one.
     */
    private boolean showingSearch, positioningBoard;
    /**
     * Board column width in pixels, computed in renderBoard; while it is 0 the board scroll
     * listener ignores scrolling.
     */
    private int columnWidth;
    /**
     * undoId is the task that was just completed, and undoStatus is its status before the toggle.
     * Both are read by renderUndo and its Undo button.
     */
    private String undoId, undoStatus;
    /**
     * Uptime deadline, 5000 ms after the checkbox tap, after which renderUndo stops showing the
     * bar.
     */
    private long undoUntil;
    /**
     * Runs 5 seconds after a completion: it forgets the task and redraws the rows so the undo bar
     * goes away.
     */
    private final Runnable expireUndo = () -> { undoId = null; renderRows(); };
    /**
     * Views are added in screen order: header, sync line, cloud line, alert, project filter, mode
     * buttons, search, status strip, undo bar, content frame, create button. Changing the add
     * order moves them on screen.
     */
    public TasksView(Activity activity, Tasks tasks, State state) {
        super(activity);
        this.activity = activity; this.tasks = tasks; this.state = state;
        setOrientation(VERTICAL); setBackgroundColor(DeskUi.BACKGROUND); setPadding(dp(18), 0, dp(18), 0);
        LinearLayout header = row();
        header.addView(text("Tasks", 28, DeskUi.INK, true), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        refresh = DeskUi.iconButton(activity, R.drawable.ic_refresh, "Refresh tasks", tasks::refresh);
        header.addView(refresh, new LayoutParams(dp(44), dp(44)));
        header.addView(DeskUi.iconButton(activity, R.drawable.ic_more, "Manage Tasks", this::manage), new LayoutParams(dp(44), dp(44)));
        addView(header);
        sync = text("", 11, DeskUi.MUTED, false); sync.setPadding(0, dp(2), 0, dp(2)); addView(sync);
        cloud = text("", 11, DeskUi.MUTED, false); cloud.setPadding(0, 0, 0, dp(6)); addView(cloud);
        alert = text("", 13, DeskUi.BLUE, false); alert.setPadding(dp(10), dp(10), dp(10), dp(10));
        alert.setBackground(DeskUi.shape(activity, 0xff11243b, 8, 0)); alert.setOnClickListener(view -> tasks.refresh());
        addView(alert);
        project = button("All projects", this::filter);
        DeskUi.leadingIcon(project, R.drawable.ic_folder);
        addView(project, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        LinearLayout modes = row();
        listMode = button("List", () -> { state.board = false; render(); });
        boardMode = button("Board", () -> { state.board = true; render(); });
        modes.addView(listMode, new LayoutParams(0, dp(44), 1)); modes.addView(boardMode, new LayoutParams(0, dp(44), 1));
        LayoutParams modesLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        modesLp.topMargin = dp(6);
        modesLp.bottomMargin = dp(6);
        addView(modes, modesLp);
        // Search starts hidden unless the state already carries a query, so a restored filter
        // stays visible and editable.
        search = field("Search tasks", state.query, false); search.setVisibility(state.query.isEmpty() ? GONE : VISIBLE);
        search.setTextSize(14); search.setPadding(dp(12), dp(7), dp(12), dp(7)); addView(search);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke stores the query in state and rebuilds only the rows. The field
                // stays visible while search mode is on or any text remains.
                state.query = s.toString(); TasksView.this.search.setVisibility(showingSearch || !state.query.isEmpty() ? VISIBLE : GONE);
                renderRows();
            }
            public void afterTextChanged(Editable s) {}
        });
        statusStrip = new HorizontalScrollView(activity); statusStrip.setHorizontalScrollBarEnabled(false);
        columns = row(); statusStrip.addView(columns); addView(statusStrip);
        undoBar = row(); undoBar.setVisibility(GONE); addView(undoBar);
        // Width MATCH_PARENT, height 0 with weight 1, so the frame takes all the height left
        // between the fixed rows above and the create button below.
        FrameLayout contentFrame = new FrameLayout(activity); addView(contentFrame, new LayoutParams(-1, 0, 1));
        scroll = new ScrollView(activity); scroll.setFillViewport(true);
        content = new LinearLayout(activity); content.setOrientation(VERTICAL); content.setPadding(0, dp(10), 0, dp(12));
        scroll.addView(content); contentFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // Pull down from the top of the list to refresh.
        scroll.setOnTouchListener((view, event) -> {
            // The first event the list sees records where the drag started: ACTION_DOWN, or the
            // first move after a clickable card took the down. The refresh only fires on release if
            // the list is scrolled to the very top and the finger moved down more than 100dp.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || Float.isNaN(startY)) startY = event.getY();
            if (event.getActionMasked() == MotionEvent.ACTION_UP && scroll.getScrollY() == 0
                    && event.getY() - startY > dp(100)) tasks.refresh();
            // Any release or cancel ends the gesture, so the next touch starts a fresh
            // measurement.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) startY = Float.NaN;
            // Returning false leaves the event to the ScrollView, so normal scrolling and card
            // clicks still work.
            return false;
        });
        boardScroll = new HorizontalScrollView(activity); boardScroll.setHorizontalScrollBarEnabled(false);
        boardScroll.setFillViewport(true); boardColumns = row(); boardColumns.setGravity(Gravity.TOP);
        boardColumns.setPadding(0, dp(10), 0, dp(10)); boardScroll.addView(boardColumns, new FrameLayout.LayoutParams(-2, -1));
        contentFrame.addView(boardScroll, new FrameLayout.LayoutParams(-1, -1));
        // Keeps the selected status tab in step when the user swipes the board by hand.
        boardScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (positioningBoard || columnWidth == 0) return;
            // Maps the scroll offset to a column index, with a stride of one column plus its 12dp
            // right margin. For example, with columnWidth 842 and a 36px margin the stride is 878,
            // and x=1300 gives 1.48, which rounds to index 1. The result is clamped to the
            // statuses; with no statuses the index becomes -1 and the guard below skips it.
            List<JSONObject> rows = rows("status"); int index = Math.min(rows.size() - 1, Math.max(0, Math.round(x / (float) (columnWidth + dp(12)))));
            if (index >= 0 && !state.column.equals(rows.get(index).optString("id"))) { state.column = rows.get(index).optString("id"); updateStatusTabs(); }
        });
        // A size change, such as a rotation, re-runs renderRows so renderBoard can recompute
        // columnWidth from the new width.
        boardScroll.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
            if (state.board && (r - l != or - ol || b - t != ob - ot)) renderRows();
        });
        // With no id and no status, task() opens a blank editor that picks the store's default
        // status.
        Button create = button("+  New task", () -> task(null, null));
        create.setBackground(DeskUi.ripple(activity, DeskUi.BLUE, 12));
        LayoutParams lp = new LayoutParams(-1, dp(48)); lp.topMargin = dp(8); lp.bottomMargin = dp(10); addView(create, lp);
        // render() returns at once while tasks.store is null; the observer draws the screen once
        // the store is available.
        tasks.observe(observer); render();
    }
    /**
     * Cancels a pending undo expiry, stops observing, drops any open dialog and tells tasks the
     * screen is hidden. Skipping this would keep the observer redrawing a detached view.
     */
    public void close() { removeCallbacks(expireUndo); tasks.removeObserver(observer); if (dialog != null) dialog.dismiss(); tasks.visible(false); }
    private int dp(float value) { return DeskUi.dp(activity, value); }
    private LinearLayout row() { LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    private Button button(String label, Runnable action) { return DeskUi.button(activity, label, action); }
    private TextView text(String value, int size, int color, boolean bold) { return DeskUi.text(activity, value, size, color, bold); }
    /**
     * A multiline field gets at least 3 lines with top-aligned text. Single-line fields keep Enter
     * from adding new lines.
     */
    private EditText field(String hint, String value, boolean multiline) {
        EditText field = new EditText(activity); field.setHint(hint); field.setText(value); field.setTextColor(DeskUi.INK);
        field.setHintTextColor(DeskUi.MUTED); field.setTextSize(16); field.setSingleLine(!multiline);
        if (multiline) { field.setMinLines(3); field.setGravity(Gravity.TOP); }
        field.setPadding(dp(12), dp(10), dp(12), dp(10)); field.setBackground(DeskUi.shape(activity, DeskUi.SURFACE, 8, 0));
        return field;
    }
    private LinearLayout sheet() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(VERTICAL); layout.setPadding(dp(20), dp(12), dp(20), dp(8)); return layout; }
    private void label(LinearLayout parent, String value) { TextView label = text(value, 13, DeskUi.MUTED, false); label.setPadding(0, dp(12), 0, dp(7)); parent.addView(label); }
    /**
     * Only one dialog is tracked at a time, so opening a menu from another menu replaces it rather
     * than stacking it.
     */
    private void show(AlertDialog value) { if (dialog != null) dialog.dismiss(); dialog = value; value.show(); }
    /**
     * Shows the exception's message, or a generic sentence when the message is null.
     */
    private void fail(Exception error) { Toast.makeText(activity, error.getMessage() == null ? "Could not save this change." : error.getMessage(), Toast.LENGTH_LONG).show(); }
    /**
     * A missing store or any store exception yields an empty list, so screens render their empty
     * state instead of failing.
     */
    private List<JSONObject> rows(String table) { try { return tasks.store == null ? List.of() : tasks.store.rows(table); } catch (Exception error) { return List.of(); } }
    /**
     * Returns null when the store is missing, the read fails or the document is absent; callers
     * treat null as gone.
     */
    private JSONObject doc(String table, String id) { try { return tasks.store == null ? null : tasks.store.document(table, id); } catch (Exception error) { return null; } }
    /**
     * Looks up a document's "name", falling back to the given text when the document or the field
     * is missing.
     */
    private String title(String table, String id, String empty) { JSONObject item = doc(table, id); return item == null ? empty : item.optString("name", empty); }
    /**
     * Full redraw, also run by the observer: header status texts, project label, mode visibility,
     * status tabs and then the rows.
     */
    private void render() {
        if (tasks.store == null) return;
        // The active mode button gets the blue background and the other one the dark gray.
        listMode.setBackground(DeskUi.ripple(activity, state.board ? 0xff25272c : DeskUi.BLUE, 8));
        boardMode.setBackground(DeskUi.ripple(activity, state.board ? DeskUi.BLUE : 0xff25272c, 8));
        sync.setText(tasks.uploadSummary()
                + (tasks.uploadError.isEmpty() ? "" : " · Upload failed. Retry")
                + (tasks.importWarning.isEmpty() ? "" : " · " + tasks.importWarning));
        sync.setTextColor(tasks.storageError.isEmpty() ? DeskUi.MUTED : DeskUi.RED);
        // Tapping the sync line opens the sync issues dialog when the store reports problems, and
        // otherwise retries the upload.
        sync.setOnClickListener(view -> { try { if (!tasks.store.problems().isEmpty()) problems(); else tasks.upload(); } catch (Exception error) { fail(error); } });
        cloud.setText(tasks.pullSummary()); refresh.setEnabled(!tasks.pulling);
        refresh.setContentDescription(tasks.pulling ? "Refreshing tasks" : "Refresh tasks");
        alert.setVisibility(tasks.updatesAvailable ? VISIBLE : GONE); alert.setText("Cloud updates available · Refresh to view");
        // A filter on a project that no longer exists falls back to all projects. The "" (no
        // project) filter is kept because it never names a document.
        if (!state.project.equals("*") && !state.project.isEmpty() && doc("project", state.project) == null) state.project = "*";
        project.setText(state.project.equals("*") ? "All projects" : state.project.isEmpty() ? "No project" : title("project", state.project, "All projects"));
        statusStrip.setVisibility(state.board ? VISIBLE : GONE); scroll.setVisibility(state.board ? GONE : VISIBLE);
        // The tab strip is emptied on every render and rebuilt only in board mode.
        boardScroll.setVisibility(state.board ? VISIBLE : GONE); columns.removeAllViews();
        if (state.board) {
            // If the saved column's status is gone, the first status becomes the selected column.
            List<JSONObject> statuses = rows("status"); if (doc("status", state.column) == null && !statuses.isEmpty()) state.column = statuses.get(0).optString("id");
            for (JSONObject status : statuses) {
                String id = status.optString("id"); LinearLayout tab = new LinearLayout(activity); tab.setOrientation(VERTICAL); tab.setTag(id);
                // Each tab's count uses matching(id), so it reflects the current project filter
                // and search text.
                Button tabButton = button(status.optString("name") + "  " + matching(id).size(), () -> selectColumn(id));
                tabButton.setTextSize(12); tabButton.setBackgroundColor(Color.TRANSPARENT);
                tabButton.setCompoundDrawables(DeskUi.drawable(activity, R.drawable.ic_circle, statusColor(status.optString("color")), 10), null, null, null);
                tabButton.setCompoundDrawablePadding(dp(5));
                // Each tab is a button over a 3dp underline and is tagged with the status id.
                // updateStatusTabs depends on this child order and tag.
                tab.addView(tabButton, new LayoutParams(-2, dp(44))); tab.addView(new View(activity), new LayoutParams(-1, dp(3))); columns.addView(tab);
            }
            updateStatusTabs();
        }
        renderRows();
    }
    /**
     * Restyles the tabs for state.column: the selected tab gets ink text and a blue underline, the
     * others muted text and no underline.
     */
    private void updateStatusTabs() {
        for (int i = 0; i < columns.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) columns.getChildAt(i); boolean on = state.column.equals(tab.getTag()); tab.setSelected(on);
            ((Button) tab.getChildAt(0)).setTextColor(on ? DeskUi.INK : DeskUi.MUTED); tab.getChildAt(1).setBackgroundColor(on ? DeskUi.BLUE : Color.TRANSPARENT);
            // Scrolls the strip so the selected tab sits 16dp from the left edge, never below 0.
            if (on) statusStrip.smoothScrollTo(Math.max(0, tab.getLeft() - dp(16)), 0);
        }
    }
    /**
     * Selects a tab and scrolls the board to that status's column, using the same stride as the
     * scroll listener. When the scroll then fires the listener, the column already matches, so
     * nothing changes twice.
     */
    private void selectColumn(String id) {
        state.column = id; updateStatusTabs(); List<JSONObject> rows = rows("status");
        for (int i = 0; i < rows.size(); i++) if (id.equals(rows.get(i).optString("id"))) {
            boardScroll.smoothScrollTo(i * (columnWidth + dp(12)), 0); return;
        }
    }
    /**
     * Returns the tasks that pass the project filter, the search text and, when statusId is not
     * null, the given status. The store's row order is kept.
     */
    private List<JSONObject> matching(String statusId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject task : rows("task")) {
            // optional() turns a missing or null project_id into "", so the "" (no project) filter
            // matches tasks without a project.
            if (!state.project.equals("*") && !state.project.equals(optional(task, "project_id"))) continue;
            // The search is a case-insensitive substring test on the title plus a space plus the
            // notes. An empty query matches every task, because contains("") is true.
            String text = (task.optString("title") + " " + task.optString("notes")).toLowerCase(Locale.ROOT);
            if (!text.contains(state.query.toLowerCase(Locale.ROOT))) continue;
            if (statusId != null && !statusId.equals(task.optString("status_id"))) continue;
            result.add(task);
        }
        return result;
    }
    /**
     * Rebuilds the list or the board, and the undo bar, from scratch. The null check on content
     * covers calls before the constructor has created it.
     */
    private void renderRows() {
        if (content == null || tasks.store == null) return; content.removeAllViews(); boardColumns.removeAllViews(); undoBar.removeAllViews(); undoBar.setVisibility(GONE); renderUndo();
        if (state.board) { renderBoard(); return; }
        List<JSONObject> items = matching(null);
        if (items.isEmpty()) {
            String message = "No tasks yet";
            // The empty message is chosen in order. An uninitialized store gives a loading or
            // not-loaded text, depending on pulling. Then an active search gives "No matching
            // tasks", and a project filter gives "No tasks here". If initialized() throws, "No
            // tasks yet" stays.
            try { if (!tasks.store.initialized()) message = tasks.pulling ? "Loading cloud tasks…" : "Cloud tasks have not been loaded.\nRefresh to try again. Local tasks can still be created."; else if (!state.query.isEmpty()) message = "No matching tasks"; else if (!state.project.equals("*")) message = "No tasks here"; } catch (Exception ignore) {}
            TextView empty = text(message, 17, DeskUi.MUTED, false); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(16), dp(42), dp(16), dp(42)); content.addView(empty);
        }
        for (JSONObject item : items) content.addView(taskCard(item, false));
    }
    /**
     * Before the first layout the board has no width, so the screen width minus this view's 18dp
     * side paddings is used. A column is 78% of that, clamped to 250–320dp. For example, at
     * density 3 a 1080px viewport gives 842px, which lies between 750 and 960.
     */
    private void renderBoard() {
        List<JSONObject> statuses = rows("status"); int measuredWidth = boardScroll.getWidth();
        int viewport = measuredWidth > 0 ? measuredWidth : getResources().getDisplayMetrics().widthPixels - dp(36);
        columnWidth = Math.min(dp(320), Math.max(dp(250), Math.round(viewport * 0.78f)));
        // Stays true until the posted scroll below has placed the board, so the rebuild's own
        // scroll events cannot overwrite state.column.
        positioningBoard = true;
        for (JSONObject status : statuses) {
            String statusId = status.optString("id"); List<JSONObject> items = matching(statusId);
            ScrollView scrollView = new ScrollView(activity); scrollView.setFillViewport(true); scrollView.setVerticalScrollBarEnabled(false);
            LinearLayout column = new LinearLayout(activity); column.setOrientation(VERTICAL); column.setPadding(dp(10), dp(10), dp(10), dp(10));
            column.setBackground(DeskUi.shape(activity, 0xff111418, 12, DeskUi.BORDER));
            LinearLayout heading = row(); View dot = new View(activity); GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL); shape.setColor(statusColor(status.optString("color"))); dot.setBackground(shape);
            LayoutParams dotLp = new LayoutParams(dp(12), dp(12)); dotLp.rightMargin = dp(8); heading.addView(dot, dotLp);
            heading.addView(text(status.optString("name"), 16, DeskUi.INK, true), new LayoutParams(0, -2, 1));
            heading.addView(text(String.valueOf(items.size()), 12, DeskUi.MUTED, false)); heading.setPadding(dp(2), dp(4), dp(2), dp(14)); column.addView(heading);
            if (items.isEmpty()) {
                LinearLayout empty = new LinearLayout(activity); empty.setOrientation(VERTICAL); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(12), dp(20), dp(12), dp(20));
                empty.setBackground(dashed()); empty.addView(DeskUi.icon(activity, R.drawable.ic_file, DeskUi.MUTED, 26), new LayoutParams(dp(26), dp(26)));
                TextView none = text("No tasks in " + status.optString("name"), 14, DeskUi.MUTED, false); none.setGravity(Gravity.CENTER); none.setPadding(0, dp(10), 0, 0); empty.addView(none);
                LayoutParams emptyLp = new LayoutParams(-1, dp(130)); emptyLp.bottomMargin = dp(12); column.addView(empty, emptyLp);
            }
            // The board passes true so cards skip the status badge, since the column heading
            // already names the status.
            for (JSONObject item : items) column.addView(taskCard(item, true));
            // The add button pre-selects this column's status in the new task editor.
            Button add = button("+  Add task", () -> task(null, statusId)); add.setContentDescription("Add task in " + status.optString("name")); add.setBackground(dashed()); column.addView(add, new LayoutParams(-1, dp(48)));
            scrollView.addView(column, new FrameLayout.LayoutParams(-1, -1));
            LayoutParams boardLp = new LayoutParams(columnWidth, -1); boardLp.rightMargin = dp(12); boardColumns.addView(scrollView, boardLp);
        }
        // Trailing spacer so the last column can scroll to the start.
        View end = new View(activity); boardColumns.addView(end, new LayoutParams(Math.max(0, viewport - columnWidth - dp(12)), 1));
        // Posted so it runs after the new columns have been laid out. It jumps, without animation,
        // to the saved column, using the same stride as the listener, and then re-enables the
        // listener. If the column is not found, the board stays where it is.
        boardScroll.post(() -> { for (int i = 0; i < statuses.size(); i++) if (state.column.equals(statuses.get(i).optString("id"))) { boardScroll.scrollTo(i * (columnWidth + dp(12)), 0); break; } positioningBoard = false; });
    }
    /**
     * Border used for empty-column placeholders and add buttons: a 1dp stroke in 5dp dashes with
     * 4dp gaps.
     */
    private GradientDrawable dashed() {
        GradientDrawable shape = DeskUi.shape(activity, 0, 9, 0); shape.setStroke(dp(1), DeskUi.BORDER, dp(5), dp(4)); return shape;
    }
    /**
     * Builds one task card: checkbox, title and project, an actions button, then optional status
     * and priority badges.
     */
    private View taskCard(JSONObject item, boolean board) {
        String id = item.optString("id"); JSONObject status = doc("status", item.optString("status_id"));
        // A task counts as done when its status has is_completed. A missing status counts as not
        // done.
        boolean done = status != null && status.optBoolean("is_completed");
        LinearLayout card = new LinearLayout(activity); card.setOrientation(VERTICAL); card.setPadding(dp(6), dp(8), dp(6), dp(8));
        card.setBackground(DeskUi.shape(activity, DeskUi.SURFACE, 9, DeskUi.BORDER));
        LinearLayout main = row(); main.setGravity(Gravity.TOP);
        CheckBox check = new CheckBox(activity); check.setButtonTintList(ColorStateList.valueOf(DeskUi.BLUE)); check.setChecked(done);
        check.setContentDescription((done ? "Reopen " : "Complete ") + item.optString("title"));
        // Each tap cancels any pending expiry. Completing a task records its id and current status
        // and schedules the bar to expire in 5000 ms. Reopening clears undoId, so no bar is shown.
        // The store toggles the task, and the redraw that follows shows the bar through
        // renderUndo.
        check.setOnClickListener(view -> { removeCallbacks(expireUndo); undoId = done ? null : id; undoStatus = item.optString("status_id"); undoUntil = SystemClock.uptimeMillis() + 5000; if (!done) postDelayed(expireUndo, 5000); tasks.edit(store -> store.toggle(id)); });
        main.addView(check, new LayoutParams(dp(38), dp(44)));
        LinearLayout text = new LinearLayout(activity); text.setOrientation(VERTICAL); text.setPadding(dp(2), dp(4), 0, dp(6));
        TextView titleView = text(item.optString("title"), 15, done ? DeskUi.MUTED : DeskUi.INK, true);
        if (done) titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        text.addView(titleView); TextView project = text(title("project", item.optString("project_id"), "No project"), 12, DeskUi.MUTED, false);
        project.setSingleLine(true); project.setEllipsize(TextUtils.TruncateAt.END); project.setPadding(0, dp(7), 0, 0); text.addView(project);
        // Tapping the title area opens the details editor for this task.
        text.setOnClickListener(view -> task(id, null)); main.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        main.addView(DeskUi.iconButton(activity, R.drawable.ic_more, "Task actions for " + item.optString("title"), () -> taskMenu(id)), new LayoutParams(dp(36), dp(44)));
        card.addView(main); LinearLayout badges = row(); badges.setPadding(dp(40), dp(2), dp(4), 0);
        if (!board && status != null) {
            TextView badge = text(status.optString("name"), 11, statusColor(status.optString("color")), false);
            // The tint keeps the status colour's RGB and sets alpha to 0x22; for example
            // 0xff30d575 becomes 0x2230d575.
            badge.setPadding(dp(7), dp(4), dp(7), dp(4)); badge.setBackground(DeskUi.shape(activity, 0x22000000 | (statusColor(status.optString("color")) & 0x00ffffff), 12, 0));
            badges.addView(badge);
        }
        String priority = optional(item, "priority");
        if (!priority.isEmpty()) {
            TextView badge = text(priorityTitle(priority), 12, priorityColor(priority), true);
            badge.setPadding(dp(7), dp(4), dp(7), dp(4));
            badge.setBackground(DeskUi.shape(activity, 0x22000000 | (priorityColor(priority) & 0x00ffffff), 12, 0));
            LayoutParams lp = new LayoutParams(-2, -2);
            lp.leftMargin = dp(6);
            badges.addView(badge, lp);
        }
        // The badge row is added only when at least one badge exists, so cards without badges keep
        // no empty row.
        if (badges.getChildCount() > 0) card.addView(badges);
        LayoutParams lp = new LayoutParams(-1, -2); lp.bottomMargin = dp(10); card.setLayoutParams(lp); return card;
    }
    /**
     * Any value other than the three known priorities reads "No priority".
     */
    private static String priorityTitle(String priority) {
        return switch (priority) { case "high" -> "High"; case "medium" -> "Medium"; case "low" -> "Low"; default -> "No priority"; };
    }
    /**
     * Unknown or empty priorities get the gray also used for the default status colour.
     */
    private static int priorityColor(String priority) {
        return switch (priority) { case "high" -> 0xffff655e; case "medium" -> 0xffffc043; case "low" -> 0xff30d575; default -> 0xff9ca3af; };
    }
    /**
     * Shows the bar only before undoUntil, while the task still exists and its current status is
     * completed. If the task is moved or deleted, the bar vanishes on the next render.
     */
    private void renderUndo() {
        JSONObject task = undoId == null ? null : doc("task", undoId); JSONObject status = task == null ? null : doc("status", task.optString("status_id"));
        if (SystemClock.uptimeMillis() >= undoUntil || status == null || !status.optBoolean("is_completed")) return;
        LinearLayout row = row(); row.addView(text("Task completed", 14, DeskUi.INK, false), new LayoutParams(0, -2, 1));
        // undoId is cleared before the edit so the redraw it triggers hides the bar. The task is
        // then put back to the status it had before completion.
        row.addView(button("Undo", () -> { String id = undoId, old = undoStatus; undoId = null; removeCallbacks(expireUndo); tasks.edit(store -> store.setStatus(id, old)); }));
        undoBar.addView(row, new LayoutParams(-1, -2)); undoBar.setVisibility(VISIBLE);
    }
    /**
     * The dialog lists "All projects", then "No project", then each project, so project i sits at
     * position i + 2.
     */
    private void filter() {
        List<JSONObject> projects = rows("project"); String[] names = new String[projects.size() + 2]; names[0] = "All projects"; names[1] = "No project";
        for (int i = 0; i < projects.size(); i++) names[i + 2] = projects.get(i).optString("name");
        show(new AlertDialog.Builder(activity).setTitle("Projects").setItems(names, (d, which) -> {
            // Position 0 maps to "*", position 1 to "", and the rest to the project id at which -
            // 2.
            state.project = which == 0 ? "*" : which == 1 ? "" : projects.get(which - 2).optString("id"); render();
        }).setNeutralButton("New project", (d, w) -> projectEditor(null)).setNegativeButton("Cancel", null).create());
    }
    /**
     * Adds a labelled spinner. A negative selection, such as indexOf returning -1 for an unknown
     * colour, falls back to position 0.
     */
    private Spinner spinner(LinearLayout parent, String title, List<String> values, int selected) {
        label(parent, title); Spinner spinner = new Spinner(activity); spinner.setPopupBackgroundDrawable(DeskUi.shape(activity, DeskUi.SURFACE, 8, 0));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {
            private View style(View view, int position) {
                // Only the spinner titled "Priority" is coloured: positions 1–3 use the high,
                // medium and low colours, and position 0 uses the default gray.
                if (title.equals("Priority") && view instanceof TextView label) {
                    String priority = position == 1 ? "high" : position == 2 ? "medium" : position == 3 ? "low" : "";
                    label.setTextColor(priorityColor(priority));
                }
                return view;
            }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                return style(super.getView(position, convertView, parent), position);
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return style(super.getDropDownView(position, convertView, parent), position);
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setSelection(Math.max(0, selected));
        parent.addView(spinner, new LayoutParams(-1, dp(48))); return spinner;
    }
    /**
     * Opens the editor for a new task (id null) or an existing one. The task's version is read
     * when the dialog opens and is later passed to editDraft with the original snapshot, so the
     * save is tied to what the user saw.
     */
    private void task(String id, String defaultStatus) {
        long baseVersion; try { baseVersion = id == null ? 0 : tasks.store.version("task", id); } catch (Exception error) { fail(error); return; }
        // If the task has disappeared since the tap, no dialog opens.
        final long capturedVersion = baseVersion; JSONObject existing = id == null ? null : doc("task", id); if (id != null && existing == null) return;
        // Every task needs a status, so without loaded statuses the editor refuses to open.
        List<JSONObject> projects = rows("project"), statuses = rows("status"); if (statuses.isEmpty()) { Toast.makeText(activity, "Refresh to load task statuses.", Toast.LENGTH_LONG).show(); return; }
        LinearLayout layout = sheet(); label(layout, "Title"); EditText title = field("What needs to be done?", existing == null ? "" : existing.optString("title"), false); layout.addView(title);
        // A new task starts in the filtered project unless the filter is "*". An existing task
        // keeps its project, and "" selects "No project" at index 0.
        List<String> projectNames = new ArrayList<>(List.of("No project")); String selectedProject = existing == null ? (state.project.equals("*") ? "" : state.project) : optional(existing, "project_id"); int projectIndex = 0;
        // Projects are offset by one because index 0 is "No project".
        for (int i = 0; i < projects.size(); i++) { projectNames.add(projects.get(i).optString("name")); if (projects.get(i).optString("id").equals(selectedProject)) projectIndex = i + 1; }
        Spinner project = spinner(layout, "Project", projectNames, projectIndex); List<JSONObject> projectRows = projects; layout.addView(button("+ New project", () -> projectEditorForTask(project, projectNames, projectRows, title.getText().toString())), new LayoutParams(-1, -2));
        List<String> statusNames = new ArrayList<>(); String selectedStatus = existing == null ? defaultStatus : existing.optString("status_id");
        // The status comes from the existing task, or from the board column that started the
        // editor, or else from the store's defaultStatus(false). An id not in the list leaves
        // index 0.
        try { if (selectedStatus == null) selectedStatus = tasks.store.defaultStatus(false); } catch (Exception ignore) {}
        int statusIndex = 0; for (int i = 0; i < statuses.size(); i++) { statusNames.add(statuses.get(i).optString("name")); if (statuses.get(i).optString("id").equals(selectedStatus)) statusIndex = i; }
        Spinner status = spinner(layout, "Status", statusNames, statusIndex); List<JSONObject> statusRows = statuses;
        // Aligned with the spinner labels below; null stands for no priority.
        String[] priorityValues = {null, "high", "medium", "low"};
        int priorityIndex = 0; for (int i = 1; i < priorityValues.length; i++) if (existing != null && priorityValues[i].equals(existing.optString("priority"))) priorityIndex = i;
        Spinner priority = spinner(layout, "Priority", List.of("No priority", "High", "Medium", "Low"), priorityIndex);
        label(layout, "Notes"); EditText notes = field("Add notes", existing == null ? "" : existing.optString("notes"), true); layout.addView(notes);
        ScrollView scroll = new ScrollView(activity); scroll.addView(layout);
        // The positive button gets no listener here so that a click can be handled below without
        // always closing the dialog.
        AlertDialog alert = new AlertDialog.Builder(activity).setTitle(existing == null ? "New task" : "Task details").setView(scroll).setNegativeButton("Cancel", null).setPositiveButton(existing == null ? "Create" : "Save", null).create();
        show(alert); JSONObject original = existing;
        // getButton only returns the button after show(). This listener keeps the dialog open when
        // validation or saving fails.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (title.getText().toString().trim().isEmpty()) { title.setError("Enter a task title."); return; }
            // Position 0 means no project. Other positions index projectRows minus one, and this
            // list gains entries in step with projectNames when a project is created from inside
            // the editor.
            String targetProject = project.getSelectedItemPosition() == 0 ? null : projectRows.get(project.getSelectedItemPosition() - 1).optString("id");
            String targetStatus = statusRows.get(status.getSelectedItemPosition()).optString("id");
            String targetPriority = priorityValues[priority.getSelectedItemPosition()];
            try {
                if (id == null) tasks.store.createTask(title.getText().toString(), targetProject, targetStatus, targetPriority, notes.getText().toString());
                else {
                    // An edit sends the trimmed title, the notes, and project and priority wrapped
                    // by TaskStore.nullable, so a null value can be stored.
                    JSONObject changes = new JSONObject().put("title", title.getText().toString().trim()).put("notes", notes.getText().toString())
                            .put("project_id", TaskStore.nullable(targetProject)).put("priority", TaskStore.nullable(targetPriority));
                    // The status is sent only when it changed. Moving from an incomplete status to
                    // a completed one also records the old status as previous_status_id.
                    if (!targetStatus.equals(original.optString("status_id"))) {
                        changes.put("status_id", targetStatus); JSONObject oldStatus = doc("status", original.optString("status_id")), newStatus = doc("status", targetStatus);
                        if (oldStatus != null && !oldStatus.optBoolean("is_completed") && newStatus != null && newStatus.optBoolean("is_completed")) changes.put("previous_status_id", oldStatus.optString("id"));
                    }
                    tasks.store.editDraft(id, capturedVersion, original, changes);
                }
                // After the direct store write, an empty edit goes through tasks.edit, the same
                // pattern used after every direct store write in this class.
                alert.dismiss(); tasks.edit(store -> {});
            } catch (Exception error) { fail(error); }
        });
    }
    /**
     * Creates a project from inside the task editor. It uses alert.show() instead of show() so the
     * task dialog stays open underneath. The new project is appended to the same row and name
     * lists the task spinner uses, and then selected.
     */
    private void projectEditorForTask(Spinner spinner, List<String> names, List<JSONObject> rows, String prefill) {
        EditText input = field("Project name", "", false); AlertDialog alert = new AlertDialog.Builder(activity).setTitle("New project").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Create", null).create(); alert.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try { String id = tasks.store.project(input.getText().toString(), null); JSONObject created = tasks.store.document("project", id); rows.add(created); names.add(created.optString("name")); ((ArrayAdapter<?>) spinner.getAdapter()).notifyDataSetChanged(); spinner.setSelection(names.size() - 1); tasks.edit(store -> {}); alert.dismiss(); }
            catch (Exception error) { input.setError(error.getMessage()); }
        });
    }
    /**
     * The menu positions map to editing, moving to another status, and confirming deletion.
     */
    private void taskMenu(String id) { JSONObject task = doc("task", id); if (task == null) return; show(new AlertDialog.Builder(activity).setTitle(task.optString("title"))
        .setItems(new String[]{"Edit task", "Move task", "Delete task"}, (d, which) -> { if (which == 0) task(id, null); else if (which == 1) move(id); else confirmDelete("task", id, null); })
        .setNegativeButton("Cancel", null).create()); }
    /**
     * The dialog positions line up with the status rows read here, so the tapped name gives the
     * target status id.
     */
    private void move(String id) { List<JSONObject> statuses = rows("status"); String[] names = statuses.stream().map(item -> item.optString("name")).toArray(String[]::new);
        show(new AlertDialog.Builder(activity).setTitle("Move task").setItems(names, (d, position) -> tasks.edit(store -> store.setStatus(id, statuses.get(position).optString("id")))).setNegativeButton("Cancel", null).create()); }
    /**
     * The fourth item's label reflects the search mode when the menu is built, and choosing it
     * flips the mode.
     */
    private void manage() {
        show(new AlertDialog.Builder(activity).setTitle("Manage Tasks").setItems(new String[]{"Projects", "Statuses", "Sync issues", showingSearch ? "Hide search" : "Search tasks"}, (d, which) -> {
            if (which == 0) projects(); else if (which == 1) statuses(); else if (which == 2) problems(); else { showingSearch = !showingSearch; search.setVisibility(showingSearch || !state.query.isEmpty() ? VISIBLE : GONE); if (showingSearch) search.requestFocus(); }
        }).setNegativeButton("Done", null).create());
    }
    /**
     * fill re-filters the project list on every keystroke with a case-insensitive substring match.
     * Each button keeps the project JSON it was built from.
     */
    private void projects() {
        LinearLayout list = sheet(); EditText find = field("Find projects", "", false); list.addView(find); LinearLayout items = sheet(); list.addView(items);
        Runnable fill = () -> { items.removeAllViews(); String filter = find.getText().toString().toLowerCase(Locale.ROOT); for (JSONObject project : rows("project")) if (project.optString("name").toLowerCase(Locale.ROOT).contains(filter)) items.addView(button(project.optString("name"), () -> projectMenu(project))); };
        find.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int st, int c, int a) {} public void onTextChanged(CharSequence s, int st, int b, int c) { fill.run(); } public void afterTextChanged(Editable s) {} }); fill.run();
        list.addView(button("+ New project", () -> projectEditor(null))); ScrollView scroll = new ScrollView(activity); scroll.addView(list); show(new AlertDialog.Builder(activity).setTitle("Projects").setView(scroll).setNegativeButton("Done", null).create());
    }
    /**
     * Offers a rename through projectEditor or a delete through confirmDelete.
     */
    private void projectMenu(JSONObject project) { show(new AlertDialog.Builder(activity).setTitle(project.optString("name")).setItems(new String[]{"Rename", "Delete project"}, (d, which) -> { if (which == 0) projectEditor(project); else confirmDelete("project", project.optString("id"), null); }).setNegativeButton("Cancel", null).create()); }
    /**
     * A null project creates a new one, otherwise the project is renamed. A successful save
     * reopens the Projects list, and errors appear on the input.
     */
    private void projectEditor(JSONObject project) {
        EditText input = field("Project name", project == null ? "" : project.optString("name"), false); AlertDialog alert = new AlertDialog.Builder(activity).setTitle(project == null ? "New project" : "Rename project").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create(); show(alert);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { try { tasks.store.project(input.getText().toString(), project == null ? null : project.optString("id")); alert.dismiss(); tasks.edit(store -> {}); projects(); } catch (Exception error) { input.setError(error.getMessage()); } });
    }
    /**
     * Each row shows the name with its default and quick-complete flags, plus up and down buttons
     * that call reorder.
     */
    private void statuses() {
        LinearLayout list = sheet(); for (JSONObject status : rows("status")) { LinearLayout row = row(); row.addView(button(status.optString("name") + (status.optBoolean("is_default") ? " · Default" : "") + (status.optBoolean("is_quick_complete") ? " · Quick complete" : ""), () -> statusEditor(status)), new LayoutParams(0, -2, 1)); row.addView(button("↑", () -> reorder(status, -1))); row.addView(button("↓", () -> reorder(status, 1))); list.addView(row); }
        list.addView(button("+ New status", () -> statusEditor(null))); ScrollView scroll = new ScrollView(activity); scroll.addView(list); show(new AlertDialog.Builder(activity).setTitle("Statuses").setView(scroll).setNegativeButton("Done", null).create());
    }
    /**
     * Swaps the order value with the neighbour in the given direction, writing list positions as
     * the new orders, and does nothing at either end. For example, moving index 2 up gives target
     * 1: the status gets order 1 and the neighbour order 2. Afterwards the dialog is rebuilt.
     */
    private void reorder(JSONObject status, int direction) {
        List<JSONObject> rows = rows("status"); int index = 0; while (index < rows.size() && !rows.get(index).optString("id").equals(status.optString("id"))) index++; int target = index + direction;
        if (target < 0 || target >= rows.size()) return; JSONObject targetStatus = rows.get(target); tasks.edit(store -> { store.edit("status", status.optString("id"), new JSONObject().put("order", target)); store.edit("status", targetStatus.optString("id"), new JSONObject().put("order", target - direction)); }); statuses();
    }
    /**
     * The status editor. All checks run before any write and report errors on the name field: the
     * name check, default must be incomplete, quick complete must be completed, a flag cannot
     * simply be turned off, and at least one completed status must remain.
     */
    private void statusEditor(JSONObject status) {
        LinearLayout layout = sheet(); EditText name = field("Status name", status == null ? "" : status.optString("name"), false); layout.addView(name);
        // An unknown stored colour gives indexOf -1, which spinner() turns into the first colour.
        List<String> colors = List.of("gray", "blue", "yellow", "green", "purple", "red"); Spinner color = spinner(layout, "Color", colors, status == null ? 0 : colors.indexOf(status.optString("color")));
        CheckBox completed = check(layout, "Completed status", status != null && status.optBoolean("is_completed")), defaultStatus = check(layout, "Default for new tasks", status != null && status.optBoolean("is_default")), quick = check(layout, "Quick complete status", status != null && status.optBoolean("is_quick_complete"));
        if (status != null) layout.addView(button("Delete status", () -> deleteStatus(status)));
        AlertDialog alert = new AlertDialog.Builder(activity).setTitle(status == null ? "New status" : "Edit status").setView(layout).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create(); show(alert);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                tasks.store.checkName("status", name.getText().toString(), status == null ? null : status.optString("id")); if (defaultStatus.isChecked() && completed.isChecked()) throw new IllegalArgumentException("The default status must be incomplete.");
                if (quick.isChecked() && !completed.isChecked()) throw new IllegalArgumentException("Quick complete must use a completed status.");
                if (status != null && ((status.optBoolean("is_default") && !defaultStatus.isChecked()) || (status.optBoolean("is_quick_complete") && !quick.isChecked()))) throw new IllegalArgumentException("Set another status as the default first.");
                // The count includes this status itself, so a count of 1 or less means it is the
                // only completed status.
                long completedCount = rows("status").stream().filter(item -> item.optBoolean("is_completed")).count(); if (status != null && status.optBoolean("is_completed") && !completed.isChecked() && completedCount <= 1) throw new IllegalArgumentException("Keep at least one completed status.");
                // A new status gets a random UUID and, below, an order equal to the current status
                // count, which places it last.
                String id = status == null ? UUID.randomUUID().toString() : status.optString("id");
                JSONObject body = new JSONObject().put("id", id).put("name", TaskStore.normalizeName(name.getText().toString())).put("color", colors.get(color.getSelectedItemPosition())).put("order", status == null ? rows("status").size() : status.optInt("order")).put("is_completed", completed.isChecked()).put("is_default", defaultStatus.isChecked()).put("is_quick_complete", quick.isChecked());
                Runnable write = () -> { try { tasks.store.edit("status", id, body); tasks.edit(store -> {}); alert.dismiss(); statuses(); } catch (Exception error) { fail(error); } };
                // Changing whether an existing status counts as completed asks for confirmation
                // first; every other save is written at once.
                if (status != null && status.optBoolean("is_completed") != completed.isChecked()) new AlertDialog.Builder(activity).setTitle("Change completion status?").setMessage("This changes the completion display of every task in this status.").setNegativeButton("Cancel", null).setPositiveButton("Save", (d, which) -> write.run()).show(); else write.run();
            } catch (Exception error) { name.setError(error.getMessage()); }
        });
    }
    /**
     * Adds a labelled checkbox to the parent and returns it, so the caller can read its checked
     * state on save.
     */
    private CheckBox check(LinearLayout parent, String text, boolean checked) { CheckBox box = new CheckBox(activity); box.setText(text); box.setTextColor(DeskUi.INK); box.setChecked(checked); parent.addView(box); return box; }
    /**
     * Tasks must be moved before a status is deleted, so the user first picks a replacement among
     * the other statuses.
     */
    private void deleteStatus(JSONObject status) {
        List<JSONObject> choices = new ArrayList<>(); for (JSONObject item : rows("status")) if (!item.optString("id").equals(status.optString("id"))) choices.add(item);
        show(new AlertDialog.Builder(activity).setTitle("Move tasks before deleting").setItems(choices.stream().map(item -> item.optString("name")).toArray(String[]::new), (d, which) -> confirmDelete("status", status.optString("id"), choices.get(which).optString("id"))).setNegativeButton("Cancel", null).create());
    }
    /**
     * Confirms deleting a task, project or status. For a status, the replacement id is passed to
     * store.delete and named in the message.
     */
    private void confirmDelete(String kind, String id, String replacement) {
        JSONObject item = doc(kind, id); if (item == null) return; String label = item.optString(kind.equals("task") ? "title" : "name");
        String message = kind.equals("task") ? "This task will be deleted from your account after sync." : kind.equals("project") ? "Tasks are kept and moved to No project after sync." : "Tasks move to " + title("status", replacement, "the selected status") + ". Default settings are transferred when valid.";
        show(new AlertDialog.Builder(activity).setTitle("Delete " + label + "?").setMessage(message).setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, w) -> tasks.edit(store -> store.delete(kind, id, replacement))).create());
    }
    /**
     * org.json's isNull is true for a missing key as well as a JSON null, so both cases give "".
     */
    private static String optional(JSONObject item, String key) { return item.isNull(key) ? "" : item.optString(key, ""); }
    /**
     * Maps upload error codes to guidance for the user. Unknown codes get a generic retry message.
     */
    private String issueText(String error) {
        return switch (error) {
            case "name_exists", "duplicate_status_name", "duplicate_project_name" -> "This name is already used on another device. Choose another name.";
            case "status_unavailable" -> "This status is no longer available. Choose another status.";
            case "invalid_name" -> "Use a name of 1–120 characters.";
            case "invalid_task" -> "Check this task's title and notes before retrying.";
            case "project_unavailable" -> "This project is no longer available. Choose another project or No project.";
            default -> "This change could not be uploaded. Review its content and retry.";
        };
    }
    /**
     * Text for the conflict dialog: "Deleted" for null, the name for projects and statuses, and
     * title, project, status, priority and notes for tasks.
     */
    private String describe(String kind, JSONObject value) {
        if (value == null) return "Deleted"; if (!kind.equals("task")) return value.optString("name");
        String priority = optional(value, "priority"); return value.optString("title") + "\n" + title("project", value.optString("project_id"), "No project") + " · " + title("status", value.optString("status_id"), "Status") + " · " + priorityTitle(priority) + "\n" + value.optString("notes");
    }
    /**
     * Uses the same colour keys the status editor offers; "gray" and unknown keys fall to the
     * default gray.
     */
    private int statusColor(String key) { return switch (key) { case "blue" -> 0xff0a84ff; case "yellow" -> 0xffffc043; case "green" -> 0xff30d575; case "red" -> 0xffff655e; case "purple" -> 0xffbc8cff; default -> 0xff9ca3af; }; }
    /**
     * Keeps the local version of a conflicted change. If the server copy has been deleted and
     * keepDeleted is false, the problems dialog is shown again instead of resolving.
     */
    private void resolveLocal(String operationId, boolean keepDeleted) {
        try {
            for (JSONObject problem : tasks.store.problems()) if (operationId.equals(problem.optString("op_id"))) {
                JSONObject conflict = problem.optJSONObject("conflict");
                if (!keepDeleted && conflict != null && conflict.isNull("data")) { problems(); return; }
            }
            tasks.edit(store -> store.resolve(operationId, true));
        } catch (Exception error) { fail(error); }
    }
    /**
     * Shows one sync problem at a time, the first one reported. With none it shows the summaries
     * and a retry. A conflict compares the local and server copies. Any other error explains the
     * code and offers the matching editor.
     */
    private void problems() {
        try {
            List<JSONObject> items = tasks.store.problems(); AlertDialog.Builder builder;
            if (items.isEmpty()) builder = new AlertDialog.Builder(activity).setTitle("Sync").setMessage(tasks.uploadSummary() + "\n" + tasks.pullSummary()).setPositiveButton("Retry upload", (d, w) -> tasks.upload()).setNegativeButton("Done", null);
            else { JSONObject item = items.get(0); JSONObject local = doc(item.optString("kind"), item.optString("id")), cloud = item.optJSONObject("conflict") == null ? null : item.optJSONObject("conflict").optJSONObject("data"); String body = "On this device:\n" + describe(item.optString("kind"), local) + "\n\nOn the server:\n" + describe(item.optString("kind"), cloud);
                if (item.has("conflict")) {
                    builder = new AlertDialog.Builder(activity).setTitle("Choose which changes to keep").setMessage(body).setNegativeButton("Cancel", null).setNeutralButton("Use cloud", (d, w) -> tasks.edit(store -> store.resolve(item.optString("op_id"), false)));
                    // Keeping the local copy is offered when the server still has the item. For a
                    // task deleted on the server it is offered as "Save as new task", which calls
                    // resolveLocal with keepDeleted true.
                    if (cloud != null || item.optString("kind").equals("task")) builder.setPositiveButton(cloud == null ? "Save as new task" : "Keep local changes", (d, w) -> resolveLocal(item.optString("op_id"), cloud == null));
                } else builder = new AlertDialog.Builder(activity).setTitle("Change needs attention").setMessage(issueText(item.optString("error")) + "\nYour local content is kept. Edit this item to correct the name or content, then retry.")
                        .setPositiveButton("Edit", (d, w) -> { if (item.optString("kind").equals("task")) task(item.optString("id"), null); else if (item.optString("kind").equals("project")) projectEditor(local); else statusEditor(local); }).setNegativeButton("Done", null); }
            show(builder.create()); } catch (Exception error) { fail(error); }
    }
}
