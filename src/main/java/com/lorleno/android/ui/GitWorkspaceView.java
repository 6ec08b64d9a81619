/*
 * Shows Git repositories that live on a connected remote computer and lets the user inspect and
 * change them, sending every operation as a JSON request through client.git. The constructor
 * builds a fixed header, a scrolling body (heading, error line, progress line, content) and a
 * commit composer, then calls load, which lists repositories and passes one to select. select
 * resets per-repository state and calls refresh, which chains status, then history or diff reads;
 * action runs mutating operations and re-renders from the snapshot they return. The busy, reading,
 * queued and revision fields are shared by all of these paths to serialise reads and discard stale
 * responses, and the State object keeps the selection, view modes and per-repository drafts
 * outside the view. While foreground and not closed, a 3000 ms poll keeps calling refresh; the
 * owner is expected to call foreground and close.
 */
package com.lorleno.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorleno.android.R;
import com.lorleno.android.RemoteClient;
import com.lorleno.android.protocol.GitGraph;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AutoCloseable so the owner can call close() to save the current draft, cancel any
 * credential prompt, stop polling and drop in-flight responses.
 */
public final class GitWorkspaceView extends LinearLayout implements AutoCloseable {
    private final Activity activity;
    private final RemoteClient client;
    /**
     * Supplied by the caller and mutated in place, so the selected repository, the history and
     * graph flags and the unsent messages are still there when a new view is built with the same
     * object.
     */
    private final State state;
    /**
     * Every request callback is posted to this main-thread handler, so the fields and views below
     * are only touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearLayout heading, content, composer;
    private final TextView error, progress;
    private final EditText message;
    private final Button commit;
    /**
     * history holds the commit list last shown in History mode; it is only replaced when its
     * serialized text differs from historyIdentity.
     */
    private JSONArray repositories = new JSONArray(), history = new JSONArray();
    private JSONObject repository, snapshot;
    /**
     * dialog is the single general-purpose dialog that closeDialog dismisses; the credential
     * prompt and the diff viewer are tracked separately because their own listeners clear their
     * fields.
     */
    private AlertDialog dialog, authenticationDialog, diffDialog;
    /**
     * Paired with authenticationDialog so cancelAuthentication can complete the pending credential
     * future with null.
     */
    private CompletableFuture<String> authenticationResult;
    private TextView diffText;
    /**
     * diffPath and diffStaged remember which diff the open diff dialog shows so refresh can
     * re-request it; diffPath is null when no diff dialog is open. An empty historyIdentity forces
     * the next history response to be rendered.
     */
    private String diffPath, historyIdentity = "";
    private boolean diffStaged;
    /**
     * busy marks a load, action or clone in flight; reading marks a refresh chain in flight;
     * queued records that refresh was asked for during either, and finishRead replays it once.
     * foreground starts true so polling works before the owner reports visibility.
     */
    private boolean busy, closed, foreground = true, reading, queued;
    /**
     * Incremented whenever the selection changes, an action or clone starts, or the view closes.
     * request captures it and drops any response that arrives under a different value; for example
     * a status read sent at revision 4 is ignored if the user picks another repository and the
     * counter becomes 5.
     */
    private long revision;
    /**
     * Re-posts itself every 3000 ms only while the view is open and in the foreground; once either
     * condition fails the chain stops until foreground(true) posts it again.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!closed && foreground) {
                refresh();
                main.postDelayed(this, 3000);
            }
        }
    };

    /**
     * back is run by the header's back icon. After building the layout the constructor loads the
     * repository list and schedules the first poll 3000 ms later.
     */
    public GitWorkspaceView(Activity activity, RemoteClient client, State state, Runnable back) {
        super(activity);
        this.activity = activity;
        this.client = client;
        this.state = state;
        setOrientation(VERTICAL);
        setBackgroundColor(DeskUi.BACKGROUND);
        LinearLayout headerRow = row();
        headerRow.addView(DeskUi.iconButton(activity, R.drawable.ic_chevron_left, "Back to Tools", back), new LayoutParams(dp(44), dp(44)));
        headerRow.addView(text("Git Repositories", 18, DeskUi.INK, true), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        headerRow.addView(DeskUi.iconButton(activity, R.drawable.ic_more, "Repository actions", this::actions), new LayoutParams(dp(44), dp(44)));
        addView(headerRow);

        // The scroll area takes all remaining height (weight 1), which keeps the composer added
        // later pinned at the bottom of the screen.
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = column();
        scroll.addView(body);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        heading = column();
        heading.setPadding(dp(16), dp(6), dp(16), 0);
        body.addView(heading);
        error = text("", 13, DeskUi.RED, false);
        error.setTextIsSelectable(true);
        error.setPadding(dp(16), dp(6), dp(16), 0);
        error.setVisibility(GONE);
        body.addView(error);
        // Shown whenever busy is true; render keeps its visibility in step with that flag.
        progress = text("Running Git operation…", 12, DeskUi.MUTED, false);
        progress.setPadding(dp(16), dp(6), dp(16), dp(6));
        progress.setVisibility(GONE);
        body.addView(progress);
        content = column();
        content.setPadding(dp(16), 0, dp(16), dp(12));
        body.addView(content);
        composer = column();
        composer.setPadding(dp(16), dp(8), dp(16), dp(12));
        composer.addView(text("Commit message", 13, DeskUi.INK, true));
        // Starts from state.message so text typed before the view was rebuilt is restored; select
        // may replace it with a per-repository draft.
        message = field("Describe your changes…", state.message);
        message.setSingleLine(false);
        message.setMaxLines(3);
        message.setMinLines(2);
        composer.addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The click goes through button(), which calls refresh first; action then bumps revision
        // and clears reading, so that refresh's responses are discarded rather than racing the
        // commit.
        commit = button("Commit · 0 files", () -> action("commit", wire("text", message.getText().toString()), null));
        commit.setBackgroundTintList(ColorStateList.valueOf(DeskUi.BLUE));
        composer.addView(commit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(composer);
        // Every keystroke is copied into state.message and re-evaluates whether Commit is enabled,
        // so a blank message keeps the button disabled.
        message.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            public void onTextChanged(CharSequence value, int start, int before, int count) {
                state.message = value.toString();
                updateCommit();
            }

            public void afterTextChanged(Editable value) {}
        });
        // A touch-down that reaches this layout triggers a status refresh; returning false leaves
        // the event unconsumed.
        setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                refresh();
            return false;
        });
        // load runs first; the poll is delayed so it does not collide with the initial list
        // request.
        load();
        main.postDelayed(poll, 3000);
    }

    /**
     * Converts density-independent units to pixels through DeskUi for this activity.
     */
    private int dp(float value) {
        return DeskUi.dp(activity, value);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(VERTICAL);
        return value;
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(activity);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setBaselineAligned(false);
        return value;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        return DeskUi.text(activity, value, size, color, bold);
    }

    /**
     * Every button made here refreshes status before running its own action, so each tap re-reads
     * the working tree. For mutating actions the revision bump in action makes that read's result
     * ignored.
     */
    private Button button(String value, Runnable action) {
        return DeskUi.button(activity, value, () -> {
            refresh();
            action.run();
        });
    }

    /**
     * Defaults to a multi-line text field; callers that need a single line, password or URI input
     * override the input type afterwards.
     */
    private EditText field(String hint, String value) {
        EditText result = new EditText(activity);
        result.setText(value);
        result.setHint(hint);
        result.setTextColor(DeskUi.INK);
        result.setHintTextColor(DeskUi.MUTED);
        result.setTextSize(15);
        result.setPadding(dp(12), dp(10), dp(12), dp(10));
        result.setBackground(DeskUi.shape(activity, DeskUi.SURFACE, 10, 0));
        result.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        return result;
    }

    /**
     * Builds a JSON object from alternating key and value arguments and skips pairs whose value is
     * null, which is how optional arguments are left out. Example: wire("op", "list",
     * "repositoryID", null) yields {"op":"list"}. Any exception while building, such as a
     * non-String key or an odd argument count, is rethrown as IllegalArgumentException.
     */
    private static JSONObject wire(Object... values) {
        try {
            JSONObject result = new JSONObject();
            for (int index = 0; index < values.length; index += 2)
                if (values[index + 1] != null)
                    result.put((String) values[index], values[index + 1]);
            return result;
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * True only when the view is open, the client reports a connection and its git channel is
     * available; every request and most handlers check this.
     */
    private boolean available() {
        return !closed && client.connected && client.git.available();
    }

    /**
     * Sends one Git operation and reports back on the main thread. When the view is unavailable,
     * failure runs synchronously. The captured revision makes a late response vanish silently:
     * neither success nor failure runs, which is why code that changes revision also resets
     * reading itself.
     */
    private void request(
            String operation,
            JSONObject arguments,
            Consumer<JSONObject> success,
            Consumer<Throwable> failure) {
        if (!available()) {
            failure.accept(new IllegalStateException("The computer disconnected."));
            return;
        }
        long expectedRevision = revision;
        // repositoryID is left out of the request when nothing is selected, because wire skips
        // null values.
        JSONObject wire = wire("op", operation, "repositoryID", repository == null ? null : repository.optString("id"));
        try {
            // Caller arguments are merged after op and repositoryID, so a caller key with the same
            // name replaces those fields.
            for (Iterator<String> keys = arguments.keys(); keys.hasNext(); ) {
                String key = keys.next();
                wire.put(key, arguments.get(key));
            }
        } catch (Exception exception) {
            failure.accept(exception);
            return;
        }
        // Operations that may contact a remote can ask for credentials.
        client.git.request(wire, java.util.Set.of("clone", "fetch", "pull", "push", "commit")
                .contains(operation) ? this::authenticate : null)
                .whenComplete((response, requestFailure) -> main.post(() -> {
                    // Checked again after the response arrives because the view may have closed,
                    // lost its connection or changed selection while the request was pending.
                    if (!available() || expectedRevision != revision)
                        return;
                    if (requestFailure != null) {
                        failure.accept(requestFailure);
                        return;
                    }
                    success.accept(response);
                }));
    }

    /**
     * Credential callback for remote-capable operations. It returns a future completed with the
     * typed secret, or with null when the user cancels, the view is hidden or unavailable, or
     * another prompt is already open. Only one prompt exists at a time. The dialog is built inside
     * a post to the main handler, so this can be called from any thread.
     */
    private CompletableFuture<String> authenticate(JSONObject request) {
        CompletableFuture<String> result = new CompletableFuture<>();
        if (!available() || !foreground) {
            result.complete(null);
            return result;
        }
        main.post(() -> {
            // Re-checked on the main thread because the view may have gone to the background, or
            // the future may have been completed, between the call and this post running.
            if (!available() || !foreground || result.isDone() || authenticationDialog != null) {
                result.complete(null);
                return;
            }
            EditText credential = field("Password or SSH key passphrase", "");
            credential.setSingleLine(true);
            credential.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Caps the secret at 8192 characters.
            credential.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8192) });
            LinearLayout body = column();
            body.setPadding(dp(20), dp(8), dp(20), dp(8));
            body.addView(credential);
            AlertDialog credentialDialog = new AlertDialog.Builder(activity).setTitle("Git authentication")
                    .setMessage("Remote computer · " + client.name + "\n\n" + request.optString("prompt"))
                    .setView(body)
                    .setNegativeButton("Cancel", (view, which) -> result.complete(null))
                    .setPositiveButton("Continue", (view, which) -> result.complete(credential.getText().toString()))
                    .create();
            authenticationDialog = credentialDialog;
            authenticationResult = result;
            // Back-press, outside taps and dismissal all complete the future with null; complete
            // is a no-op once a value is set, so a Continue value that arrived first is kept.
            credentialDialog.setOnCancelListener(view -> result.complete(null));
            // The field is wiped on dismissal. The shared references are cleared only if they
            // still point at this dialog, so a newer prompt is not disturbed.
            credentialDialog.setOnDismissListener(view -> {
                credential.setText("");
                result.complete(null);
                if (authenticationDialog == credentialDialog) {
                    authenticationDialog = null;
                    authenticationResult = null;
                }
            });
            // However the future gets completed, whether by a button, cancelAuthentication or any
            // other path, the dialog is dismissed on the main thread and the secret wiped from the
            // field.
            result.whenComplete((value, ignored) -> main.post(() -> {
                credential.setText("");
                credentialDialog.dismiss();
            }));
            credentialDialog.show();
            credential.requestFocus();
            // getWindow is used after show; the keyboard is forced visible so the user can type
            // immediately.
            credentialDialog.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });
        return result;
    }

    /**
     * Completing the future with null releases the waiting request; dismissing the dialog runs its
     * dismiss listener, which clears both fields.
     */
    private void cancelAuthentication() {
        if (authenticationResult != null)
            authenticationResult.complete(null);
        if (authenticationDialog != null)
            authenticationDialog.dismiss();
    }

    /**
     * Shows the failure text, or a generic prompt when the exception has no message. The line
     * stays visible until the next action hides it.
     */
    private void fail(Throwable value) {
        error.setText(value.getMessage() == null ? "Git request failed. Refresh to confirm its result." : value.getMessage());
        error.setVisibility(VISIBLE);
    }

    /**
     * Requests the repository list with busy set, so refreshes triggered meanwhile are queued and
     * select is blocked. It prefers the repository whose id matches state.repositoryID, otherwise
     * the first entry; an empty list yields null, which select turns into the empty "Add folder"
     * state.
     */
    private void load() {
        if (!available())
            return;
        busy = true;
        progress.setVisibility(VISIBLE);
        request("list", wire(), response -> {
            repositories = response.optJSONArray("repositories");
            if (repositories == null)
                repositories = new JSONArray();
            JSONObject selected = null;
            for (int index = 0; index < repositories.length(); ++index) {
                JSONObject item = repositories.optJSONObject(index);
                if (item != null && item.optString("id").equals(state.repositoryID))
                    selected = item;
            }
            if (selected == null)
                selected = repositories.optJSONObject(0);
            // busy must be cleared before select, because select returns immediately while busy is
            // true.
            busy = false;
            progress.setVisibility(GONE);
            select(selected);
        }, value -> {
            busy = false;
            progress.setVisibility(GONE);
            fail(value);
            render();
        });
    }

    /**
     * Switches the shown repository, or clears it for null. It saves the outgoing message as that
     * repository's draft, bumps revision so pending reads of the old one are dropped, resets the
     * read flags, cached snapshot and history, and then restores the draft for the new id.
     */
    private void select(JSONObject value) {
        if (busy)
            return;
        if (repository != null)
            state.drafts.put(repository.optString("id"), message.getText().toString());
        String previousRepositoryID = state.repositoryID;
        ++revision;
        queued = false;
        reading = false;
        repository = value;
        snapshot = null;
        history = new JSONArray();
        historyIdentity = "";
        state.repositoryID = value == null ? "" : value.optString("id");
        // With no stored draft, state.message is reused only when re-selecting the same id, as on
        // the first load after a rebuild; switching to another repository starts empty. setText
        // also fires the watcher, which updates state.message.
        message.setText(state.drafts.getOrDefault(
                state.repositoryID,
                previousRepositoryID.equals(state.repositoryID) ? state.message : ""));
        closeDialog();
        render();
        refresh();
    }

    /**
     * Entry point for polling, touches, button taps and foreground changes. It never runs two read
     * chains at once: while busy or reading it only sets queued. Otherwise it reads status, then
     * in History mode reads history, or if a diff dialog is open re-reads that diff; every path
     * that is not dropped by a revision change ends in finishRead.
     */
    public void refresh() {
        if (!available() || !foreground || repository == null)
            return;
        if (busy || reading) {
            queued = true;
            return;
        }
        reading = true;
        queued = false;
        request("status", wire(), result -> {
            apply(result.optJSONObject("snapshot"));
            if (state.history) {
                request("history", wire("graph", true, "allBranches", state.allBranches), graphResult -> {
                    apply(graphResult.optJSONObject("snapshot"));
                    JSONArray commits = graphResult.optJSONArray("commits");
                    // Falls back to parsing a plain-text "text" field when the response has no
                    // structured commits array.
                    if (commits == null)
                        commits = legacyHistory(graphResult.optString("text"));
                    // Comparing the serialized commits means the 3-second poll rebuilds the
                    // history views only when something actually changed.
                    String nextHistoryIdentity = commits.toString();
                    if (!historyIdentity.equals(nextHistoryIdentity)) {
                        history = commits;
                        historyIdentity = nextHistoryIdentity;
                        renderContent();
                    }
                    finishRead();
                }, value -> {
                    fail(value);
                    finishRead();
                });
                return;
            }
            // Re-reads the open diff so it follows edits made on the computer, using the same
            // staged flag it was opened with.
            if (diffDialog != null && diffDialog.isShowing() && diffPath != null)
                request("diff", wire("path", diffPath, "staged", diffStaged), diff -> {
                    if (diffText != null)
                        diffText.setText(diffValue(diff));
                    finishRead();
                }, value -> {
                    fail(value);
                    finishRead();
                });
            else
                finishRead();
        }, value -> {
            fail(value);
            finishRead();
        });
    }

    /**
     * Ends a read chain and runs at most one more refresh if any were requested in between.
     */
    private void finishRead() {
        reading = false;
        if (queued) {
            queued = false;
            refresh();
        }
    }

    /**
     * Stores a new status snapshot and re-renders, ignoring null. A change of branch name closes
     * open dialogs and discards the cached history. A snapshot whose JSON text equals the current
     * one causes no re-render.
     */
    private void apply(JSONObject value) {
        if (value == null)
            return;
        if (snapshot != null && !snapshot.optString("branch").equals(value.optString("branch"))) {
            closeDialog();
            history = new JSONArray();
            historyIdentity = "";
        }
        if (snapshot != null && snapshot.toString().equals(value.toString()))
            return;
        snapshot = value;
        render();
    }

    /**
     * Runs a mutating operation. It is ignored while busy or unavailable. It bumps revision and
     * clears reading and queued so any in-flight read is discarded, hides the previous error and
     * renders the disabled state before sending.
     */
    private void action(String operation, JSONObject arguments, Runnable success) {
        if (busy || !available())
            return;
        busy = true;
        ++revision;
        queued = false;
        reading = false;
        error.setVisibility(GONE);
        render();
        request(operation, arguments, result -> {
            // busy is cleared first so the select calls below are not blocked.
            busy = false;
            // A successful commit clears the message everywhere, including this repository's
            // stored draft, so it is not restored later.
            if (operation.equals("commit")) {
                state.message = "";
                state.drafts.remove(state.repositoryID);
                message.setText("");
            }
            JSONArray updatedRepositories = result.optJSONArray("repositories");
            if (updatedRepositories != null)
                repositories = updatedRepositories;
            // After add or clone the response's repositoryID is looked up in the updated list and
            // selected; if it is not found, the current selection stays. After remove the first
            // remaining entry, or null for an empty list, is selected.
            if (operation.equals("add") || operation.equals("clone")) {
                String repositoryID = result.optString("repositoryID");
                for (int index = 0; index < repositories.length(); ++index)
                    if (repositories.optJSONObject(index).optString("id").equals(repositoryID)) {
                        select(repositories.optJSONObject(index));
                        break;
                    }
            } else if (operation.equals("remove"))
                select(repositories.optJSONObject(0));
            else
                apply(result.optJSONObject("snapshot"));
            render();
            // success runs after the new state is applied, so callbacks such as closeDialog or
            // reopening the branch list see the updated snapshot.
            if (success != null)
                success.run();
            refresh();
        }, value -> {
            busy = false;
            fail(value);
            render();
            refresh();
        });
    }

    /**
     * Rebuilds the heading and content from scratch on every call; there is no incremental update,
     * so every view's state comes from the fields and busy.
     */
    private void render() {
        renderHeader();
        renderContent();
        updateCommit();
        progress.setVisibility(busy ? VISIBLE : GONE);
        message.setEnabled(!busy);
    }

    /**
     * Rebuilds the computer card, the repository and branch selectors, the Fetch, Pull and Push
     * row, a sync status line and the Changes and History toggle. Everything after the selectors
     * is skipped when no repository is selected.
     */
    private void renderHeader() {
        heading.removeAllViews();
        LinearLayout computer = row();
        computer.setPadding(dp(12), dp(10), dp(12), dp(10));
        computer.setBackground(DeskUi.shape(activity, DeskUi.SURFACE, 12, 0));
        computer.addView(DeskUi.icon(activity, R.drawable.ic_desktop, DeskUi.MUTED, 24));
        LinearLayout computerText = column();
        computerText.setPadding(dp(12), 0, 0, 0);
        computerText.addView(text(client.name, 15, DeskUi.INK, true));
        computerText.addView(text("Connected", 12, 0xFF4CD778, false));
        computer.addView(computerText);
        heading.addView(computer);
        LinearLayout selectors = column();
        selectors.setPadding(0, dp(8), 0, dp(8));
        // The repository button opens the repository picker; with nothing selected it reads "Add a
        // repository".
        Button repositoryButton = button(repository == null ? "Add a repository" : repository.optString("name"), this::repositories);
        DeskUi.leadingIcon(repositoryButton, R.drawable.ic_folder);
        selectors.addView(repositoryButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        repositoryButton.setEnabled(!busy);
        repositoryButton.setCompoundDrawables(
                DeskUi.drawable(activity, R.drawable.ic_folder, DeskUi.INK, 22),
                null,
                DeskUi.drawable(activity, R.drawable.ic_chevron_down, DeskUi.MUTED, 16),
                null);
        if (repository != null) {
            // Opening the branch list goes through afterRefresh so the branches shown come from a
            // status read made just now.
            Button branchButton = button(
                    snapshot == null ? "Branches" : snapshot.optString("branch"),
                    () -> afterRefresh(this::branches));
            branchButton.setEnabled(!busy);
            DeskUi.leadingIcon(branchButton, R.drawable.ic_git_branch);
            branchButton.setCompoundDrawables(
                    DeskUi.drawable(activity, R.drawable.ic_git_branch, DeskUi.INK, 22),
                    null,
                    DeskUi.drawable(activity, R.drawable.ic_chevron_down, DeskUi.MUTED, 16),
                    null);
            selectors.addView(
                    branchButton,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        heading.addView(selectors);
        if (repository == null)
            return;
        JSONObject sync = snapshot == null ? null : snapshot.optJSONObject("sync");
        LinearLayout syncRow = row();
        // Fetch is enabled whenever the view is not busy; a count of -1 hides its badge.
        addSync(syncRow, "Fetch", R.drawable.ic_refresh, -1, true, () -> action("fetch", wire(), null));
        String status = sync == null ? "" : sync.optString("status");
        // Missing ahead or behind counts become -1, which hides badges and fails every
        // greater-than-zero test below.
        int ahead = sync == null ? -1 : sync.optInt("ahead", -1);
        int behind = sync == null ? -1 : sync.optInt("behind", -1);
        // Pull is enabled when sync is unknown, or when the status is ready and the branch is only
        // behind. Example: ahead 0 and behind 3 enables it with badge 3; ahead 1 and behind 3
        // (diverged) disables it.
        addSync(syncRow, "Pull", R.drawable.ic_download, behind,
                sync == null || status.equals("ready") && ahead <= 0 && behind > 0,
                () -> action("pull", wire(), null));
        boolean publish = needsPublish();
        // Push becomes "Publish branch" without a badge when needsPublish is true. Otherwise it is
        // enabled for unknown sync, for noUpstream, or for ready with behind 0 and ahead above 0.
        addSync(syncRow, publish ? "Publish branch" : "Push", R.drawable.ic_arrow_up,
                publish ? -1 : ahead,
                publish || sync == null || status.equals("noUpstream")
                        || status.equals("ready") && behind == 0 && ahead > 0,
                () -> action("push", wire(), null));
        heading.addView(syncRow);

        // Picks the first matching case in order: unknown sync, unpublished branch, diverged (both
        // counts above 0), noOrigin, noUpstream, any other non-ready status, never fetched
        // (fetchedAt at or below 0), and finally the upstream name with the last fetch time.
        String detail;
        if (sync == null)
            detail = "Fetch to update remote status";
        else if (publish)
            detail = "Branch not on origin · Publish to share it";
        else if (ahead > 0 && behind > 0)
            detail = "Branches have diverged. Resolve histories on the computer.";
        else if (status.equals("noOrigin"))
            detail = "No origin remote";
        else if (status.equals("noUpstream"))
            detail = "No upstream · Push to set tracking";
        else if (!status.equals("ready"))
            detail = "Sync unavailable · " + status;
        else if (sync.optLong("fetchedAt") <= 0)
            detail = "Fetch to update remote status";
        else
            detail = "Tracking " + sync.optString("upstream") + " · Fetched " + date(sync.optLong("fetchedAt"));
        // Diverged branches get an amber colour, and every other message is muted.
        TextView syncStatus = text(detail, 11, ahead > 0 && behind > 0 ? 0xFFF4B43F : DeskUi.MUTED, false);
        syncStatus.setPadding(0, dp(6), 0, dp(6));
        heading.addView(syncStatus);

        LinearLayout modes = row();
        // This count includes every change entry, staged or not, unlike the Commit button, which
        // counts staged files only.
        addAction(modes, "Changes " + changes().length(), true, () -> {
            state.history = false;
            render();
            refresh();
        });
        addAction(modes, "History", true, () -> {
            state.history = true;
            render();
            refresh();
        });
        ((Button) modes.getChildAt(state.history ? 1 : 0)).setBackgroundTintList(
                ColorStateList.valueOf(DeskUi.BLUE));
        heading.addView(modes);
        heading.setPadding(dp(16), dp(6), dp(16), dp(8));
    }

    /**
     * Builds a clickable row instead of a Button so it can hold an icon, a label and an optional
     * count badge. A count below 0 hides the badge and is left out of the content description.
     * Disabled rows are dimmed to 45% opacity, and the listener also checks the captured enabled
     * value.
     */
    private void addSync(
            LinearLayout row,
            String title,
            int iconResource,
            int count,
            boolean available,
            Runnable action) {
        LinearLayout button = row();
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setBackground(DeskUi.ripple(activity, DeskUi.SURFACE, 10));
        button.addView(DeskUi.icon(activity, iconResource, DeskUi.INK, 16),
                new LayoutParams(dp(16), dp(16)));
        // The longer "Publish branch" label uses a smaller size and may wrap to two lines.
        TextView value = text(title, title.equals("Publish branch") ? 12 : 14, DeskUi.INK, false);
        value.setMaxLines(2);
        value.setGravity(Gravity.CENTER);
        value.setPadding(dp(5), 0, dp(4), 0);
        button.addView(value);
        if (count >= 0) {
            TextView badge = text(Integer.toString(count), 11, DeskUi.INK, true);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(5), dp(3), dp(5), dp(3));
            badge.setBackground(DeskUi.shape(activity, DeskUi.BLUE, 12, 0));
            button.addView(badge);
        }
        boolean enabled = available && !busy;
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1 : .45f);
        button.setFocusable(enabled);
        button.setContentDescription(title + (count < 0 ? "" : " " + count));
        button.setOnClickListener(view -> {
            if (!enabled)
                return;
            refresh();
            action.run();
        });
        LayoutParams layout = new LayoutParams(0, dp(46), 1);
        layout.setMargins(dp(2), dp(2), dp(2), dp(2));
        row.addView(button, layout);
    }

    /**
     * Adds an equal-width button to a row; it is enabled only when ready is true and the view is
     * not busy.
     */
    private void addAction(LinearLayout row, String title, boolean ready, Runnable action) {
        Button target = button(title, action);
        target.setEnabled(ready && !busy);
        LayoutParams layout = new LayoutParams(0, dp(46), 1);
        layout.setMargins(dp(2), dp(2), dp(2), dp(2));
        row.addView(target, layout);
    }

    /**
     * Always returns an array, empty when there is no snapshot or no changes field, so callers
     * need no null checks.
     */
    private JSONArray changes() {
        JSONArray result = snapshot == null ? null : snapshot.optJSONArray("changes");
        return result == null ? new JSONArray() : result;
    }

    /**
     * Decides whether Push should publish the current branch. A non-null "unpublished" flag from
     * the computer wins. Otherwise only a noUpstream or missingUpstream status qualifies, and the
     * answer is true when a current local branch exists and no remote branch is named origin/ plus
     * the current branch. Example: branch "feat" with status noUpstream and only a local current
     * "feat" gives true; adding a remote "origin/feat" gives false.
     */
    private boolean needsPublish() {
        if (snapshot == null)
            return false;
        JSONObject sync = snapshot.optJSONObject("sync");
        if (sync == null)
            return false;
        if (!sync.isNull("unpublished"))
            return sync.optBoolean("unpublished");
        String status = sync.optString("status");
        if (!status.equals("noUpstream") && !status.equals("missingUpstream"))
            return false;
        JSONArray branches = snapshot.optJSONArray("branches");
        if (branches == null)
            return false;
        boolean current = false;
        for (int index = 0; index < branches.length(); ++index) {
            JSONObject branch = branches.optJSONObject(index);
            if (branch.optBoolean("remote")
                    && branch.optString("name").equals("origin/" + snapshot.optString("branch")))
                return false;
            if (!branch.optBoolean("remote") && branch.optBoolean("current"))
                current = true;
        }
        return current;
    }

    /**
     * Reads the index status of a change; a missing value defaults to a space. A space or a single
     * "?" counts as not staged; any other value, such as "M", counts as staged.
     */
    private boolean staged(JSONObject change) {
        String indexStatus = change.optString("index", " ");
        return !indexStatus.equals(" ") && !indexStatus.equals("?");
    }

    /**
     * Any non-space worktree status counts as unstaged, so a file edited again after staging
     * appears in both sections.
     */
    private boolean unstaged(JSONObject change) {
        return !change.optString("worktree", " ").equals(" ");
    }

    /**
     * Counts staged entries for the label, for example "Commit · 1 file" or "Commit · 3 files".
     * The button needs a connection, no operation in progress, at least one staged file and a
     * message that is not blank after trimming. The composer is hidden in History mode and when no
     * repository is selected.
     */
    private void updateCommit() {
        int staged = 0;
        JSONArray changes = changes();
        for (int index = 0; index < changes.length(); ++index)
            if (staged(changes.optJSONObject(index)))
                ++staged;
        commit.setText("Commit · " + staged + (staged == 1 ? " file" : " files"));
        commit.setEnabled(available() && !busy && staged > 0 && !message.getText().toString().trim().isEmpty());
        composer.setVisibility(repository == null || state.history ? GONE : VISIBLE);
    }

    /**
     * With no repository it shows the add-folder prompt starting in "~". Otherwise it shows
     * history, or the staged section followed by the unstaged section.
     */
    private void renderContent() {
        content.removeAllViews();
        if (repository == null) {
            TextView empty = text("Add an existing Git repository folder on " + client.name + ".", 16, DeskUi.MUTED, false);
            empty.setPadding(0, dp(24), 0, dp(24));
            content.addView(empty);
            content.addView(button("Add folder", () -> folders("~")));
            return;
        }
        if (state.history)
            renderHistory();
        else {
            files(true);
            files(false);
        }
    }

    /**
     * Builds one section of the Changes list. Matching paths are collected so the bulk button
     * stages or unstages exactly the files shown. Only the unstaged section shows a "No files"
     * placeholder when empty.
     */
    private void files(boolean stagedSection) {
        JSONArray changes = changes();
        JSONArray paths = new JSONArray();
        List<JSONObject> visible = new ArrayList<>();
        for (int index = 0; index < changes.length(); ++index) {
            JSONObject change = changes.optJSONObject(index);
            if (stagedSection ? staged(change) : unstaged(change)) {
                visible.add(change);
                paths.put(change.optString("path"));
            }
        }
        LinearLayout header = row();
        header.setPadding(0, dp(6), 0, dp(4));
        header.addView(text((stagedSection ? "Staged " : "Unstaged ") + visible.size(), 15, DeskUi.INK, true),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button bulk = button(stagedSection ? "Unstage all" : "Stage all",
                () -> action(stagedSection ? "unstage" : "stage", wire("files", paths), null));
        bulk.setTextColor(DeskUi.BLUE);
        bulk.setEnabled(!busy && !visible.isEmpty());
        header.addView(bulk);
        content.addView(header);
        for (JSONObject change : visible) {
            String path = change.optString("path");
            LinearLayout row = row();
            row.setBackground(DeskUi.shape(activity, DeskUi.SURFACE, 10, 0));
            LinearLayout main = row();
            main.setPadding(dp(12), dp(10), dp(6), dp(10));
            main.addView(DeskUi.icon(activity, R.drawable.ic_file, DeskUi.MUTED, 20));
            LinearLayout names = column();
            names.setPadding(dp(10), 0, 0, 0);
            // Shows the part after the last slash; a path without a slash gives lastIndexOf -1, so
            // the whole path is shown. Example: "src/app/Main.java" shows "Main.java".
            TextView fileName = text(path.substring(path.lastIndexOf('/') + 1), 14, DeskUi.INK, false);
            fileName.setMaxLines(2);
            names.addView(fileName);
            TextView fullPath = text(path, 11, DeskUi.MUTED, false);
            fullPath.setSingleLine();
            fullPath.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            names.addView(fullPath);
            main.addView(names, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            main.setMinimumHeight(dp(60));
            // Tapping the name area opens the diff for the same side the row is listed under, so a
            // file in both sections can show either its staged or its worktree diff.
            main.setOnClickListener(view -> {
                if (!busy)
                    diff(path, stagedSection);
            });
            main.setContentDescription("View changes in " + path);
            main.setFocusable(true);
            row.addView(main, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            Button fileAction = button(stagedSection ? "Unstage" : "Stage",
                    () -> action(stagedSection ? "unstage" : "stage", wire("files", new JSONArray().put(path)), null));
            fileAction.setTextSize(12);
            fileAction.setTextColor(DeskUi.BLUE);
            fileAction.setEnabled(!busy);
            row.addView(fileAction, new LayoutParams(dp(76), dp(48)));
            LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layout.bottomMargin = dp(7);
            content.addView(row, layout);
        }
        if (visible.isEmpty() && !stagedSection) {
            TextView empty = text("No files", 13, DeskUi.MUTED, false);
            empty.setPadding(0, dp(12), 0, dp(18));
            content.addView(empty);
        }
    }

    /**
     * Reads status directly, bypassing the reading and queued flags, and runs action only if the
     * view is still available. It does nothing while busy or with no repository. If revision
     * changes before the response arrives, the response is dropped and action never runs.
     */
    private void afterRefresh(Runnable action) {
        if (busy || repository == null)
            return;
        request("status", wire(), result -> {
            apply(result.optJSONObject("snapshot"));
            if (available())
                action.run();
        }, this::fail);
    }

    /**
     * Lists repository names followed by "Add folder"; the tapped index equal to the list length
     * identifies that extra last item.
     */
    private void repositories() {
        if (busy)
            return;
        List<String> labels = new ArrayList<>();
        for (int index = 0; index < repositories.length(); ++index)
            labels.add(repositories.optJSONObject(index).optString("name"));
        labels.add("Add folder");
        dialog = new AlertDialog.Builder(activity).setTitle("Repositories on " + client.name)
                .setItems(labels.toArray(new String[0]), (view, which) -> {
                    if (which == repositories.length())
                        folders("~");
                    else
                        select(repositories.optJSONObject(which));
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Offers the repository menu. "Clone repository" is inserted at position 1 only when the
     * client advertises gitCloneV1. Handlers switch on the chosen label rather than the index, so
     * that insertion does not shift them.
     */
    private void actions() {
        String[] options = repository == null
                ? new String[] { "Add folder", "Refresh" }
                : new String[] { "Add folder", "New branch", "Refresh", "Remove repository" };
        List<String> values = new ArrayList<>(java.util.Arrays.asList(options));
        if (client.capabilities.contains("gitCloneV1"))
            values.add(1, "Clone repository");
        options = values.toArray(new String[0]);
        String[] choices = options;
        dialog = new AlertDialog.Builder(activity).setTitle("Repository actions").setItems(options, (view, which) -> {
            if (busy)
                return;
            switch (choices[which]) {
                case "Add folder":
                    folders("~");
                    break;
                case "Clone repository":
                    cloneRepository("", "");
                    break;
                case "New branch":
                    afterRefresh(this::newBranch);
                    break;
                case "Refresh":
                    // Without a selection there is nothing to refresh, so the repository list is
                    // reloaded instead.
                    if (repository == null)
                        load();
                    else
                        refresh();
                    break;
                case "Remove repository":
                    // Removal only runs after this confirmation and goes through action, which
                    // then selects the first remaining repository.
                    dialog = new AlertDialog.Builder(activity).setTitle("Remove repository?")
                            .setMessage(repository.optString("name") + " · " + client.name + "\nRemove from the list. All files are kept.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Remove", (confirm, button) -> action("remove", wire(), null)).show();
                    break;
            }
        }).show();
    }

    /**
     * Shows local and then origin branches from the current snapshot, filtered by a
     * case-insensitive substring of their names. paint rebuilds the list on each keystroke. The
     * current branch gets no buttons, and Switch, Check out and Delete close the dialog when they
     * succeed.
     */
    private void branches() {
        LinearLayout layout = column();
        layout.setPadding(dp(16), 0, dp(16), dp(16));
        EditText filter = field("Search branches", "");
        filter.setSingleLine(true);
        layout.addView(filter);
        layout.addView(button("New branch", this::newBranch));
        LinearLayout list = column();
        layout.addView(list);
        Runnable paint = () -> {
            list.removeAllViews();
            JSONArray branches = snapshot == null ? new JSONArray() : snapshot.optJSONArray("branches");
            if (branches == null)
                branches = new JSONArray();
            for (boolean remote : new boolean[] { false, true }) {
                TextView label = text(
                        remote ? "origin · Git remote"
                                : "Local branches · " + client.name,
                        15,
                        DeskUi.INK,
                        true);
                label.setPadding(0, dp(18), 0, dp(10));
                list.addView(label);
                int visible = 0;
                for (int index = 0; index < branches.length(); ++index) {
                    JSONObject branch = branches.optJSONObject(index);
                    String name = branch.optString("name");
                    // Lower-casing with Locale.ROOT keeps the filter match independent of the
                    // device language.
                    if (branch.optBoolean("remote") != remote || !name.toLowerCase(Locale.ROOT)
                            .contains(filter.getText().toString().toLowerCase(Locale.ROOT)))
                        continue;
                    ++visible;
                    TextView value = text(name + (branch.optBoolean("current") ? " · Current branch" : ""),
                            15, branch.optBoolean("current") ? DeskUi.BLUE : DeskUi.INK, false);
                    value.setPadding(0, dp(10), 0, dp(8));
                    list.addView(value);
                    if (!branch.optString("upstream").isEmpty())
                        list.addView(text("Tracks " + branch.optString("upstream"), 12, DeskUi.MUTED, false));
                    if (!branch.optString("tracking").isEmpty())
                        list.addView(text(branch.optString("tracking"), 12, DeskUi.MUTED, false));
                    if (!branch.optBoolean("current")) {
                        LinearLayout actions = row();
                        addAction(actions, remote ? "Check out" : "Switch", true,
                                () -> action(remote ? "checkout" : "switch", wire("branch", name), this::closeDialog));
                        if (!remote)
                            addAction(actions, "Delete", true, () -> new AlertDialog.Builder(activity).setTitle("Delete local branch?")
                                    .setMessage(name + "\n" + client.name + "\nOnly merged local branches can be deleted. Origin branches are kept.")
                                    .setNegativeButton("Cancel", null)
                                    .setPositiveButton("Delete", (view, which) -> action("delete", wire("branch", name), this::closeDialog)).show());
                        list.addView(actions);
                    }
                }
                if (visible == 0)
                    list.addView(text(remote ? "No matching origin branches. Fetch to refresh."
                            : "No matching local branches.",
                            12, DeskUi.MUTED, false));
            }
            // After a successful fetch the dialog is closed and reopened so it lists the branches
            // from the snapshot the fetch returned.
            list.addView(button("Fetch origin", () -> action("fetch", wire(), () -> {
                closeDialog();
                branches();
            })));
        };
        filter.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            public void onTextChanged(CharSequence value, int start, int before, int count) {
                paint.run();
            }

            public void afterTextChanged(Editable value) {}
        });
        paint.run();
        show("Branches", layout);
    }

    /**
     * Asks for a new branch name and sends "create". The positive button's click listener is
     * replaced once the dialog is shown, because an AlertDialog button closes the dialog by
     * default; this way a blank name leaves it open and success closes it through closeDialog.
     */
    private void newBranch() {
        EditText name = field("feature/my-branch", "");
        name.setSingleLine(true);
        LinearLayout layout = column();
        layout.setPadding(dp(20), dp(12), dp(20), dp(12));
        layout.addView(text(client.name + " · " + repository.optString("name"), 13, DeskUi.MUTED, false));
        layout.addView(name);
        closeDialog();
        dialog = new AlertDialog.Builder(activity).setTitle("New branch").setView(layout)
                .setNegativeButton("Cancel", null).setPositiveButton("Create and switch", null).create();
        dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!name.getText().toString().trim().isEmpty())
                action("create", wire("branch", name.getText().toString()), this::closeDialog);
        }));
        dialog.show();
    }

    private void folders(String path) {
        folders(path, null);
    }

    /**
     * Browses folders on the computer. With choose null the final button adds the folder as a
     * repository; otherwise the chosen path is handed to choose. Each navigation sends a new
     * browse request, and show replaces the previous dialog. A missing path or parent in the
     * response falls back to the requested path and "~".
     */
    private void folders(String path, Consumer<String> choose) {
        if (busy)
            return;
        request("browse", wire("path", path), result -> {
            String current = result.optString("path", path);
            String parent = result.optString("parent", "~");
            LinearLayout layout = column();
            layout.setPadding(dp(16), 0, dp(16), dp(16));
            layout.addView(text("Folders on " + client.name, 13, DeskUi.MUTED, false));
            EditText manual = field("Full path or ~", current);
            manual.setSingleLine(true);
            layout.addView(manual);
            LinearLayout destinations = row();
            addAction(destinations, "Up", true, () -> folders(parent, choose));
            addAction(destinations, "Home", true, () -> folders("~", choose));
            addAction(destinations, "Go", true, () -> folders(manual.getText().toString(), choose));
            layout.addView(destinations);
            JSONArray directories = result.optJSONArray("folders");
            if (directories != null)
                for (int index = 0; index < directories.length(); ++index) {
                    JSONObject child = directories.optJSONObject(index);
                    Button directory = button(child.optString("name"), () -> folders(child.optString("path"), choose));
                    DeskUi.leadingIcon(directory, R.drawable.ic_folder);
                    layout.addView(directory, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            // Any message from the computer about this folder is shown under the list.
            if (!result.optString("text").isEmpty())
                layout.addView(text(result.optString("text"), 12, DeskUi.MUTED, false));
            layout.addView(button(choose == null ? "Add this folder" : "Choose this folder", () -> {
                if (choose == null)
                    action("add", wire("path", current), this::closeDialog);
                else
                    choose.accept(current);
            }));
            show(choose == null ? "Add remote folder" : "Choose parent folder", layout);
        }, this::fail);
    }

    /**
     * Builds the clone form with the URL and parent folder carried over. "Choose…" opens the
     * folder browser, whose callback reopens this form with the typed URL and the picked parent.
     * Clone stays disabled until a parent is chosen and the URL is not blank. Nothing is shown
     * while busy, when unavailable, or when the client lacks gitCloneV1.
     */
    private void cloneRepository(String url, String parent) {
        if (busy || !available() || !client.capabilities.contains("gitCloneV1"))
            return;
        LinearLayout layout = column();
        layout.setPadding(dp(16), dp(8), dp(16), dp(16));
        layout.addView(text("Clone on " + client.name, 14, DeskUi.MUTED, false));
        layout.addView(text("Repository URL", 14, DeskUi.INK, true));
        EditText urlField = field("https://github.com/owner/repository.git", url);
        urlField.setSingleLine(true);
        urlField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        urlField.setContentDescription("Repository URL");
        layout.addView(urlField);
        layout.addView(text("HTTPS or SSH · Uses Git credentials on the connected computer",
                12, DeskUi.MUTED, false));
        layout.addView(text("Parent folder", 14, DeskUi.INK, true));
        layout.addView(text(parent.isEmpty() ? "Select where to clone the repository" : parent,
                13, DeskUi.MUTED, false));
        layout.addView(button("Choose…", () -> folders(
                parent.isEmpty() ? "~" : parent,
                chosen -> cloneRepository(urlField.getText().toString(), chosen))));
        TextView status = text("", 13, DeskUi.RED, false);
        layout.addView(status);
        Button clone = button("Clone", () -> {
        });
        clone.setEnabled(!parent.isEmpty() && !url.trim().isEmpty());
        layout.addView(clone);
        urlField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            public void onTextChanged(CharSequence value, int start, int before, int count) {
                clone.setEnabled(!busy && !parent.isEmpty() && !value.toString().trim().isEmpty());
            }

            public void afterTextChanged(Editable value) {}
        });
        // While cloning, every form child and the Done button are disabled and the dialog is made
        // non-cancelable, so it cannot be closed mid-clone. busy, revision and the read flags are
        // set the same way action sets them. cloneDialog is the dialog that show() stored in the
        // dialog field when the form opened.
        clone.setOnClickListener(view -> {
            if (busy)
                return;
            for (int index = 0; index < layout.getChildCount(); ++index)
                layout.getChildAt(index).setEnabled(false);
            AlertDialog cloneDialog = dialog;
            cloneDialog.setCancelable(false);
            cloneDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            status.setText("Cloning repository…");
            busy = true;
            ++revision;
            queued = false;
            reading = false;
            render();
            request("clone", wire("path", parent, "remoteURL", urlField.getText().toString()),
                    result -> {
                        // busy is cleared before select because select returns while busy; on
                        // success the new repository is selected and the form closed.
                        busy = false;
                        JSONArray updatedRepositories = result.optJSONArray("repositories");
                        if (updatedRepositories != null)
                            repositories = updatedRepositories;
                        String repositoryID = result.optString("repositoryID");
                        for (int index = 0; index < repositories.length(); ++index)
                            if (repositories.optJSONObject(index).optString("id").equals(repositoryID)) {
                                select(repositories.optJSONObject(index));
                                break;
                            }
                        closeDialog();
                        render();
                        refresh();
                    }, value -> {
                        // On failure the form is unlocked and the error shown inside the dialog,
                        // not on the main error line.
                        busy = false;
                        render();
                        status.setText(value.getMessage());
                        for (int index = 0; index < layout.getChildCount(); ++index)
                            layout.getChildAt(index).setEnabled(true);
                        cloneDialog.setCancelable(true);
                        cloneDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    });
        });
        show("Clone repository", layout);
    }

    /**
     * Closes any open general or diff dialog first, so at most one of them is on screen, then
     * shows the layout in a scroll view with a Done button.
     */
    private void show(String title, LinearLayout layout) {
        closeDialog();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setNegativeButton("Done", null).show();
    }

    /**
     * An empty diff text is replaced by an explanation, so the dialog is never blank.
     */
    private String diffValue(JSONObject value) {
        String result = value.optString("text");
        return result.isEmpty() ? "No text diff available. This file may be binary, renamed, or have changed permissions." : result;
    }

    /**
     * Fetches one file's diff and shows it in monospace, scrollable in both directions. It records
     * the path and staged flag so refresh re-reads the diff while the dialog is open; dismissing
     * the dialog clears them, which stops those re-reads.
     */
    private void diff(String path, boolean staged) {
        refresh();
        request("diff", wire("path", path, "staged", staged), result -> {
            diffPath = path;
            diffStaged = staged;
            diffText = text(diffValue(result), 12, DeskUi.INK, false);
            diffText.setTypeface(Typeface.MONOSPACE);
            diffText.setTextIsSelectable(true);
            diffText.setPadding(dp(16), dp(12), dp(16), dp(12));
            ScrollView vertical = new ScrollView(activity);
            HorizontalScrollView horizontal = new HorizontalScrollView(activity);
            horizontal.addView(diffText);
            vertical.addView(horizontal);
            diffDialog = new AlertDialog.Builder(activity).setTitle(path.substring(path.lastIndexOf('/') + 1))
                    .setView(vertical).setNegativeButton("Done", null).create();
            diffDialog.setOnDismissListener(value -> {
                diffDialog = null;
                diffText = null;
                diffPath = null;
            });
            diffDialog.show();
        }, this::fail);
    }

    /**
     * Draws the History controls and one row per commit. The branch-scope toggle clears
     * historyIdentity so the next response is drawn even if its text is unchanged. Graph and List
     * only re-render from the cached history. The graph column is drawn only when at least one
     * commit has a parents field.
     */
    private void renderHistory() {
        LinearLayout controls = row();
        addAction(controls, state.allBranches ? "All branches" : "Current branch", true, () -> {
            state.allBranches = !state.allBranches;
            historyIdentity = "";
            renderContent();
            refresh();
        });
        LinearLayout modes = row();
        addAction(modes, "Graph", true, () -> {
            state.graph = true;
            renderContent();
        });
        addAction(modes, "List", true, () -> {
            state.graph = false;
            renderContent();
        });
        ((Button) modes.getChildAt(state.graph ? 0 : 1)).setBackgroundTintList(ColorStateList.valueOf(DeskUi.BLUE));
        controls.addView(modes, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        content.addView(controls);
        GitGraph graph = new GitGraph(history);
        boolean graphAvailable = false;
        for (int index = 0; index < history.length(); ++index)
            graphAvailable |= history.optJSONObject(index).has("parents");
        if (!graphAvailable && history.length() > 0)
            content.addView(text("Graph unavailable. Update LorleNo on the computer.", 12, DeskUi.MUTED, false));
        for (int index = 0; index < history.length(); ++index) {
            JSONObject commit = history.optJSONObject(index);
            LinearLayout item = row();
            if (state.graph && graphAvailable)
                item.addView(new GraphNode(graph.rows.get(index)), new LayoutParams(dp(Math.max(2, Math.min(8, graph.columns)) * 18 + 12),
                        LayoutParams.MATCH_PARENT));
            LinearLayout text = column();
            text.setPadding(dp(5), dp(9), 0, dp(9));
            TextView subject = text(commit.optString("subject"), 14, DeskUi.INK, true);
            subject.setMaxLines(2);
            subject.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(subject);
            JSONArray references = commit.optJSONArray("refs");
            if (references != null && references.length() > 0) {
                HorizontalScrollView scroll = new HorizontalScrollView(activity);
                LinearLayout refs = row();
                for (String reference : GitGraph.strings(references)) {
                    // The colour index from the graph is wrapped modulo 6 before indexing the
                    // colour table.
                    TextView value = text(reference, 10, GitGraph.COLORS[graph.referenceColor(reference) % 6], false);
                    value.setPadding(dp(5), dp(3), dp(5), dp(3));
                    value.setBackground(DeskUi.shape(activity, 0x222F75FF, 4, 0));
                    refs.addView(value);
                }
                if (commit.optBoolean("isHead"))
                    refs.addView(text(" HEAD", 10, DeskUi.BLUE, true));
                scroll.addView(refs);
                text.addView(scroll);
            }
            // A syncState of "outgoing" reads "Not pushed", any other non-empty value reads
            // "Incoming", and an empty value adds nothing.
            String sync = commit.optString("syncState");
            TextView details = text(commit.optString("author") + " · " + commit.optString("shortHash")
                    + (sync.isEmpty() ? "" : " · " + (sync.equals("outgoing") ? "Not pushed" : "Incoming")),
                    11, DeskUi.MUTED, false);
            details.setSingleLine();
            details.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(details);
            // A positive Unix timestamp in seconds is formatted; otherwise the relative time text
            // from the computer is shown.
            text.addView(text(commit.optLong("timestamp") > 0
                    ? date(commit.optLong("timestamp"))
                    : commit.optString("relativeTime"), 11, DeskUi.MUTED, false));
            item.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            item.setOnClickListener(view -> {
                refresh();
                commitDetails(commit, graph);
            });
            item.setFocusable(true);
            item.setContentDescription(commit.optString("subject"));
            // Every row gets the same fixed height; the graph view fills that height, so its edges
            // run to the row's top and bottom.
            content.addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, dp(106)));
        }
        if (history.length() == 0) {
            TextView empty = text(
                    busy ? "Loading history…" : "No commits to show. Refresh or create the first commit.",
                    14,
                    DeskUi.MUTED,
                    false);
            empty.setPadding(0, dp(24), 0, dp(24));
            content.addView(empty);
        }
    }

    /**
     * Shows one commit's details with a button for each parent. A parent is looked up only in the
     * loaded history; a hash that is not found gives a disabled button. Button labels are the
     * first 7 characters of the hash, and tapping one replaces this dialog with that parent's
     * details through show.
     */
    private void commitDetails(JSONObject commit, GitGraph graph) {
        LinearLayout layout = column();
        layout.setPadding(dp(16), 0, dp(16), dp(16));
        layout.addView(text(commit.optString("subject"), 20, DeskUi.INK, true));
        JSONArray parents = commit.optJSONArray("parents");
        if (parents != null && parents.length() > 1)
            layout.addView(text("Merge commit", 14, 0xFFA864F2, true));
        for (String line : new String[] { "Author: " + commit.optString("author"),
                commit.optLong("timestamp") > 0 ? date(commit.optLong("timestamp")) : commit.optString("relativeTime"),
                commit.optString("hash") }) {
            TextView value = text(line, 13, DeskUi.MUTED, false);
            value.setTextIsSelectable(true);
            value.setPadding(0, dp(12), 0, 0);
            layout.addView(value);
        }
        for (String reference : GitGraph.strings(commit.optJSONArray("refs")))
            layout.addView(text(reference, 12, GitGraph.COLORS[graph.referenceColor(reference) % 6], false));
        layout.addView(text("Parents (" + (parents == null ? 0 : parents.length()) + ")", 16, DeskUi.INK, true));
        for (String parent : GitGraph.strings(parents)) {
            JSONObject parentCommit = null;
            for (int index = 0; index < history.length(); ++index)
                if (history.optJSONObject(index).optString("hash").equals(parent))
                    parentCommit = history.optJSONObject(index);
            JSONObject target = parentCommit;
            Button parentButton = button(parent.substring(0, Math.min(7, parent.length())),
                    () -> {
                        if (target != null)
                            commitDetails(target, graph);
                    });
            parentButton.setEnabled(parentCommit != null);
            layout.addView(parentButton);
        }
        show("Commit details", layout);
    }

    // Parses the plain-text history format: a hash and subject line followed by an author and time line.
    private static JSONArray legacyHistory(String text) {
        // Lines are read in pairs, and a trailing unpaired line is ignored. A pair whose first
        // token is not at least 7 hex characters is skipped whole. Example: "abc1234 Fix crash"
        // then "dev · 2 hours ago" gives hash "abc1234", subject "Fix crash", author "dev" and
        // relativeTime "2 hours ago". Without " · ", the whole second line becomes the author.
        JSONArray result = new JSONArray();
        String[] lines = text.replace("\r\n", "\n").split("\n");
        for (int index = 0; index + 1 < lines.length; index += 2) {
            int separator = lines[index].indexOf(' ');
            if (separator < 7 || !lines[index].substring(0, separator).matches("[0-9a-fA-F]+"))
                continue;
            String shortHash = lines[index].substring(0, separator);
            String details = lines[index + 1].trim();
            int split = details.lastIndexOf(" · ");
            result.put(wire("hash", shortHash, "shortHash", shortHash,
                    "subject", lines[index].substring(separator).trim(),
                    "author", split >= 0 ? details.substring(0, split) : details,
                    "relativeTime", split >= 0 ? details.substring(split + 3) : ""));
        }
        return result;
    }

    /**
     * Turns Unix seconds into milliseconds and formats them as a short month, day and 12-hour
     * time, with English month names in the device's default time zone.
     */
    private static String date(long seconds) {
        return new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH).format(new Date(seconds * 1000));
    }

    /**
     * Called by the owner when visibility changes. Going to the background cancels any credential
     * prompt and stops polling; returning refreshes at once and restarts the poll. The callback is
     * always removed first, so repeated calls never start two poll loops.
     */
    public void foreground(boolean value) {
        foreground = value;
        if (!value)
            cancelAuthentication();
        main.removeCallbacks(poll);
        if (value && !closed) {
            refresh();
            main.postDelayed(poll, 3000);
        }
    }

    /**
     * Only the general dialog field is cleared here; the diff dialog's dismiss listener clears its
     * own fields.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (diffDialog != null)
            diffDialog.dismiss();
    }

    /**
     * While still connected with a repository selected, the current message is stored as that
     * repository's draft. If the client has disconnected, the shared State is cleared instead.
     * Then the prompt is cancelled, closed and the revision bump make all pending callbacks drop,
     * polling stops and dialogs close. available() is checked before closed is set, because it
     * returns false afterwards.
     */
    @Override
    public void close() {
        if (available() && repository != null)
            state.drafts.put(repository.optString("id"), message.getText().toString());
        else if (!client.connected)
            state.clear();
        cancelAuthentication();
        closed = true;
        ++revision;
        main.removeCallbacks(poll);
        closeDialog();
    }

    /**
     * Fields are package-private so the owner can keep them across rebuilds. repositoryID is the
     * selected id, message the current composer text, and drafts maps repository ids to unsent
     * messages. clear resets only the selection and messages, not the mode flags.
     */
    public static final class State {
        boolean history;
        String repositoryID = "", message = "";
        boolean allBranches = true, graph = true;
        final Map<String, String> drafts = new HashMap<>();
        public void clear() {
            message = repositoryID = "";
            drafts.clear();
        }
    }

    /**
     * Draws one commit's slice of the graph. Each edge is a cubic curve over half the row: half 0
     * runs from the top to the middle, and anything else from the middle to the bottom. Both
     * control points sit at the vertical midpoint, which gives an S-shaped shift when the column
     * changes. Columns sit 18 dp apart with an 8 dp offset, and the node is a 5 dp circle at the
     * row's centre. The view is hidden from accessibility.
     */
    private final class GraphNode extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GitGraph.Row node;

        GraphNode(GitGraph.Row row) {
            super(activity);
            node = row;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            for (GitGraph.Edge edge : node.edges()) {
                float x1 = dp(edge.from() * 18 + 8);
                float x2 = dp(edge.to() * 18 + 8);
                float y1 = edge.half() == 0 ? 0 : (float) getHeight() / 2;
                float y2 = edge.half() == 0 ? (float) getHeight() / 2 : getHeight();
                Path path = new Path();
                path.moveTo(x1, y1);
                float middle = (y1 + y2) / 2;
                path.cubicTo(x1, middle, x2, middle, x2, y2);
                paint.setColor(GitGraph.COLORS[edge.color() % 6]);
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GitGraph.COLORS[node.color() % 6]);
            canvas.drawCircle(dp(node.column() * 18 + 8), (float) getHeight() / 2, dp(5), paint);
        }
    }
}
