/*
 * Drives the app's single screen from the state of the bound RemoteControlService and its
 * RemoteClient: show() picks sign-in, home, the account page or a session screen, and session()
 * then picks tools, picker, multi-workspace video, single video or recent apps, in that order. The
 * service calls back through the RemoteControlService.UI methods at the end (state, catalog, video
 * frames, stats, errors), and most of them simply call show() again. The activity attaches to the
 * service only between onStart and onStop, and the flag started covers a binding that completes on
 * either side of onStart. Session views are built lazily, reused across show() calls, and dropped
 * together in closeSession().
 */
package com.lorleno.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleno.android.account.AccountDeletion;
import com.lorleno.android.account.AccountSession;
import com.lorleno.android.account.GooglePlayBilling;
import com.lorleno.android.net.ConnectionMemory;
import com.lorleno.android.net.MacDiscovery;
import com.lorleno.android.protocol.AppActions;
import com.lorleno.android.protocol.RemoteShortcut;
import com.lorleno.android.protocol.SessionConfig;
import com.lorleno.android.protocol.WorkspaceStreams;
import com.lorleno.android.ui.AccountHomeView;
import com.lorleno.android.ui.AccountLoginView;
import com.lorleno.android.ui.ContentPickerView;
import com.lorleno.android.ui.ControlSurface;
import com.lorleno.android.ui.DeskUi;
import com.lorleno.android.ui.FileTransferDialog;
import com.lorleno.android.ui.GitWorkspaceView;
import com.lorleno.android.ui.TasksView;
import com.lorleno.android.ui.VideoControl;
import com.lorleno.android.tasks.Tasks;
import com.lorleno.android.ui.RecentAppsView;
import com.lorleno.android.ui.RemoteTextEditorDialog;
import com.lorleno.android.ui.ShortcutBallView;
import com.lorleno.android.ui.WorkspaceVideoView;
import com.lorleno.android.video.VideoDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one screen. It binds RemoteControlService, which owns the connection, and shows by
 * state: sign-in, home with nearby and saved computers, the account page, or the session.
 * Rotation is handled in place (configChanges), so the binding and connection survive it.
 */
public final class MainActivity extends Activity implements RemoteControlService.UI {
    /**
     * Request code for the microphone prompt. It differs from PICK and from the 733 used for photo
     * access, so onRequestPermissionsResult can route each answer.
     */
    private static final int MICROPHONE_PERMISSION = 732;
    private AccountSession account;
    private GooglePlayBilling billing;
    private AppUpdates updates;
    private MacDiscovery discovery;
    /**
     * Replaced as a whole by the discovery callback, then drawn by home.render() in show().
     */
    private List<MacDiscovery.Mac> nearby = new ArrayList<>();
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. show() does nothing
     * while it is null.
     */
    private RemoteControlService service;
    private FrameLayout root;
    private AccountLoginView login;
    private AccountHomeView home;
    /**
     * homeScreen is the home view with an account button laid over it. accountScreen is non-null
     * only while the account page is up, and while it is, show() leaves the screen alone.
     */
    private View homeScreen, accountScreen;
    /** The session's screens: landing page, picker, one video or several. */
    private RecentAppsView recent;
    private ContentPickerView picker;
    private View pickerScreen, videoScreen, workspacesScreen;
    private ControlSurface surface;
    private VideoDecoder decoder;
    private WorkspaceVideoView workspaceView;
    private TextView sessionBar;
    /**
     * Suffix that stats() appends to the status line. It is emptied in closeSession so a new
     * session starts without the old numbers.
     */
    private String statistics = "";
    /** The quick-actions ball over the video, built for the host's input and workspace support. */
    private ShortcutBallView ball;
    /**
     * The "nativeInput/workspaces" pair the current ball was built for, such as "true/false". The
     * empty string matches no pair, so the next ball is always built fresh.
     */
    private String ballFor = "";
    /**
     * Frame holding the bar-and-video column with the ball on top. placeBall adds to it, so it
     * must exist before a ball is placed.
     */
    private FrameLayout overlay;
    /**
     * The row above the video. Fullscreen hides it.
     */
    private View bar;
    /**
     * Non-null only while the text dialog is open. Its dismiss listener clears it.
     */
    private RemoteTextEditorDialog keyboard;
    /** What was typed for the host, kept until the next connection. */
    private String draft = "";
    private RecentScreenshotMonitor screenshots;
    /** The Tools screen over the session, and the Git or Tasks view open in it. */
    private FrameLayout toolsScreen;
    private GitWorkspaceView gitView;
    private TasksView tasksView;
    /**
     * Git and Tasks view state lives outside the views, so closing and reopening a view keeps it
     * until closeSession clears it.
     */
    private final GitWorkspaceView.State gitState = new GitWorkspaceView.State();
    private final TasksView.State tasksState = new TasksView.State();
    private Tasks tasks;
    /**
     * Folder the next picked files are copied into. It is set before the picker starts because the
     * result arrives later in onActivityResult.
     */
    private File pickInto;
    private static final int PICK = 735;
    /**
     * Only one pending microphone callback is held, and a new request replaces an older one.
     */
    private Runnable microphoneGranted;
    /**
     * True between onStart and onStop. Because bindService may finish before or after onStart,
     * both the connection callback and onStart check it before attach.
     */
    private boolean started;
    /**
     * Kept in a field so onDestroy can remove the same Runnable instance that observe()
     * registered.
     */
    private final Runnable accountChanged = this::show;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the service hands back its in-process LocalBinder.
            service = ((RemoteControlService.LocalBinder) binder).service();
            if (started) service.attach(MainActivity.this);
            show();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        setContentView(root);
        account = AccountSession.get(this);
        billing = new GooglePlayBilling(this, account);
        updates = new AppUpdates(this);
        // Each discovery result replaces the nearby list and redraws. show() ignores it until the
        // service is bound.
        discovery = new MacDiscovery(this, found -> { nearby = found; show(); });
        screenshots = new RecentScreenshotMonitor(this, new RecentScreenshotMonitor.Listener() {
            @Override public void preview(android.graphics.Bitmap thumbnail, boolean sending) {
                // Without a ball (no session on screen) the preview is dropped.
                if (ball != null) ball.screenshot(thumbnail, sending, screenshots::send);
            }
            @Override public void notice(String message) { error(message); }
        });
        account.observe(accountChanged);
        tasks = Tasks.get(this);
        // BIND_AUTO_CREATE starts the service if needed. Nothing is shown until onServiceConnected
        // calls show().
        bindService(new Intent(this, RemoteControlService.class), connection, BIND_AUTO_CREATE);
    }

    @Override protected void onStart() {
        super.onStart();
        started = true;
        // Covers a binding that finished before onStart; otherwise onServiceConnected attaches.
        if (service != null) service.attach(this);
        updates.foreground(true);
        screenshots.foreground(true);
        tasks.active(true);
        if (gitView != null) gitView.foreground(true);
        discovery.start();
    }

    @Override protected void onStop() {
        started = false;
        // Detaching on stop keeps the service from calling back into a hidden activity. The
        // connection itself stays with the service.
        if (service != null) service.detach(this);
        updates.foreground(false);
        screenshots.foreground(false);
        tasks.active(false);
        if (gitView != null) gitView.foreground(false);
        discovery.stop();
        super.onStop();
    }

    @Override protected void onDestroy() {
        account.removeObserver(accountChanged);
        // Session resources such as the decoder and workspace views are released before the
        // service is unbound.
        closeSession();
        if (home != null) home.close();
        billing.close();
        updates.close();
        screenshots.close();
        unbindService(connection);
        super.onDestroy();
    }

    /** Puts the screen for the current state in place; the views keep themselves current. */
    private void show() {
        if (service == null) return;
        RemoteClient client = service.client;
        // Signed out: home, account page and session are torn down, and the login view is built
        // once, then only updated on later calls.
        if (!account.signedIn) {
            closeHome();
            if (login == null) screen(login = new AccountLoginView(this, account));
            else login.update();
            return;
        }
        // Dropped so that a later sign-out builds a fresh login view.
        login = null;
        if (home == null) {
            // Built once per sign-in and kept across show() calls. discovery::start lets home
            // restart the search.
            home = new AccountHomeView(this, account, billing, client, new ConnectionMemory(this), discovery::start);
            FrameLayout frame = new FrameLayout(this);
            frame.addView(home);
            View accountButton = DeskUi.iconButton(this, R.drawable.ic_account, "Account", this::openAccountPage);
            frame.addView(accountButton, new FrameLayout.LayoutParams(DeskUi.dp(this, 48), DeskUi.dp(this, 48), Gravity.TOP | Gravity.END));
            homeScreen = frame;
        }
        if (client.connected) {
            // Home's connecting progress and sheets belong to the attempt that just succeeded.
            home.close();
            session(client);
            return;
        }
        // Not connected, so any session views from the last connection are released before home is
        // shown.
        closeSession();
        // The account page stays up until Back closes it.
        if (accountScreen != null) return;
        screen(homeScreen);
        home.render(nearby);
    }

    private void screen(View next) {
        // Nothing changes when the requested view is already root's only child, so repeated show()
        // calls don't remove and re-add it.
        if (root.getChildCount() == 1 && root.getChildAt(0) == next) return;
        root.removeAllViews();
        root.addView(next);
    }

    private void closeHome() {
        if (home != null) home.close();
        home = null;
        // Both screens are dropped with home, since each is built from it.
        homeScreen = accountScreen = null;
        closeSession();
    }

    private void openAccountPage() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT. Height 0 with weight 1 lets the page fill what
        // the delete button leaves.
        page.addView(home.accountPage(), new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(DeskUi.button(this, "Delete account", this::deleteAccount), new LinearLayout.LayoutParams(-1, -2));
        screen(accountScreen = page);
    }

    private void deleteAccount() {
        // The preview arrives first and asks nothing of the server. Deletion happens only after
        // the dialog's Delete button calls confirmDeletion, and both steps show failures as a
        // toast.
        account.previewDeletion(preview -> {
            StringBuilder summary = new StringBuilder();
            var subscriptions = preview.optJSONArray("subscriptions");
            // A missing array gives zero iterations. Each subscription becomes one line of plan,
            // source and status.
            for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
                var item = subscriptions.optJSONObject(i);
                summary.append("Subscription: ").append(item.optString("plan")).append(" (").append(item.optString("source"))
                        .append(", ").append(item.optString("status")).append(")\n");
            }
            var stores = preview.optJSONArray("store_cancellation_required");
            for (int i = 0; stores != null && i < stores.length(); i++)
                summary.append("Cancel your subscription in the ").append(stores.optString(i).equals("apple") ? "App Store" : "Google Play").append(" first.\n");
            // The summary is followed by a blank line and the retention text. On success a second
            // dialog shows the result text.
            new AlertDialog.Builder(this).setTitle("Delete account?")
                    .setMessage(summary.append('\n').append(AccountDeletion.RETENTION))
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete", (dialog, which) -> account.confirmDeletion(
                            result -> new AlertDialog.Builder(this).setTitle("Account deleted")
                                    .setMessage(AccountDeletion.resultText(result)).setPositiveButton("OK", null).show(),
                            failure -> error(failure.getMessage())))
                    .show();
        }, failure -> error(failure.getMessage()));
    }

    /** Connected: the picker when open, the video while a session runs, else the landing page. */
    private void session(RemoteClient client) {
        // Priority: an open Tools screen, then an open picker, then video, then the landing page.
        // Each branch ends at screen(), so only one of them is visible.
        if (toolsScreen != null) {
            screen(toolsScreen);
        } else if (picker != null) {
            // A host without workspaces gets a limit of 1.
            picker.setWorkspaces(client.workspaces, client.supportsWorkspaces() ? client.workspaceLimit() : 1);
            screen(pickerScreen);
        } else if (client.simultaneousWorkspaces() && (client.starting || client.sessionReady || client.workspaces.length() > 0)) {
            if (workspaceView == null) {
                workspaceView = new WorkspaceVideoView(this, client, this::choose);
                workspacesScreen = withBar(workspaceView);
            }
            workspaceView.updateState();
            // Follows the workspace the client reports as displayed.
            workspaceView.select(client.displayedWorkspaceID);
            screen(workspacesScreen);
        } else if (client.starting || client.sessionReady) {
            // Decoder, surface and their screen are built together once per session. closeSession
            // drops all three.
            if (decoder == null) {
                decoder = new VideoDecoder(new VideoDecoder.Listener() {
                    // Every decoder callback goes through onDecoder, which moves it to the UI
                    // thread and drops it if the decoder was replaced.
                    @Override public void keyframe(int generation) { onDecoder(generation, () -> client.send(RemoteClient.message("keyframe"))); }
                    @Override public void rendered(int generation) { onDecoder(generation, client::rendered); }
                    @Override public void size(int generation, int width, int height) { onDecoder(generation, () -> surface.videoSize(width, height)); }
                    // A decode failure is reported, then stops the session.
                    @Override public void failed(int generation, String message) { onDecoder(generation, () -> { error(message); client.stop(); }); }
                });
                // The surface hands its drawing surface to the decoder through decoder::surface.
                surface = new ControlSurface(this, client, decoder::surface);
                videoScreen = withBar(surface);
            }
            screen(videoScreen);
        } else {
            // The landing page is built once and redrawn on each pass.
            if (recent == null) recent = new RecentAppsView(this, client, this::choose);
            recent.render();
            screen(recent);
        }
        showStatus(client);
        // Ball, keyboard and screenshot offer are updated on every pass.
        tools(client);
    }

    /** Where the session stands: status, route, and the last throughput and round trip. */
    private void showStatus(RemoteClient client) {
        // Does nothing when no bar exists. It reads as the status, " · ", the route, then the
        // stats suffix, for example "… · … · 851 kB/s · RTT 42 ms".
        if (sessionBar != null) sessionBar.setText(client.status + " · " + client.connectionRoute + statistics);
    }

    /** The ball, the keyboard and the screenshot offer follow the session's state. */
    private void tools(RemoteClient client) {
        // A null target turns the screenshot offer off. Photo access is asked for only when there
        // is a target.
        String target = client.screenshotTargetID();
        screenshots.configure(client, target);
        if (target != null) screenshots.requestAccess();
        if (keyboard != null) {
            keyboard.sessionAvailable(client.canInput());
            keyboard.editingState(client.textEditor);
        }
        // Without a video screen there is no ball to update.
        if (ball == null) return;
        // Capabilities that change the ball's layout are compared as a string key. Any change,
        // such as "false/false" to "true/false", rebuilds the ball.
        String wanted = client.capabilities.contains("nativeInput") + "/" + client.supportsWorkspaces();
        if (!wanted.equals(ballFor)) placeBall(client);
        ball.appActions(client.appActions.actions(), client.appActions.pending());
    }

    private void placeBall(RemoteClient client) {
        // The old ball leaves the overlay before the new one is added, so only one ball is ever on
        // screen.
        if (ball != null) overlay.removeView(ball);
        ballFor = client.capabilities.contains("nativeInput") + "/" + client.supportsWorkspaces();
        ball = new ShortcutBallView(this, getPreferences(MODE_PRIVATE), client.capabilities.contains("nativeInput"),
                client.capabilities.contains("relativeMouse"), client.supportsWorkspaces(), new ShortcutBallView.Listener() {
                    @Override public void action(String id) { ballAction(client, id); }
                    @Override public void shortcut(RemoteShortcut shortcut) { press(client, shortcut); }
                    @Override public void appAction(AppActions.Action action) { client.invokeAppAction(action); }
                    @Override public void interaction() {}
                });
        overlay.addView(ball, new FrameLayout.LayoutParams(-1, -1));
        ball.appActions(client.appActions.actions(), client.appActions.pending());
    }

    private void ballAction(RemoteClient client, String id) {
        // Ids come from the ball. Unknown ids do nothing.
        switch (id) {
            case "keyboard" -> openKeyboard(client);
            case "files" -> openFiles(client);
            case "tools" -> openTools(client);
            case "workspaces" -> choose();
            case "backspace" -> press(client, new RemoteShortcut("", 51, 0, 1));
            // The ball's fullscreen action leaves fullscreen. Entering it is the bar's button.
            case "fullscreen" -> fullscreen(false);
            default -> { }
        }
    }

    /** A key combination: native key events where the host takes them, else its legacy name. */
    private void press(RemoteClient client, RemoteShortcut shortcut) {
        // With native input every event of the shortcut goes out repeatCount times in order: two
        // events repeated twice send four inputs. Each event is copied with type "keyboard" so the
        // shortcut's own objects stay unchanged.
        if (client.capabilities.contains("nativeInput")) {
            for (int i = 0; i < shortcut.repeatCount; i++)
                for (org.json.JSONObject event : shortcut.events()) client.input(copy(event, "keyboard"));
        } else if (shortcut.legacy() != null) {
            client.input(RemoteClient.message("key", "key", shortcut.legacy()));
        }
    }

    private static org.json.JSONObject copy(org.json.JSONObject event, String type) {
        try {
            // Re-parsing the event's own JSON text gives an independent object to change.
            return new org.json.JSONObject(event.toString()).put("type", type);
        } catch (org.json.JSONException impossible) {
            // Parsing text produced by toString() can't fail, so the checked exception is turned
            // into an unchecked one.
            throw new IllegalStateException(impossible);
        }
    }

    private void fullscreen(boolean on) {
        if (bar != null) bar.setVisibility(on ? View.GONE : View.VISIBLE);
        if (ball != null) ball.fullscreen(on);
    }

    private void openKeyboard(RemoteClient client) {
        boolean nativeInput = client.capabilities.contains("nativeInput");
        // Editor changes reach the dialog only while it is open. The dismiss listener removes this
        // hook.
        client.textEditor.onChange = () -> { if (keyboard != null) keyboard.editingState(client.textEditor); };
        keyboard = new RemoteTextEditorDialog(this, draft, nativeInput, new RemoteTextEditorDialog.Listener() {
            @Override public void draftChanged(String text) { draft = text; }
            @Override public boolean send(String text) {
                // With the host's focused field the text replaces it, and the dialog closes on SENT.
                if (client.textEditor.supported()) { client.textEditor.send(text); return false; }
                // The return value is true only once the text went out as plain input.
                if (!client.canInput()) return false;
                client.input(RemoteClient.message("text", "text", text));
                return true;
            }
            @Override public void key(String name) {
                // These names have key events. With native input they are pressed as shortcuts.
                // Otherwise, and for any other name, the name goes out as a legacy "key" message.
                RemoteShortcut shortcut = switch (name) {
                    case "shiftEnter" -> new RemoteShortcut("", 36, RemoteShortcut.SHIFT, 1);
                    case "enter" -> new RemoteShortcut("", 36, 0, 1);
                    case "tab" -> new RemoteShortcut("", 48, 0, 1);
                    case "escape" -> new RemoteShortcut("", 53, 0, 1);
                    case "backspace" -> new RemoteShortcut("", 51, 0, 1);
                    default -> null;
                };
                if (shortcut != null && nativeInput) press(client, shortcut);
                else client.input(RemoteClient.message("key", "key", name));
            }
        });
        // Clearing both here stops tools() and editor changes from reaching a closed dialog.
        keyboard.setOnDismissListener(dialog -> { keyboard = null; client.textEditor.onChange = null; });
        keyboard.sessionAvailable(client.canInput());
        keyboard.show();
        // Editing starts once the dialog is up, and the current editor state is pushed at once.
        client.beginTextEditing();
        keyboard.editingState(client.textEditor);
    }

    /** A new dialog each time: dismissing one ends its worker. */
    private void openFiles(RemoteClient client) {
        new FileTransferDialog(this, client.files, new FileTransferDialog.Actions() {
            // The default destination is the "LorleNo" folder in app storage.
            @Override public void pick(boolean album) { pickInto(album, new File(getFilesDir(), "LorleNo")); }
            @Override public void pickInto(boolean album, File directory) {
                pickInto = directory;
                // Several files may be picked. album limits the picker to images.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(album ? "image/*" : "*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK);
            }
            @Override public void received() { error("Received files are in the LorleNo folder."); }
            @Override public void save(File item, boolean album) { saveCopy(item, album); }
        }).show();
    }

    /** Files picked on the phone are copied into the folder the dialog shows. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for another request, a cancelled pick, a lost destination or an unbound service
        // imports nothing.
        if (requestCode != PICK || resultCode != RESULT_OK || data == null || pickInto == null || service == null) return;
        List<android.net.Uri> picked = new ArrayList<>();
        // Several picks arrive as ClipData, a single one as getData().
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) picked.add(data.getData());
        for (android.net.Uri uri : picked) {
            String name = displayName(uri);
            // Each file is copied under its display name. A failure is reported per file and the
            // loop goes on to the next one.
            try (var in = getContentResolver().openInputStream(uri); var out = new java.io.FileOutputStream(new File(pickInto, name))) {
                in.transferTo(out);
            } catch (Exception failed) {
                error("Could not import " + name + ".");
            }
        }
        // One notice after all copies so an open dialog lists the folder again.
        service.client.files.localChanged();
    }

    /** The name the picked document shows, or the last part of its uri. */
    private String displayName(android.net.Uri uri) {
        try (var cursor = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // getName() keeps only the last segment, so a display name carrying folders can't
            // place the copy outside pickInto.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return new File(cursor.getString(0)).getName();
        } catch (RuntimeException unreadable) {
        }
        // A provider that can't be queried falls back to the uri's last segment, or "picked".
        return uri.getLastPathSegment() == null ? "picked" : new File(uri.getLastPathSegment()).getName();
    }

    /** A received file saved to the phone's Downloads, or Pictures for the album. */
    private void saveCopy(File item, boolean album) {
        var values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, item.getName());
        // RELATIVE_PATH puts the copy in a "LorleNo" subfolder of Pictures or Download.
        values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, album ? "Pictures/LorleNo" : "Download/LorleNo");
        // The MediaStore collection is chosen by album, and the returned uri is the new entry to
        // write into.
        android.net.Uri target = getContentResolver().insert(album ? android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (var in = new java.io.FileInputStream(item); var out = getContentResolver().openOutputStream(target)) {
            in.transferTo(out);
            // Success also goes through the toast.
            error("Saved " + item.getName() + ".");
        } catch (Exception failed) {
            error("Could not save " + item.getName() + ".");
        }
    }

    /** Tools: Git repositories and Tasks, and the computer's audio. */
    private void openTools(RemoteClient client) {
        // The tool buttons read toolsScreen when clicked, after the assignment below, so they add
        // their views to this screen.
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(DeskUi.BACKGROUND);
        list.setPadding(DeskUi.dp(this, 16), DeskUi.dp(this, 16), DeskUi.dp(this, 16), DeskUi.dp(this, 16));
        list.addView(DeskUi.button(this, "Back to control", this::closeTools));
        list.addView(DeskUi.text(this, "Tools", 22, DeskUi.INK, true));
        list.addView(DeskUi.button(this, "Git Repositories", () -> {
            // Git opens only on a connected host that reports Git support.
            if (!client.connected || !client.git.available()) { error("Connect to a computer that supports Git Repositories."); return; }
            gitView = new GitWorkspaceView(this, client, gitState, this::closeToolView);
            toolsScreen.addView(gitView, new FrameLayout.LayoutParams(-1, -1));
        }));
        list.addView(DeskUi.button(this, "Tasks", () -> {
            // Tasks need an account. When signed out the button does nothing.
            if (!account.signedIn) return;
            tasksView = new TasksView(this, tasks, tasksState);
            toolsScreen.addView(tasksView, new FrameLayout.LayoutParams(-1, -1));
            // The view is added before enter() is called.
            tasks.enter();
        }));
        android.widget.Switch audio = new android.widget.Switch(this);
        audio.setText("Computer audio");
        audio.setTextColor(DeskUi.INK);
        // The switch starts from the stored preference, which defaults to on. Each toggle goes
        // straight to the client's audio.
        audio.setChecked(getSharedPreferences("computer-audio", 0).getBoolean("systemAudioPlaybackEnabled", true));
        audio.setOnCheckedChangeListener((view, on) -> client.audio.setEnabled(on));
        list.addView(audio);
        toolsScreen = new FrameLayout(this);
        toolsScreen.addView(list, new FrameLayout.LayoutParams(-1, -1));
        // show() finds toolsScreen set, so session() puts it in place.
        show();
    }

    private void closeToolView() {
        // Closes and removes whichever tool view is open, leaving the Tools list.
        if (gitView != null) { gitView.close(); toolsScreen.removeView(gitView); gitView = null; }
        if (tasksView != null) { tasksView.close(); toolsScreen.removeView(tasksView); tasksView = null; }
    }

    private void closeTools() {
        // Does nothing when Tools isn't open. Otherwise it closes any tool view, drops the screen
        // and redraws.
        if (toolsScreen == null) return;
        closeToolView();
        toolsScreen = null;
        show();
    }

    private void onDecoder(int generation, Runnable action) {
        // Callbacks from a decoder that was closed or replaced carry an older generation and are
        // dropped. For example, with the decoder at 3, a late callback from 2 never runs.
        runOnUiThread(() -> { if (decoder != null && generation == decoder.generation()) action.run(); });
    }

    /** The video with a bar above it (where the session stands, the ways back and out), and the ball. */
    private View withBar(View video) {
        RemoteClient client = service.client;
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(DeskUi.BACKGROUND);
        LinearLayout bar = new LinearLayout(this);
        // The field keeps the bar for fullscreen() while the local builds it.
        this.bar = bar;
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Back stops the session and leaves the connection up, returning to the apps. Disconnect
        // below ends the connection.
        bar.addView(DeskUi.iconButton(this, R.drawable.ic_chevron_left, "Back to apps", client::stop), new LinearLayout.LayoutParams(DeskUi.dp(this, 44), DeskUi.dp(this, 44)));
        sessionBar = DeskUi.text(this, "", 12, DeskUi.MUTED, false);
        bar.addView(sessionBar, new LinearLayout.LayoutParams(0, -2, 1));
        // The mode button appears only when the host supports relative mouse and the video view
        // implements VideoControl.
        if (client.capabilities.contains("relativeMouse") && video instanceof VideoControl control) {
            // Touch drives the pointer directly, or the screen works as a trackpad.
            android.widget.Button mode = DeskUi.iconButton(this, R.drawable.ic_mouse, "Trackpad", null);
            mode.setOnClickListener(view -> {
                control.trackpad(!control.trackpad());
                // The description names the mode a tap switches to.
                mode.setContentDescription(control.trackpad() ? "Direct touch" : "Trackpad");
            });
            bar.addView(mode, new LinearLayout.LayoutParams(DeskUi.dp(this, 44), DeskUi.dp(this, 44)));
        }
        bar.addView(DeskUi.iconButton(this, R.drawable.ic_fullscreen, "Fullscreen", () -> fullscreen(true)), new LinearLayout.LayoutParams(DeskUi.dp(this, 44), DeskUi.dp(this, 44)));
        bar.addView(DeskUi.iconButton(this, R.drawable.ic_disconnect, "Disconnect", client::disconnect), new LinearLayout.LayoutParams(DeskUi.dp(this, 44), DeskUi.dp(this, 44)));
        column.addView(bar);
        column.addView(video, new LinearLayout.LayoutParams(-1, 0, 1));
        // overlay must be set before placeBall, which adds the ball to it.
        overlay = new FrameLayout(this);
        overlay.addView(column, new FrameLayout.LayoutParams(-1, -1));
        placeBall(client);
        return overlay;
    }

    /** Opens a fresh picker: capabilities decide its modes once, when it is built. */
    private void choose() {
        RemoteClient client = service.client;
        picker = new ContentPickerView(this, new SessionConfig(), client.capabilities, VideoDecoder.supportsHEVC(), client.appIcons,
                new ContentPickerView.Listener() {
                    @Override public void refresh() { client.send(RemoteClient.message("catalog")); }
                    @Override public void start(List<SessionConfig> configs) {
                        // The picker is closed before starting, so the next show() moves to video
                        // or back to the landing page.
                        closePicker();
                        try {
                            // The first config's selection decides. "application" starts every
                            // config as apps, anything else starts only the first config.
                            if (configs.get(0).selection.equals("application")) client.startApps(configs);
                            else client.start(configs.get(0));
                        } catch (IllegalArgumentException refused) {
                            error(refused.getMessage());
                        }
                        show();
                    }
                });
        // A loaded catalog fills the picker now. Otherwise it is requested, and catalog() fills
        // the picker when it arrives.
        if (client.catalogLoaded) picker.catalog(client.windows, client.displays);
        else client.send(RemoteClient.message("catalog"));
        pickerScreen = picker;
        show();
    }

    private void closePicker() {
        picker = null;
        pickerScreen = null;
    }

    /**
     * Releases every session view and resets the fields so the next connection builds fresh ones.
     * Dismissing the keyboard last runs its listener, which clears keyboard and the editor hook.
     */
    private void closeSession() {
        closePicker();
        if (toolsScreen != null) closeToolView();
        toolsScreen = null;
        // Repository ids belong to the computer that was connected.
        gitState.clear();
        tasksState.clear();
        recent = null;
        if (decoder != null) decoder.close();
        if (workspaceView != null) workspaceView.close();
        decoder = null;
        surface = null;
        workspaceView = null;
        videoScreen = workspacesScreen = null;
        sessionBar = null;
        statistics = "";
        ball = null;
        ballFor = "";
        overlay = null;
        bar = null;
        if (keyboard != null) keyboard.dismiss();
    }

    /**
     * Back undoes one layer at a time: tool view, Tools, picker, running session, account page.
     * Only after these does the activity's default apply.
     */
    @Override public void onBackPressed() {
        RemoteClient client = service == null ? null : service.client;
        if (client != null && client.connected && toolsScreen != null) {
            // Closes an open Git or Tasks view first, otherwise Tools itself.
            if (gitView != null || tasksView != null) closeToolView(); else closeTools();
            return;
        }
        if (client != null && client.connected && picker != null) {
            closePicker();
            show();
            return;
        }
        // Stopping a starting or running session returns to the landing page through the next
        // state change.
        if (client != null && client.connected && (client.sessionReady || client.starting)) {
            client.stop();
            return;
        }
        if (accountScreen != null) {
            // True means the account page went back within itself.
            if (home.navigateAccountBack()) return;
            home.close();
            accountScreen = null;
            show();
            return;
        }
        super.onBackPressed();
    }

    @Override public void state() { show(); }
    @Override public void catalog() {
        RemoteClient client = service.client;
        // Fills whichever catalog views exist.
        if (picker != null) picker.catalog(client.windows, client.displays);
        if (recent != null) recent.render();
    }

    @Override public void configureVideo(String codec, int width, int height) {
        // show() first, so a starting session has its decoder and surface before they are
        // configured.
        show();
        if (decoder == null) return;
        surface.videoSize(width, height);
        decoder.configure(codec, width, height);
    }

    @Override public void video(byte[] bytes) {
        if (decoder != null) decoder.receive(bytes);
    }

    @Override public void configureWorkspaceVideo(WorkspaceStreams.Stream stream) {
        // show() first, so the workspace view exists before its stream is configured.
        show();
        if (workspaceView != null) workspaceView.configure(stream);
    }

    @Override public void workspaceVideo(String workspaceID, long generation, byte[] bytes) {
        if (workspaceView != null) workspaceView.receive(workspaceID, generation, bytes);
    }

    @Override public void selectWorkspaceVideo(String workspaceID) {
        if (workspaceView != null) workspaceView.select(workspaceID);
    }

    @Override public void removeWorkspaceVideo(String workspaceID) {
        if (workspaceView != null) workspaceView.remove(workspaceID);
    }

    /**
     * The decoder is reset in place. The workspace view is closed.
     */
    @Override public void resetVideo() {
        if (decoder != null) decoder.reset();
        if (workspaceView != null) workspaceView.close();
    }

    @Override public void appIcon(String bundleIdentifier) {
        if (picker != null) picker.appIcon(bundleIdentifier);
        if (recent != null) recent.render();
    }

    /**
     * Bytes per millisecond equals kilobytes per second, so 850.6 prints as "851 kB/s". A missing
     * round trip prints a dash, and 41.7 prints as "42 ms".
     */
    @Override public void stats(double bytesPerMillisecond, Double rttMilliseconds) {
        statistics = String.format(java.util.Locale.ROOT, " · %.0f kB/s · RTT %s", bytesPerMillisecond,
                rttMilliseconds == null ? "—" : Math.round(rttMilliseconds) + " ms");
        // Redrawn at once so the numbers don't wait for the next state change.
        showStatus(service.client);
    }

    @Override public void error(String text) {
        // Used for errors and notices alike.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override public void connectionBusy(Runnable retry) {
        // The dialog can't be dismissed without a choice. Cancel reaches the client only while the
        // service is bound.
        new AlertDialog.Builder(this).setTitle("This computer is in use")
                .setMessage("Another phone is controlling this computer. Take over the connection?")
                .setPositiveButton("Take over", (dialog, which) -> retry.run())
                .setNegativeButton("Cancel", (dialog, which) -> { if (service != null) service.client.cancelConnectionTakeover(); })
                .setCancelable(false)
                .show();
    }

    @Override public void requestMicrophonePermission(Runnable granted) {
        microphoneGranted = granted;
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_PERMISSION);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // 733 is the request code RecentScreenshotMonitor asks for photo access with.
        if (requestCode == 733) screenshots.permissionResult();
        // The microphone checks the permission itself, so the answer is handed on either way.
        if (requestCode == MICROPHONE_PERMISSION && microphoneGranted != null) {
            // Cleared before running, so a new request made inside the callback is kept.
            Runnable granted = microphoneGranted;
            microphoneGranted = null;
            granted.run();
        }
    }
}
