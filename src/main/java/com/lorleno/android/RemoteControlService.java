/*
 * Bound service that owns the RemoteClient and keeps its connection alive while the app is in the
 * background. onCreate wires the client to the account session, microphone, system audio, file
 * transfers and approval notifications. An activity attaches a UI through LocalBinder, and each
 * RemoteClient.Listener callback is forwarded to that UI when one is attached. state decides when
 * a live session needs a foreground service; onStartCommand then posts the ongoing notification
 * and keeps renewing a partial wake lock, and endForeground undoes both. Errors and takeover
 * prompts that arrive with no UI attached are held and replayed on the next attach.
 */
package com.lorleno.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.lorleno.android.account.AccountSession;
import com.lorleno.android.files.FileTransfers;
import com.lorleno.android.net.ConnectionMemory;
import com.lorleno.android.notifications.ApprovalNotifications;
import com.lorleno.android.protocol.WorkspaceStreams;

import java.io.File;

public final class RemoteControlService extends Service implements RemoteClient.Listener {
    /**
     * Adds the one request that needs an attached activity: asking for microphone permission.
     */
    public interface UI extends RemoteClient.Listener {
        void requestMicrophonePermission(Runnable granted);
    }

    /**
     * Notification ID passed to startForeground.
     */
    private static final int ID = 4200;
    private static final String CHANNEL = "remote_connection";
    /**
     * Action carried by the notification's disconnect button back to onStartCommand.
     */
    private static final String STOP = "com.lorleno.android.STOP_CONTROL";

    private final LocalBinder binder = new LocalBinder();
    /**
     * Called on account changes; disconnects once the session reports signed out.
     */
    private final Runnable accountObserver = () -> {
        var session = this.account;
        if (session != null && !session.signedIn && this.client != null) {
            this.client.disconnect();
        }
    };
    /**
     * Assigned in onCreate; other components read these directly.
     */
    public RemoteClient client;
    public ApprovalNotifications notifications;
    private AccountSession account;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable renewConnectionTime = new Runnable() {
        @Override
        public void run() {
            if (!foreground || !needsForeground()) {
                return;
            }
            // Keep the CPU awake in renewed one-minute slices while the
            // connection still needs the foreground service.
            connectionWakeLock.acquire(60_000);
            // Reposting every 30 s against a 60 s timeout overlaps the renewals: at 0 s the lock
            // lasts to 60 s, and at 30 s it is extended to 90 s. Once renewal stops, the lock
            // lapses within a minute.
            main.postDelayed(this, 30_000);
        }
    };
    private UI ui;
    private boolean foreground;
    /**
     * True between startForegroundService and onStartCommand, so neither state nor detach acts
     * while promotion is pending.
     */
    private boolean startingForeground;
    /**
     * Once set, state does nothing, even if client.close calls back into it.
     */
    private boolean destroying;
    /**
     * Most recent undelivered error and takeover prompt; attach replays each once and clears it.
     */
    private String pendingError;
    private Runnable pendingTakeover;
    private PowerManager.WakeLock connectionWakeLock;
    /**
     * Last single-stream video configuration, replayed to a newly attached UI.
     */
    private String codec;
    private int width, height;

    public final class LocalBinder extends Binder {
        RemoteControlService service() {
            return RemoteControlService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectionWakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LorleNo:RemoteControl");
        // Not reference counted, so the repeated acquire calls do not stack and one release frees
        // the lock.
        connectionWakeLock.setReferenceCounted(false);
        notifications = new ApprovalNotifications(this);
        var memory = new ConnectionMemory(this);
        var session = account = AccountSession.get(this);
        client = new RemoteClient(memory, this);
        client.account = session;
        // Registration proceeds only after the account authorizes it, and connection memory first
        // records the owner as production plus the user ID.
        client.authorizeConnection = (register, reject) -> {
            session.authorizeConnection(() -> {
                memory.setOwner("production:" + session.userId);
                register.run();
            }, reject);
        };
        // Signing out ends any running remote session.
        session.observe(accountObserver);
        // Without an attached UI no permission prompt can be shown, so the microphone is stopped.
        client.microphone = new RemoteMicrophone(this, this::error, granted -> {
            var activeUI = ui;
            if (activeUI != null) {
                activeUI.requestMicrophonePermission(granted);
                return;
            }
            client.microphone.stop();
        });
        client.audio = new SystemAudioClient(this, this::state);
        client.files = new FileTransfers(new File(getFilesDir(), "LorleNo"));
        // Approvals are grouped under the active workspace ID, or under "legacy" when no workspace
        // is active.
        client.appActions.onSnapshot = approvals -> notifications.update(
                client.activeWorkspaceID == null ? "legacy" : client.activeWorkspaceID,
                approvals,
                client.name,
                client.source);
        client.appActions.onStop = () -> notifications.suspend();
        client.onDisconnected = () -> notifications.reset();

        var channel = new NotificationChannel(
                CHANNEL,
                "远程控制连接",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("保持与电脑的连接，在后台检测 Allow 请求");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Makes the client visible and pushes current state before replaying video. The held error is
     * then delivered before any held takeover prompt.
     */
    public void attach(UI ui) {
        this.ui = ui;
        client.setVisible(true);
        ui.state();
        if (client.simultaneousWorkspaces()) {
            // Workspace streams are restored individually instead of
            // requesting a keyframe for the single video stream.
            client.restoreWorkspaceVideo();
        } else if (codec != null && client.sessionReady) {
            ui.configureVideo(codec, width, height);
            client.send(RemoteClient.message("keyframe"));
        }
        notifications.refresh();
        var message = pendingError;
        if (message != null) {
            pendingError = null;
            ui.error(message);
        }
        var takeover = pendingTakeover;
        if (takeover != null) {
            pendingTakeover = null;
            ui.connectionBusy(takeover);
        }
    }

    /**
     * A detach from a UI that has already been replaced is ignored. An active or starting session
     * is stopped only when nothing will keep it alive in the background.
     */
    public void detach(UI ui) {
        if (this.ui == ui) {
            client.releaseInput();
            client.setVisible(false);
            this.ui = null;
            if (!foreground && !startingForeground && (client.sessionReady || client.starting)) {
                client.stop();
            }
        }
    }

    /**
     * The connection needs a foreground service only while it is connected and a session is ready
     * or starting.
     */
    private boolean needsForeground() {
        return client.connected && (client.sessionReady || client.starting);
    }

    @Override
    public void state() {
        // Any state change makes a pending takeover prompt stale.
        pendingTakeover = null;
        if (!destroying) {
            var needsForeground = needsForeground();
            // Promotion is attempted only while a UI is attached. On recent Android releases,
            // starting a foreground service from the background throws, which the catch reports as
            // an error.
            if (needsForeground && !foreground && !startingForeground && ui != null) {
                try {
                    startingForeground = true;
                    startForegroundService(new Intent(this, RemoteControlService.class));
                } catch (RuntimeException ignored) {
                    startingForeground = false;
                    error("后台连接未能启动，请保持 App 在前台后重试。");
                }
            } else if (!needsForeground && foreground) {
                endForeground();
            }
            var activeUI = ui;
            if (activeUI != null) {
                activeUI.state();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The promotion request has arrived, so the pending flag is cleared on every path.
        startingForeground = false;
        if (intent != null && STOP.equals(intent.getAction())) {
            // The notification's disconnect action ends the session and the service.
            client.disconnect();
            endForeground();
            return START_NOT_STICKY;
        }

        // An immutable PendingIntent that sends the STOP action back to this service.
        var stopIntent = PendingIntent.getService(
                this,
                4202,
                new Intent(this, RemoteControlService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        var notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("LorleNo 已连接 " + client.name)
                .setContentText("正在后台检测 Allow 请求，点击返回控制。")
                .setContentIntent(ApprovalNotifications.openApp(this))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, "断开连接", stopIntent).build())
                .build();

        try {
            // API 29 and later require a foreground service type; the connected-device type is
            // used.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(ID, notification);
            }
            foreground = true;
            // Removing first ensures only one renewal loop runs even if onStartCommand is called
            // more than once.
            main.removeCallbacks(renewConnectionTime);
            renewConnectionTime.run();
        } catch (RuntimeException ignored) {
            // Without a foreground service the connection cannot stay alive
            // in the background, so it is closed.
            client.disconnect();
            error("系统未允许后台连接，请重新打开 App 连接。");
            stopSelf();
            return START_NOT_STICKY;
        }
        // The session may have ended between the request and this point; if so, the service leaves
        // the foreground at once.
        if (!needsForeground()) {
            endForeground();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first so that state callbacks triggered by closing the client are ignored.
        destroying = true;
        ui = null;
        pendingTakeover = null;
        if (account != null) {
            account.removeObserver(accountObserver);
        }
        client.close();
        notifications.reset();
        endForeground();
        super.onDestroy();
    }

    /**
     * Also stops the service, and can run when the service is not in the foreground, as onDestroy
     * does.
     */
    private void endForeground() {
        foreground = false;
        main.removeCallbacks(renewConnectionTime);
        if (connectionWakeLock != null && connectionWakeLock.isHeld()) {
            connectionWakeLock.release();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void catalog() {
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.catalog();
        }
    }

    @Override
    public void appIcon(String appID) {
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.appIcon(appID);
        }
    }

    @Override
    public void error(String message) {
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.error(message);
        } else {
            // Only the latest error is held; an earlier undelivered one is overwritten.
            pendingError = message;
        }
    }

    @Override
    public void connectionBusy(Runnable take) {
        // A takeover prompt replaces any pending error.
        pendingError = null;
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.connectionBusy(take);
        } else {
            // Only the latest takeover is held, and the next state call discards it.
            pendingTakeover = take;
        }
    }

    @Override
    public void stats(double fps, Double framesPerSecond) {
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.stats(fps, framesPerSecond);
        }
    }

    @Override
    public void configureVideo(String mime, int width, int height) {
        // Cached so attach can reconfigure a UI that was not attached when this arrived.
        codec = mime;
        this.width = width;
        this.height = height;
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.configureVideo(mime, width, height);
        }
    }

    @Override
    public void configureWorkspaceVideo(WorkspaceStreams.Stream stream) {
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.configureWorkspaceVideo(stream);
        }
    }

    @Override
    public void workspaceVideo(String streamID, long timestamp, byte[] payload) {
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.workspaceVideo(streamID, timestamp, payload);
        }
    }

    @Override
    public void removeWorkspaceVideo(String streamID) {
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.removeWorkspaceVideo(streamID);
        }
    }

    @Override
    public void selectWorkspaceVideo(String streamID) {
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.selectWorkspaceVideo(streamID);
        }
    }

    @Override
    public void video(byte[] payload) {
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.video(payload);
        }
    }

    @Override
    public void resetVideo() {
        // Clearing the codec keeps attach from replaying a configuration that no longer applies.
        codec = null;
        var activeUI = ui;
        if (activeUI != null) {
            activeUI.resetVideo();
        }
    }
}
