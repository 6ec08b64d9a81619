/*
 * Runs one remote-control connection from an Android device to a computer. It checks what the user
 * typed, opens a LAN or internet peer transport, runs an account authorization handshake when an
 * account is set, and then exchanges JSON control messages and video packets. Transport callbacks
 * are re-posted onto the main-looper Handler, so fields touched by transport events, the heartbeat
 * and the timeouts are changed on that thread. Counters (connectionGeneration, sessionGeneration,
 * streamGeneration, workspaceRequestID) are captured by every delayed callback, so stale timers
 * and replies do nothing after a disconnect or a switch. Depending on host capabilities a session
 * is a single stream opened with "start", a series of workspaces switched one at a time, or
 * several workspace streams decoded side by side, and the Listener hears of each state, video and
 * error change.
 */
package com.lorleno.android;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorleno.android.account.AccountSession;
import com.lorleno.android.account.RemoteAuthorization;
import com.lorleno.android.files.FileTransfers;
import com.lorleno.android.net.ConnectionMemory;
import com.lorleno.android.net.DeskTransport;
import com.lorleno.android.net.InternetTransport;
import com.lorleno.android.net.PeerTransport;
import com.lorleno.android.net.RemoteConnectionTiming;
import com.lorleno.android.protocol.AppActions;
import com.lorleno.android.protocol.FocusedTextSession;
import com.lorleno.android.protocol.GitRequests;
import com.lorleno.android.protocol.Packet;
import com.lorleno.android.protocol.Pairing;
import com.lorleno.android.protocol.RecentApp;
import com.lorleno.android.protocol.RemoteAppIcons;
import com.lorleno.android.protocol.RemoteWorkspaces;
import com.lorleno.android.protocol.ScreenshotPaste;
import com.lorleno.android.protocol.SessionConfig;
import com.lorleno.android.protocol.WorkspaceStreams;
import com.lorleno.android.tasks.Tasks;
import com.lorleno.android.video.VideoDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteClient {
    /**
     * Callbacks into the owning UI. Calls caused by transport events and timers arrive through the
     * main Handler. The default methods are needed only when the host supports simultaneous
     * workspace streams.
     */
    public interface Listener {
        void state();
        void catalog();
        /**
         * Receives the encoded frame size, which differs from logicalWidth/logicalHeight; a
         * "started" message without an encoding block reports twice the logical size.
         */
        void configureVideo(String codec, int width, int height);
        /**
         * Single-stream frames. On workspace hosts the generation prefix has already been checked
         * and removed by RemoteWorkspaces.payload.
         */
        void video(byte[] bytes);
        default void configureWorkspaceVideo(WorkspaceStreams.Stream stream) {}
        /**
         * Frames for one of several concurrent streams, with the 4-byte stream header removed; the
         * renderer reports back through workspaceRendered or workspaceVideoFailed with the same
         * generation.
         */
        default void workspaceVideo(String workspaceID, long generation, byte[] bytes) {}
        default void selectWorkspaceVideo(String workspaceID) {}
        default void removeWorkspaceVideo(String workspaceID) {}
        void resetVideo();
        void appIcon(String bundleIdentifier);
        /**
         * Called once per heartbeat tick with bytes per millisecond since the previous tick; the
         * round trip is null when no pong came back within 6 seconds.
         */
        void stats(double bytesPerMillisecond, Double rttMilliseconds);
        void error(String text);
        /**
         * The default ignores the retry runnable, so a takeover is offered only by listeners that
         * override this.
         */
        default void connectionBusy(Runnable retry) {
            error("This computer already has a remote connection.");
        }
    }

    /**
     * Lifecycle flags. connecting lasts from connect until a valid "welcome", which sets
     * connected. starting is true while a stream start or workspace request awaits its first
     * frame. sessionReady means the host has described the active stream, and streaming means a
     * frame has been shown.
     */
    public boolean connected;
    public boolean connecting;
    public boolean starting;
    public boolean streaming;
    public boolean sessionReady;
    public boolean catalogLoaded;
    public String name = "Mac";
    public String status = "Choose a computer";
    public String source = "";
    public JSONArray windows = new JSONArray();
    public JSONArray displays = new JSONArray();
    public final RemoteAppIcons appIcons = new RemoteAppIcons();
    /**
     * Logical size of the remote content as reported by the host, kept apart from the encoded
     * video size; the defaults match the fallbacks used in "started".
     */
    public int logicalWidth = 800;
    public int logicalHeight = 640;
    /**
     * Replaced by the host's list on each welcome and emptied by clear(); nearly every feature
     * check below reads it.
     */
    public final Set<String> capabilities = new HashSet<>();
    /**
     * Last measured round trip in milliseconds, or null when no pong arrived within 6 seconds.
     */
    private Double rtt;
    public RemoteMicrophone microphone;
    public SystemAudioClient audio;
    public final AppActions appActions;
    public FileTransfers files;
    /**
     * Host-assigned epoch of the active workspace stream, 0 when there is none. send() stamps it
     * on scoped messages, and incoming scoped messages must carry the same value to be used.
     */
    private long streamGeneration;
    public JSONArray workspaces = new JSONArray();
    public final WorkspaceStreams workspaceStreams = new WorkspaceStreams();
    /**
     * Workspace that receives input and scoped messages.
     */
    public String activeWorkspaceID;
    /**
     * Workspace currently on screen; during an "activate" request in simultaneous mode it already
     * points at the target while activeWorkspaceID still holds the old one.
     */
    public String displayedWorkspaceID;
    /**
     * Set while an account challenge is being answered, so a second challenge in that window ends
     * the connection.
     */
    private boolean remotePreparing;
    /**
     * Bumped by clearSession and workspaceRequest; the start timeout and microphone-gated app
     * actions check it before acting.
     */
    private int sessionGeneration;
    /**
     * Used only with simultaneous workspaces; set by acknowledgeWorkspace after the "ready"
     * message, and canInput requires it there.
     */
    private boolean inputReady;
    /**
     * True while an "activate" request is pending in simultaneous mode, which lets
     * activateWorkspace send another activate to a different workspace even while starting.
     */
    private boolean focusRequest;
    /**
     * Random ID of the latest workspace request; workspace replies with any other ID are ignored,
     * and the 20-second timeout compares against it.
     */
    private String workspaceRequestID;
    /**
     * Apps chosen together in startApps that have not been started yet; each one starts only after
     * the previous stream is rendered or acknowledged.
     */
    private final ArrayDeque<SessionConfig> pendingApps = new ArrayDeque<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The helpers below schedule their timers on the main Handler, so their callbacks run on the
     * same thread as this client.
     */
    public final FocusedTextSession textEditor = new FocusedTextSession(
            (task, delay) -> main.postDelayed(task, delay));
    public final GitRequests git = new GitRequests(new GitRequests.Scheduler() {
        public void after(Runnable task, long delayMilliseconds) {
            main.postDelayed(task, delayMilliseconds);
        }
        public void cancel(Runnable task) {
            main.removeCallbacks(task);
        }
    });
    public final ScreenshotPaste screenshots = new ScreenshotPaste(
            (task, delay) -> main.postDelayed(task, delay));
    /**
     * Optional gate for LAN connects: it receives a runnable that continues the connection and a
     * consumer for an error text.
     */
    public BiConsumer<Runnable, Consumer<String>> authorizeConnection;
    public String connectionRoute = "";
    /**
     * Maps ping ID to send time in elapsedRealtime milliseconds; the heartbeat drops entries older
     * than 6 seconds.
     */
    private final Map<Long, Long> pings = new HashMap<>();
    private List<RecentApp> recentApps = Collections.emptyList();
    /**
     * Recent app waiting for a fresh catalog before it is opened; while it is set, further
     * openRecentApp calls are ignored.
     */
    private RecentApp pendingRecentApp;
    private String recentDeviceKey;
    /**
     * Ensures the host is asked to launch a missing recent app only once per openRecentApp call.
     */
    private boolean recentLaunchRequested;
    /**
     * Grows by one each heartbeat tick; only even values are sent as ping IDs.
     */
    private long nextPing;
    private long lastPong;
    private long lastMessage;
    private long lastSample;
    private long bytes;
    private final Listener listener;
    private PeerTransport peer;
    /**
     * Bumped by every connect attempt, disconnect and takeover cancel; callbacks capture it and
     * quit when it has moved on.
     */
    private int connectionGeneration;
    /**
     * Session the host is asked to replace during a takeover, sent inside accountHello.
     */
    private String replacingSessionID;
    private String expectedHostID;
    /**
     * Configuration of the stream now starting or shown; recordRecentApp and screenshotTargetID
     * read its selection and windowID.
     */
    private JSONObject activeConfiguration;
    public AccountSession account;
    /**
     * Account hello for this attempt; its connectionNonce is reused when the challenge is
     * answered.
     */
    private JSONObject accountHello;
    private JSONObject internetPermit;
    /**
     * Account session ID from the permit or ticket; clear() ends it with the measured duration.
     */
    private String remoteSessionID;
    /**
     * remoteStarted is set at welcome; remoteStoppedAt holds the transport close time so the
     * reported duration stops there.
     */
    private long remoteStarted;
    private long remoteStoppedAt;
    private boolean visible = true;
    public Runnable onDisconnected = () -> {};
    private final ConnectionMemory memory;
    /**
     * Runs every second from construction until close(), checking liveness, sending pings and
     * reporting throughput while connected.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            if (connected) {
                // Any packet refreshes lastMessage, so 15 seconds of silence from the host ends
                // the connection.
                if (now - lastMessage > 15000) {
                    disconnect();
                    listener.error("连接已中断，请重新连接 Mac。");
                } else {
                    if (streaming) {
                        // App actions are refreshed once per second while a stream is shown.
                        if (capabilities.contains("appActionsV1")) appActions.refresh();
                    }
                    // Pings go out only on even ticks, so about every 2 seconds: ticks 0, 2 and 4
                    // send ping IDs 0, 2 and 4.
                    if (nextPing % 2 == 0) {
                        pings.put(nextPing, now);
                        send(message("ping", "pingID", nextPing));
                    }
                    nextPing++;
                    // Expired entries are dropped, so a very late pong finds no match and leaves
                    // rtt unchanged.
                    pings.entrySet().removeIf(entry -> now - entry.getValue() > 6000);
                    if (now - lastPong > 6000) rtt = null;
                    // Bytes counted since the last tick divided by elapsed milliseconds; for
                    // example 250000 bytes over 1000 ms gives 250.0. The first tick reports 0, and
                    // the divisor is at least 1.
                    double throughput = lastSample == 0 ? 0 : (double) bytes / Math.max(1, now - lastSample);
                    bytes = 0;
                    lastSample = now;
                    listener.stats(throughput, rtt);
                }
            }
            // Always rescheduled, connected or not; only close() removes it through
            // removeCallbacksAndMessages.
            main.postDelayed(this, 1000);
        }
    };

    /**
     * App actions send through input(), so they obey canInput, and the heartbeat starts right
     * away.
     */
    public RemoteClient(ConnectionMemory memory, Listener listener) {
        this.memory = memory;
        this.listener = listener;
        appActions = new AppActions(this::input, listener::state, () -> SystemClock.elapsedRealtime());
        main.postDelayed(heartbeat, 1000);
    }

    public List<RecentApp> recentApps() { return recentApps; }

    /**
     * ID of the recent app awaiting a catalog, or null when none is pending.
     */
    public String openingRecentAppID() {
        return pendingRecentApp == null ? null : pendingRecentApp.id();
    }

    public boolean simultaneousWorkspaces() {
        return supportsWorkspaces() && capabilities.contains("multiAppStreamingV1");
    }

    /**
     * The expanded limit needs both concurrent streaming and the four-app capability; otherwise
     * RemoteWorkspaces.LIMIT applies.
     */
    public int workspaceLimit() {
        return simultaneousWorkspaces() && capabilities.contains("multiAppFourV1") ? RemoteWorkspaces.EXPANDED_LIMIT : RemoteWorkspaces.LIMIT;
    }

    public boolean hasAppSplit() {
        return RemoteWorkspaces.hasAppSplit(workspaces);
    }

    public boolean canAddWorkspaces() {
        return RemoteWorkspaces.canAddTabs(workspaces);
    }

    /**
     * Free app slots, capped at 4 whatever the limit. Without workspace support the limit is 1, so
     * an empty list gives 1 slot and one open workspace gives 0; the result is never negative.
     */
    public int availableAppSlots() {
        int limit = supportsWorkspaces() ? workspaceLimit() : 1;
        return Math.max(0, Math.min(4, limit) - workspaces.length());
    }

    /**
     * Workspaces in panel slots 0 to 2 are titled left, center and right from resources; the rest
     * use their name, or "App" when it is missing.
     */
    public String workspaceTitle(JSONObject workspace) {
        int slot = RemoteWorkspaces.panelIndex(workspace, workspaces);
        if (slot >= 0 && slot < 3) {
            int[] labels = {R.string.split_left, R.string.split_center, R.string.split_right};
            return memory.context().getString(labels[slot]);
        }
        return workspace.optString("name", "App");
    }

    /**
     * Input needs a described, rendered stream; with simultaneous workspaces the host must also
     * have been told the stream is ready.
     */
    public boolean canInput() {
        return sessionReady && streaming && (!simultaneousWorkspaces() || inputReady);
    }

    /**
     * Gives a token for queued input: the current stream generation when the workspace is active
     * and input is allowed, otherwise 0.
     */
    public long inputScope(String workspaceID) {
        return canInput() && workspaceID != null && workspaceID.equals(activeWorkspaceID)
                ? streamGeneration : 0;
    }

    /**
     * Sends the event only if the token still matches; a token of 7 taken before a switch that
     * moved the generation to 8 is dropped, and 0 never matches.
     */
    public void workspaceInput(String workspaceID, long expectedGeneration, JSONObject event)
    {
        if (expectedGeneration != 0 && expectedGeneration == inputScope(workspaceID)) {
            input(event);
        }
    }

    public boolean supportsWorkspaces() {
        return capabilities.contains("multiAppV1");
    }

    /**
     * Hiding cancels screenshot paste and stops microphone and system audio. Showing resumes only
     * the microphone, and only while streaming; system audio resumes on the next render or
     * acknowledgement.
     */
    public void setVisible(boolean active) {
        visible = active;
        if (!active) screenshots.cancel();
        if (microphone != null) {
            if (!active) {
                microphone.stop();
            } else if (streaming && canInput()) {
                microphone.resume(activeWorkspaceID, streamGeneration);
            }
        }
        if (!active && audio != null) audio.stop();
    }

    /**
     * Builds {"type": type, ...} from alternating key/value arguments, so message("ping",
     * "pingID", 4) yields type "ping" with pingID 4. Keys must be Strings and the count must be
     * even; JSON errors become IllegalArgumentException.
     */
    public static JSONObject message(String type, Object... values) {
        try {
            JSONObject message = new JSONObject().put("type", type);
            for (int i = 0; i < values.length; i += 2) message.put((String) values[i], values[i + 1]);
            return message;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    public void connect(String address, String code) {
        connect(address, code, null);
    }

    /**
     * Ignored while another attempt is connecting. The address must be a bare host with no scheme,
     * path or spaces, and the code must pass Pairing.validCode.
     */
    private void connect(String address, String code, String takeoverSessionID) {
        if (connecting) return;
        if (!Pairing.validCode(code)) { listener.error("Enter the 6-digit code shown on your computer."); return; }
        if (address.isBlank() || address.contains("://") || address.contains("/") || address.contains(" ")) {
            listener.error("Enter your computer’s IP address."); return;
        }
        // Tears down any previous connection first; that also bumps connectionGeneration, and the
        // attempt then takes its own generation below.
        disconnect();
        connecting = true;
        status = "Connecting…"; listener.state();
        replacingSessionID = takeoverSessionID;
        int generation = ++connectionGeneration;
        if (authorizeConnection != null) {
            authorizeConnection.accept(() -> {
                // The authorizer may answer late; the connection continues only if no newer
                // attempt or disconnect happened in between.
                if (generation == connectionGeneration && connecting) connectAuthorized(address, code);
            }, message -> {
                if (generation != connectionGeneration) return;
                disconnect();
                listener.error(message);
            });
        } else {
            connectAuthorized(address, code);
        }
    }

    /**
     * The listener is built before the transport exists, so a one-element holder is filled
     * afterwards and the listener compares it with peer to tell whether it is still current.
     */
    private void connectAuthorized(String address, String code) {
        final PeerTransport[] transport = new PeerTransport[1];
        DeskTransport immediateTransport = new DeskTransport(transportListener(transport, address, code));
        transport[0] = immediateTransport;
        peer = immediateTransport;
        connectionRoute = "LAN / VPN";
        // Starts the silence clock from the moment of connecting.
        lastMessage = SystemClock.elapsedRealtime();
        immediateTransport.connect(address, code);
        connectionTimeout(immediateTransport);
    }

    public void connectInternet(String hostID, String code) {
        connectInternet(hostID, code, null);
    }

    /**
     * Needs a 64-character lowercase hex host ID and a signed-in account. The permit from
     * prepareRemote supplies the session ID and the host key that is checked later.
     */
    private void connectInternet(String hostID, String code, String takeoverSessionID) {
        if (connecting) return;
        if (!Pairing.validCode(code) || !hostID.matches("[a-f0-9]{64}")) {
            listener.error("Enter the 6-digit authorization code shown on this computer."); return;
        }
        if (account == null || !account.signedIn) { listener.error("Sign in to LorleNo first."); return; }
        disconnect();
        connecting = true;
        status = "Connecting over the internet…";
        connectionRoute = "Internet P2P";
        listener.state();
        replacingSessionID = takeoverSessionID;
        int generation = ++connectionGeneration;
        accountHello = account.remoteHello();
        String challenge = accountHello.optString("connectionNonce");
        // Ties the saved connection memory to this account's user before anything is stored.
        memory.setOwner("production:" + account.userId);
        account.prepareRemote(hostID, "p2p", challenge, permit -> {
            // A permit that arrives after a newer attempt or a cancel ends its session at once
            // with zero duration and is not used.
            if (generation != connectionGeneration || !connecting) {
                account.endRemote(permit.optString("session_id"), 0);
                return;
            }
            internetPermit = permit;
            remoteSessionID = permit.optString("session_id");
            expectedHostID = hostID;
            final PeerTransport[] transport = new PeerTransport[1];
            InternetTransport immediateTransport = new InternetTransport(
                    memory.context(), account, permit, transportListener(transport, "", code),
                    route -> main.post(() -> {
                        if (peer == transport[0]) {
                            connectionRoute = route;
                            listener.state();
                        }
                    }),
                    takeoverSessionID);
            transport[0] = immediateTransport;
            peer = immediateTransport;
            lastMessage = SystemClock.elapsedRealtime();
            immediateTransport.connect();
            connectionTimeout(immediateTransport);
        }, message -> {
            if (generation != connectionGeneration) return;
            disconnect();
            listener.error(message);
        });
    }

    /**
     * Internet setup gets INTERNET_SETUP_MS and LAN setup PEER_SETUP_MS; the timer acts only if
     * the same transport is still connecting when it fires.
     */
    private void connectionTimeout(PeerTransport transport) {
        long timeout = transport instanceof InternetTransport ? RemoteConnectionTiming.INTERNET_SETUP_MS : RemoteConnectionTiming.PEER_SETUP_MS;
        main.postDelayed(() -> {
            if (peer != transport || !connecting) return;
            disconnect();
            listener.error("Connection timed out. Check the host authorization code, remote control settings, and network.");
        }, timeout);
    }

    private PeerTransport.Listener transportListener(PeerTransport[] transport, String address, String code) {
        return new PeerTransport.Listener() {
            // After a disconnect peer is null, so every later callback from the closed transport
            // is ignored.
            private boolean current() { return peer == transport[0] && transport[0] != null; }
            // Once the transport is up, the authorization timer starts, then an account hello or a
            // plain hello is sent.
            @Override public void ready() {
                main.post(() -> {
                    if (!current()) return;
                    // Give up if the connection is still not authorized after a minute.
                    main.postDelayed(() -> {
                        if (current() && connecting) {
                            disconnect();
                            listener.error("Connection authorization timed out. Check the computer and network, then reconnect.");
                        }
                    }, RemoteConnectionTiming.AUTHORIZATION_MS);
                    if (account != null) {
                        if (accountHello == null) accountHello = account.remoteHello();
                        // org.json drops the key when the value is null, so a normal connect
                        // carries no replacingSessionID.
                        try { accountHello.put("replacingSessionID", replacingSessionID); } catch (JSONException ignored) {
                            disconnect();
                            listener.error("Could not prepare this connection.");
                            return;
                        }
                        send(message("accountHello", "remoteAuth", accountHello));
                    } else hello();
                });
            }
            // The transport reports that the host already has a session; the takeover offer is
            // shown only while this transport is current.
            @Override public void busy(String sessionID) {
                main.post(() -> { if (current()) offerTakeover(address, code, sessionID); });
            }
            @Override public void packet(Packet packet) {
                main.post(() -> {
                    if (!current()) return;
                    // Every packet, control or media, counts as liveness for the heartbeat's
                    // 15-second check.
                    lastMessage = SystemClock.elapsedRealtime();
                    // Kind 2 carries video; every other kind is control JSON.
                    if (packet.kind != Packet.MEDIA) {
                        try {
                            // Reject oversized control packets before parsing.
                            if (packet.payload.length > 131072) throw new JSONException("Large control packet");
                            process(new JSONObject(new String(packet.payload, StandardCharsets.UTF_8)), address, code);
                        } catch (JSONException error) {
                            // Covers both unparsable JSON and JSONExceptions thrown by process()
                            // for invalid dimensions, codecs, generations or workspace lists.
                            disconnect(); listener.error("Mac 发来了无效的控制数据。");
                        }
                    } else {
                        // In concurrent mode frames whose prefix matches no known stream are
                        // dropped, and those frames add nothing to the byte count.
                        if (simultaneousWorkspaces()) {
                            // Route by the stream prefix and pass on the frame without its 4-byte header.
                            var stream = workspaceStreams.packet(packet.payload);
                            if (stream != null) {
                                var payload = Arrays.copyOfRange(
                                        packet.payload, 4, packet.payload.length);
                                bytes += payload.length;
                                listener.workspaceVideo(stream.id, stream.generation, payload);
                            }
                        } else if (sessionReady) {
                            byte[] payload = supportsWorkspaces()
                                    ? RemoteWorkspaces.payload(packet.payload, streamGeneration) : packet.payload;
                            if (payload != null) {
                                bytes += payload.length;
                                listener.video(payload);
                            }
                        }
                    }
                });
            }
            // The close time is taken on the transport's thread before posting, so the reported
            // duration leaves out the queue delay.
            @Override public void closed(String message) {
                long closedAt = SystemClock.elapsedRealtime();
                main.post(() -> { if (current()) { remoteStoppedAt = closedAt; peer = null; clear(); if (message != null) listener.error(message); } });
            }
        };
    }

    /**
     * Advertises fixed features plus microphone, system audio and HEVC only when that object is
     * attached or the decoder is supported.
     */
    private void hello() {
        JSONArray capabilities = new JSONArray()
                .put("displayMirrorV1").put("appPanelsV1").put("accountRemoteV1")
                .put("multiAppV1").put("multiAppStreamingV1")
                .put("multiAppFourV1").put("appIcons").put("fileTransferV1")
                .put("fileTransferDirectoriesV1").put("gitRepositoriesV1")
                .put("appActionsV1").put("screenshotPasteV1");
        if (microphone != null) capabilities.put("remoteMicrophoneV1");
        if (audio != null) capabilities.put("systemAudioV1");
        if (VideoDecoder.supportsHEVC()) capabilities.put("hevc");
        send(message("hello", "version", 1, "deviceName", Build.MODEL,
                "capabilities", capabilities, "platform", "android"));
    }

    private void process(JSONObject json, String address, String code) throws JSONException {
        String type = json.optString("type");
        // Before an account connection is authorized, only pre-permit messages are handled.
        if (account != null && !connected && !RemoteAuthorization.allowsBeforePermit(type)) return;
        switch (json.optString("type")) {
            case "welcome" -> {
                // Protocol version 1 only; any other version ends the connection.
                if (json.optInt("version") != 1) {
                    disconnect(); listener.error("两端版本不兼容，请更新 LorleNo。"); return;
                }
                // A repeated welcome after connecting changes nothing.
                if (connected) return;
                JSONObject remoteAuth = json.optJSONObject("remoteAuth");
                // The welcome must echo this attempt's session, the expected host and this device
                // as controller, or the connection is refused.
                if (account != null) {
                    if (remoteSessionID == null || remoteAuth == null
                            || !remoteSessionID.equals(remoteAuth.optString("sessionID"))
                            || !expectedHostID.equals(remoteAuth.optString("hostDeviceID"))
                            || !account.deviceId.equals(remoteAuth.optString("controllerDeviceID"))) {
                        disconnect();
                        listener.error("This computer did not provide a valid account authorization. Update LorleNo on both devices."); return;
                    }
                }
                remoteStarted = SystemClock.elapsedRealtime();
                connected = true;
                connecting = false;
                name = json.optString("deviceName", "Mac");
                status = "Connected to " + name;
                capabilities.clear();
                JSONArray values = json.optJSONArray("capabilities");
                if (values != null) for (int i = 0; i < values.length(); i++)
                    capabilities.add(values.getString(i));
                // Captures the current transport so git requests go to the connection that
                // accepted them; errors from the first listing are discarded.
                if (GitRequests.acceptsHost(capabilities)) {
                    PeerTransport transport = peer;
                    git.connect(request -> transport.send(message("git", "git", request)));
                    git.request(new JSONObject().put("op", "list"))
                            .exceptionally(error -> null);
                }
                if (files != null && capabilities.contains("fileTransferV1")) {
                    PeerTransport transport = peer;
                    files.connect(transport::send,
                            capabilities.contains("fileTransferDirectoriesV1"),
                            json.optString("deviceName", "远程电脑"));
                }
                // Internet connections open audio over the transport's audio channel; LAN
                // connections use the address, pairing code, token and port from the welcome.
                if (microphone != null && capabilities.contains("remoteMicrophoneV1")) {
                    PeerTransport transport = peer;
                    if (transport instanceof InternetTransport internet) microphone.configureInternet(
                            json.optString("audioToken"), internet::audioConnection);
                    else microphone.configure(address, code,
                            json.optString("audioToken"), RemoteAuthorization.audioPort(json));
                }
                if (audio != null && capabilities.contains("systemAudioV1")) {
                    PeerTransport transport = peer;
                    if (transport instanceof InternetTransport internet) audio.configureInternet(
                            json.optString("audioToken"), internet::audioConnection);
                    else audio.configure(address, code,
                            json.optString("audioToken"), RemoteAuthorization.audioPort(json));
                }
                // Internet connections are remembered by host ID, LAN ones by address; a storage
                // failure is reported but keeps the connection.
                try {
                    if (internetPermit != null) memory.saveAccountCode(expectedHostID, code, name);
                    else memory.save(address, code, name, expectedHostID);
                } catch (Exception error) {
                    listener.error("Connected, but could not save connection details.");
                }
                recentDeviceKey = ConnectionMemory.recentDeviceKey(expectedHostID, address);
                try {
                    recentApps = memory.recentApps(recentDeviceKey);
                } catch (Exception storageError) {
                    listener.error("Connected, but recent apps could not be loaded from this device.");
                }
                // With an account the hello waits until authorization succeeds; without one it was
                // already sent when the transport became ready.
                if (account != null) hello();
                send(message("catalog"));
                listener.state();
            }
            // Rejected when there is no account, when already connected or answering, when a
            // session is open but no permit exists, or when the hello or challenge is missing.
            case "accountChallenge" -> {
                if (account == null || connected || remotePreparing
                        || (remoteSessionID != null && internetPermit == null) || accountHello == null
                        || json.optJSONObject("remoteAuth") == null) {
                    disconnect(); listener.error("Invalid account identity challenge."); return;
                }
                JSONObject challenge = json.getJSONObject("remoteAuth");
                String connectionNonce = accountHello.getString("connectionNonce");
                // Internet route: the host must match the permitted ID and pass verifyHost with
                // the permit's host public key and this attempt's nonce before the permit ticket
                // is sent.
                if (internetPermit != null) {
                    if (!expectedHostID.equals(challenge.optString("hostDeviceID"))
                            || !RemoteAuthorization.verifyHost("production", "https://api.remote-service.example",
                                    challenge, internetPermit.optString("host_public_key"), connectionNonce)) {
                        disconnect();
                        listener.error("This computer’s identity could not be verified for your account.");
                        return;
                    }
                    remotePreparing = true;
                    send(message("accountAuthorize", "remoteAuth", message("unused",
                            "ticket", internetPermit.optString("ticket"),
                            "connectionNonce", connectionNonce,
                            "hostChallengeNonce", challenge.optString("hostChallengeNonce"),
                            "codeVersion", challenge.optLong("codeVersion"), "code", code,
                            "controllerDeviceID", account.deviceId)));
                    return;
                }
                // LAN route: a ticket for this challenge is fetched from the account service; if
                // the transport changed meanwhile, the new session is ended with zero duration.
                PeerTransport transport = peer;
                remotePreparing = true;
                account.prepareRemote(challenge, connectionNonce, token -> {
                    String token_session = token.optString("session_id");
                    if (peer != transport || !connecting) {
                        account.endRemote(token_session, 0);
                        return;
                    }
                    remotePreparing = false;
                    remoteSessionID = token_session;
                    expectedHostID = challenge.optString("hostDeviceID");
                    send(message("accountAuthorize", "remoteAuth", message("unused",
                            "ticket", token.optString("ticket"),
                            "connectionNonce", connectionNonce,
                            "hostChallengeNonce", challenge.optString("hostChallengeNonce"),
                            "codeVersion", challenge.optLong("codeVersion"), "code", code,
                            "controllerDeviceID", account.deviceId)));
                }, message -> {
                    if (peer != transport) return;
                    disconnect();
                    listener.error(message);
                });
            }
            // A busy host with an ID shaped like a 36-character UUID offers a takeover before
            // connecting; any other denial disconnects, using the host's text or the mapped error
            // code.
            case "accountDenied" -> {
                String accountError = json.optJSONObject("remoteAuth") == null ? "" :
                        json.getJSONObject("remoteAuth").optString("errorCode");
                String accountSession = json.optJSONObject("remoteAuth") == null ? "" :
                        json.getJSONObject("remoteAuth").optString("replacingSessionID");
                if (!connected && accountError.equals("host_busy") && accountSession.matches("[a-fA-F0-9-]{36}")) {
                    offerTakeover(address, code, accountSession); return;
                }
                disconnect();
                listener.error(json.optString("text",
                        RemoteAuthorization.errorText(accountError)));
            }
            // Only status for the current session counts; offlineContinuation switches the status
            // line without ending the connection.
            case "accountStatus" -> {
                JSONObject status_response = json.optJSONObject("remoteAuth");
                if (!connected || status_response == null
                        || !status_response.optString("sessionID").equals(remoteSessionID)) return;
                status = status_response.optBoolean("offlineContinuation")
                        ? "Account service unavailable. This connection continues; usage will settle when service returns."
                        : "Connected to " + name;
                listener.state();
            }
            // Missing arrays become empty ones; a pending recent app is resolved against this
            // fresh catalog.
            case "catalog" -> {
                displays = json.optJSONArray("displays");
                if (displays == null) displays = new JSONArray();
                windows = json.optJSONArray("windows");
                if (windows == null) windows = new JSONArray();
                appIcons.catalog(windows);
                catalogLoaded = true;
                resolveRecentApp();
                listener.catalog();
            }
            case "appIcon" -> {
                if (appIcons.receive(json)) listener.appIcon(json.optString("iconBundleID"));
            }
            // Workspace hosts report streams through "workspace" messages instead. A "started"
            // that was not requested is answered with "stop".
            case "started" -> {
                if (supportsWorkspaces()) return;
                if (!starting) {
                    send(message("stop"));
                    return;
                }
                sessionReady = true;
                source = json.optString("sourceName", "远程桌面");
                JSONObject top = json.optJSONObject("encoding"), logical = json.optJSONObject("size");
                if (logical != null) {
                    logicalWidth = logical.optInt("width", 800);
                    logicalHeight = logical.optInt("height", 640);
                }
                // The encoded size comes from the encoding block, else twice the logical size,
                // else 1600x1280; a logical 900x700 with no encoding gives 1800x1400.
                int width = top != null ? top.optInt("width", 1600)
                        : logical != null ? logical.optInt("width", 800) * 2 : 1600;
                int height = top != null ? top.optInt("height", 1280)
                        : logical != null ? logical.optInt("height", 640) * 2 : 1280;
                // Out-of-range sizes or an unknown codec throw, and the packet handler turns that
                // into a disconnect.
                if (width < 1 || height < 1 || width > 8192 || height > 8192)
                    throw new JSONException("Invalid video dimensions");
                String codec = top == null ? "h264" : top.optString("codec", "h264");
                if (!codec.equals("h264") && !codec.equals("hevc"))
                    throw new JSONException("Unknown codec");
                if (json.optJSONObject("configuration") != null)
                    activeConfiguration = json.getJSONObject("configuration");
                recordRecentApp();
                listener.configureVideo(codec, width, height);
                // A keyframe is requested so the freshly configured decoder can start.
                send(message("keyframe"));
                listener.state();
            }
            case "stopped" -> {
                if (supportsWorkspaces()) return;
                clearSession();
                status = "Connected to " + name;
                listener.state();
            }
            // A host error drops queued and recent-app requests; a pending single-stream start is
            // also cleared so the UI leaves the starting state.
            case "error" -> {
                pendingApps.clear();
                pendingRecentApp = null;
                listener.state();
                if (starting && !simultaneousWorkspaces()) {
                    clearSession();
                    listener.state();
                }
                listener.error(json.optString("text", "Mac 无法完成此操作。"));
            }
            // Applied only while a stream is shown and, on workspace hosts, only for the active
            // workspace and current generation.
            case "appActions" -> {
                if (capabilities.contains("appActionsV1") && sessionReady && streaming
                        && (!supportsWorkspaces()
                        || (json.optString("workspaceID").equals(activeWorkspaceID)
                        && json.optLong("streamGeneration") == streamGeneration))
                        && json.optJSONObject("appActions") != null) {
                    appActions.receive(json.getJSONObject("appActions"));
                }
            }
            case "file" -> {
                if (connected && files != null && json.optJSONObject("file") != null) {
                    files.receive(json.getJSONObject("file"));
                }
            }
            case "git" -> {
                if (!connected || json.optJSONObject("git") == null) break;
                JSONObject response = json.getJSONObject("git");
                git.receive(response);
                // Successful repository listings are also imported into tasks under the host ID.
                if (response.optString("error").isEmpty() && response.optJSONArray("repositories") != null
                        && expectedHostID != null) {
                    Tasks.get(memory.context()).importGit(expectedHostID, response.getJSONArray("repositories"));
                }
            }
            case "screenshot" -> {
                // Screenshot replies must match the active workspace and stream generation, the
                // same as app actions.
                if (canInput() && (!supportsWorkspaces()
                        || (json.optString("workspaceID").equals(activeWorkspaceID)
                        && json.optLong("streamGeneration") == streamGeneration))
                        && json.optJSONObject("screenshot") != null) {
                    screenshots.receive(json.getJSONObject("screenshot"));
                }
            }
            case "focusedText" -> {
                // Ignore focused-text updates meant for another workspace or stream.
                if (supportsWorkspaces() && (!json.optString("workspaceID").equals(activeWorkspaceID)
                        || json.optLong("streamGeneration") != streamGeneration)) break;
                if (sessionReady && json.optJSONObject("focusedText") != null) {
                    textEditor.receive(json.getJSONObject("focusedText"));
                }
            }
            case "workspace" -> {
                if (supportsWorkspaces() && json.optJSONObject("workspace") != null) {
                    workspaceState(json.getJSONObject("workspace"));
                }
            }
            case "ping" -> send(message("pong", "pingID", json.opt("pingID")));
            // Unknown or expired IDs are ignored; a ping sent at 1000 ms and answered at 1085 ms
            // gives an rtt of 85.
            case "pong" -> {
                long ping = json.optLong("pingID", -1);
                Long sent = pings.remove(ping);
                if (sent != null) {
                    long now = SystemClock.elapsedRealtime();
                    lastPong = now;
                    rtt = (double) (now - sent);
                }
            }
        }
    }

    /**
     * Refreshes the catalog before resolving, so the recent app is matched against current
     * windows; a 20-second timer clears the request if it is still pending on the same connection.
     */
    public void openRecentApp(RecentApp recent) {
        if (!connected || starting || pendingRecentApp != null) return;
        pendingRecentApp = recent;
        recentLaunchRequested = false;
        // Mark the request before the catalog round trip so repeated taps are ignored.
        listener.state();
        send(message("catalog"));
        int requestGeneration = connectionGeneration;
        main.postDelayed(() -> {
            if (connectionGeneration != requestGeneration
                    || pendingRecentApp != recent) return;
            pendingRecentApp = null;
            listener.state();
            listener.error("Opening the recent app timed out. Try again or choose content.");
        }, 20000);
    }

    /**
     * Runs after each catalog. Application selections go through startApps so slot and duplicate
     * checks apply; other selections start directly.
     */
    private void resolveRecentApp() {
        RecentApp recent = pendingRecentApp;
        if (recent == null) return;
        SessionConfig configuration = recent.resolve(windows);
        if (configuration != null) {
            pendingRecentApp = null;
            if (configuration.selection.equals("application")) {
                startApps(List.of(configuration));
            } else {
                start(configuration);
            }
            listener.state();
            return;
        }
        // The app has no window in the catalog; ask the computer once to launch it.
        if (!recentLaunchRequested && capabilities.contains("workspaceTasksV1")
                && !recent.bundleID.isBlank()
                && recent.configuration.selection.equals("application")) {
            recentLaunchRequested = true;
            send(message("launchApp", "text", recent.bundleID));
            return;
        }
        pendingRecentApp = null;
        listener.state();
        listener.error("This app is not available. Open it on the computer or choose other content.");
    }

    /**
     * Saves only application or panel sessions whose window is in the catalog. The defaults -1 and
     * -2 differ, so a missing ID never matches.
     */
    private void recordRecentApp() {
        if (recentDeviceKey == null || activeConfiguration == null) return;
        String selection = activeConfiguration.optString("selection");
        if (!selection.equals("application")
                && !selection.equals("appPanels")) return;
        JSONObject matchedWindow = null;
        for (int i = 0; i < windows.length(); i++) {
            JSONObject candidate = windows.optJSONObject(i);
            if (candidate != null && candidate.optLong("id", -1)
                    == activeConfiguration.optLong("windowID", -2)) {
                matchedWindow = candidate;
                break;
            }
        }
        // Only remember windows that name their app.
        if (matchedWindow == null || (matchedWindow.optString("bundleID").isBlank()
                && matchedWindow.optString("appName").isBlank())) return;
        try {
            RecentApp recent = new RecentApp(SessionConfig.fromJson(
                    activeConfiguration), matchedWindow);
            memory.recordRecentApp(recentDeviceKey, recent);
            recentApps = memory.recentApps(recentDeviceKey);
        } catch (Exception storageError) {
            listener.error("Remote control started, but the recent app could not be saved on this device.");
        }
    }

    /**
     * The whole batch is checked before anything starts: enough slots, application selections
     * only, each window present, not already open, and no two with the same app key.
     */
    public void startApps(List<SessionConfig> selected) {
        if (!connected || starting || selected.isEmpty()) return;
        try {
            // Validate the whole batch before opening the first stream.
            if (!canAddWorkspaces() || selected.size() > availableAppSlots())
                throw new IllegalArgumentException("Not enough available app slots. Close an app first.");
            Set<Object> appKeys = new HashSet<>();
            for (SessionConfig selection : selected) {
                selection.validate();
                JSONObject window = null;
                for (int i = 0; i < windows.length(); i++) {
                    JSONObject candidate = windows.optJSONObject(i);
                    if (candidate != null && selection.windowID != null
                            && candidate.optLong("id") == selection.windowID) window = candidate;
                }
                if (!selection.selection.equals("application")
                        || window == null
                        || RemoteWorkspaces.containsApp(window, workspaces)
                        || !appKeys.add(RemoteWorkspaces.appKey(window)))
                    throw new IllegalArgumentException("Choose different apps that are not already open.");
            }
            // Apps are started one at a time, each through start().
            pendingApps.clear();
            // Copies the configurations so later changes by the caller do not affect the queue.
            for (SessionConfig selection : selected) pendingApps.add(new SessionConfig(selection));
            startNextSelectedApp();
        } catch (IllegalArgumentException error) {
            listener.error(error.getMessage());
        }
    }

    /**
     * Called after each render or acknowledgement, so queued apps start one after another.
     */
    private void startNextSelectedApp() {
        if (!connected || starting || pendingApps.isEmpty()) return;
        start(pendingApps.removeFirst());
    }

    /**
     * Workspace hosts get a create request; older hosts get "start". Without streamTuning only 30
     * or 60 fps is accepted. App panels take 3 slots, so with a limit of 4 and 2 workspaces they
     * are refused while a single app fits.
     */
    public void start(SessionConfig config) {
        if (!connected || starting) return;
        try {
            if (!RemoteWorkspaces.canAdd(config.selection, workspaces)) {
                throw new IllegalArgumentException(memory.context().getString(R.string.split_exclusive));
            }
            if (!capabilities.contains("streamTuning")
                    && config.fps != 30 && config.fps != 60)
                throw new IllegalArgumentException("对方 Mac 仅支持 30 / 60 fps，请更新后使用低帧率。");
            if (config.selection.equals("display")
                    && !capabilities.contains("displayMirrorV1"))
                throw new IllegalArgumentException("Update the host to use Entire desktop.");
            if (config.selection.equals("appPanels")
                    && (!capabilities.contains("appPanelsV1")
                    || !simultaneousWorkspaces()))
                throw new IllegalArgumentException("Update the host to use App multi-window.");
            if (supportsWorkspaces() && workspaces.length()
                    + (config.selection.equals("appPanels") ? 3 : 1) > workspaceLimit())
                throw new IllegalArgumentException("Video streams are full. Remove an app first.");
            JSONObject json = config.json();
            if (supportsWorkspaces()) {
                workspaceRequest(new JSONObject().put("op", "create").put("configuration", json));
                return;
            }
            // Single-stream start: release held input, reset the old session, then wait up to 20
            // seconds for a frame under the new sessionGeneration.
            releaseInput();
            clearSession();
            activeConfiguration = json;
            starting = true;
            status = "正在准备远程画面…";
            send(message("start", "configuration", json));
            listener.state();
            int generation = sessionGeneration;
            main.postDelayed(() -> {
                if (generation == sessionGeneration && starting) {
                    stop();
                    listener.error("尚未收到画面，请检查 Mac 的屏幕录制权限后重试。");
                }
            }, 20000);
        } catch (IllegalArgumentException | JSONException error) {
            pendingApps.clear();
            listener.error(error.getMessage());
        }
    }

    /**
     * Called by the renderer after the first decoded frame in single-stream and serial workspace
     * modes; serial workspace hosts also get a "ready" acknowledgement.
     */
    public void rendered() {
        // The visual surface has a decoded and rendered frame.
        if (!sessionReady || simultaneousWorkspaces()) return;
        if (supportsWorkspaces() && !streaming) {
            send(message("workspace", "workspace", message("unused", "op", "ready",
                    "requestID", workspaceRequestID, "id", activeWorkspaceID,
                    "generation", streamGeneration)));
        }
        starting = false;
        streaming = true;
        status = "正在控制 " + source;
        if (capabilities.contains("appActionsV1")) appActions.start();
        if (visible && microphone != null) microphone.resume(activeWorkspaceID, streamGeneration);
        if (visible && audio != null) audio.resume();
        listener.state();
        // Continues a multi-app batch now that this stream shows.
        startNextSelectedApp();
    }

    /**
     * Clears queued starts first; workspace hosts get a stop request and keep their state until
     * the host replies.
     */
    public void stop() {
        pendingApps.clear();
        pendingRecentApp = null;
        if (supportsWorkspaces()) {
            workspaceRequest(message("unused", "op", "stop"));
            return;
        }
        releaseInput();
        send(message("stop"));
        clearSession();
        status = "Connected to " + name;
        listener.state();
    }

    /**
     * Account identity and route are read before disconnect() clears them. The retry runs only for
     * the same signed-in user and device and only if no newer attempt began.
     */
    private void offerTakeover(String address, String code, String sessionID) {
        if (!connecting || connected || account == null || !account.signedIn) return;
        String accountID = account.userId, accountDeviceID = account.deviceId, hostID = expectedHostID;
        boolean internet = internetPermit != null;
        disconnect();
        int generation = connectionGeneration;
        listener.connectionBusy(() -> {
            if (generation != connectionGeneration || !account.signedIn
                    || !accountID.equals(account.userId)
                    || !accountDeviceID.equals(account.deviceId)) return;
            if (internet) connectInternet(hostID, code, sessionID);
            else connect(address, code, sessionID);
        });
    }

    /**
     * Bumping the generation turns any pending takeover retry into a no-op.
     */
    public void cancelConnectionTakeover() {
        connectionGeneration++;
    }

    /**
     * Detaches peer before closing, so close callbacks from this transport fail current() and do
     * not run clear() a second time.
     */
    public void disconnect() {
        connectionGeneration++;
        replacingSessionID = null;
        releaseInput();
        PeerTransport active = peer;
        if (active != null) {
            peer = null;
            active.close();
        }
        clear();
    }

    /**
     * Resets one stream's state while keeping the connection.
     */
    private void clearSession() {
        screenshots.cancel();
        activeConfiguration = null;
        if (microphone != null) microphone.stop();
        if (audio != null) audio.stop();
        appActions.reset();
        focusRequest = false;
        inputReady = false;
        workspaceStreams.clear();
        displayedWorkspaceID = null;
        // Invalidates the start timeout and pending microphone actions of the stream being
        // cleared.
        sessionGeneration++;
        starting = false; streaming = false; sessionReady = false; source = "";
        textEditor.disconnected();
        // Restarts the throughput sample so the next stats cover only the new stream.
        bytes = 0; lastSample = SystemClock.elapsedRealtime(); listener.resetVideo();
    }

    /**
     * Resets the whole connection. If a session was connected, its duration runs from welcome to
     * the close time or now, for example 70000 - 10000 = 60000 ms; otherwise 0 is reported.
     */
    private void clear() {
        pendingApps.clear();
        pendingRecentApp = null;
        recentApps = Collections.emptyList();
        recentDeviceKey = null;
        if (remoteSessionID != null && account != null) {
            long duration = connected
                    ? Math.max(0, (remoteStoppedAt == 0
                    ? SystemClock.elapsedRealtime() : remoteStoppedAt) - remoteStarted)
                    : 0;
            account.endRemote(remoteSessionID, duration);
        }
        remoteStoppedAt = 0;
        expectedHostID = null;
        remoteSessionID = null;
        internetPermit = null;
        accountHello = null;
        remotePreparing = false;
        connectionRoute = "";
        // Runs on every clear, including a disconnect when nothing was connected.
        onDisconnected.run();
        if (microphone != null) microphone.disconnect();
        if (audio != null) audio.disconnect();
        workspaces = new JSONArray();
        workspaceRequestID = null;
        activeWorkspaceID = null;
        streamGeneration = 0;
        clearSession(); catalogLoaded = false; connecting = false; connected = false; windows = new JSONArray(); capabilities.clear();
        pings.clear();
        rtt = null;
        git.disconnect();
        appIcons.clear();
        if (files != null) files.disconnect();
        status = "Choose a computer"; listener.state();
    }

    /**
     * Before authorization with an account only handshake, ping and disconnect messages go out.
     * Scoped workspace messages are stamped with the active workspace and generation and are
     * dropped until input is ready, except keyframe and releaseInput, which still need a described
     * stream.
     */
    public void send(JSONObject message) {
        if (account != null && !connected
                && !List.of("accountHello", "accountAuthorize", "hello", "ping", "pong", "disconnect")
                .contains(message.optString("type"))) return;
        if (supportsWorkspaces() && RemoteWorkspaces.SCOPED.contains(message.optString("type"))) {
            if (!sessionReady || activeWorkspaceID == null || streamGeneration == 0
                    || (!streaming || (simultaneousWorkspaces() && !inputReady))
                    && !message.optString("type").equals("keyframe")
                    && !message.optString("type").equals("releaseInput")) return;
            try { message.put("workspaceID", activeWorkspaceID)
                    .put("streamGeneration", streamGeneration); }
            catch (JSONException error) { return; }
        }
        PeerTransport active = peer;
        // Messages are dropped silently when there is no transport.
        if (active != null) active.send(message);
    }

    /**
     * A stream not yet shown gets a renderer and a keyframe. An activate is sent unless a request
     * is pending, except a focus change to another workspace in simultaneous mode.
     */
    public void activateWorkspace(String id) {
        var stream = workspaceStreams.get(id);
        if (stream != null && !stream.presented && !starting) {
            // Prepare a renderer for a stream that has not been shown yet.
            listener.configureWorkspaceVideo(stream);
            requestWorkspaceKeyframe(id, stream.generation);
        }
        if (id != null && (!id.equals(activeWorkspaceID) || !canInput())) {
            if (!starting || simultaneousWorkspaces() && focusRequest
                    && !id.equals(displayedWorkspaceID)) {
                workspaceRequest(message("unused", "op", "activate", "id", id));
            }
        }
    }

    public void removeWorkspace(String id) {
        if (starting) return;
        workspaceRequest(message("unused", "op", "remove", "id", id));
    }

    /**
     * Each request cancels screenshot paste, releases input, gets a fresh request ID and a
     * 20-second timeout. Simultaneous mode keeps all decoders and only switches the displayed one;
     * serial mode clears the whole session.
     */
    private void workspaceRequest(JSONObject request) {
        screenshots.cancel();
        if (!connected || !supportsWorkspaces()) return;
        releaseInput();
        if (simultaneousWorkspaces()) {
            if (audio != null) audio.stop();
            if (microphone != null) microphone.stop();
            appActions.reset();
            textEditor.disconnected();
            sessionGeneration++;
            sessionReady = false;
            inputReady = false;
            // Only "activate" counts as a focus request; for it the requested ID becomes the
            // displayed workspace at once.
            focusRequest = request.optString("op").equals("activate");
            if (focusRequest) displayedWorkspaceID = request.optString("id", null);
            var displayed = workspaceStreams.get(displayedWorkspaceID);
            // Input stays off, but streaming stays true if the displayed stream already has a
            // frame.
            streaming = displayed != null && displayed.presented;
            listener.selectWorkspaceVideo(displayedWorkspaceID);
        } else {
            clearSession();
        }
        streamGeneration = 0;
        workspaceRequestID = UUID.randomUUID().toString();
        // The type added by message() is removed so it cannot clash with the outer "workspace"
        // type.
        try { request.remove("type"); request.put("requestID", workspaceRequestID); }
        catch (JSONException error) { return; }
        starting = true;
        status = "正在切换工作区…";
        send(message("workspace", "workspace", request));
        listener.state();
        String requestID = workspaceRequestID;
        main.postDelayed(() -> {
            // An unanswered workspace request ends the connection.
            if (requestID.equals(workspaceRequestID) && starting) {
                disconnect();
                listener.error("切换超时，已断开并恢复窗口，请重新连接。");
            }
        }, 20000);
    }

    /**
     * Only replies to the latest request count. "error" disconnects; "state" replaces the
     * workspace list, and a list longer than the limit throws, which disconnects.
     */
    private void workspaceState(JSONObject state) throws JSONException {
        if (!state.optString("requestID").equals(workspaceRequestID)) return;
        if (state.optString("op").equals("error")) {
            disconnect(); listener.error(state.optString("text")); return;
        }
        if (!state.optString("op").equals("state")) return;
        JSONArray values = state.optJSONArray("workspaces");
        if (values == null || values.length() > workspaceLimit()) throw new JSONException("Invalid workspaces");
        if (simultaneousWorkspaces()) {
            concurrentWorkspaceState(state, values);
            return;
        }
        workspaces = values;
        activeWorkspaceID = state.optString("activeID", null);
        JSONObject active = null;
        for (int i = 0; i < values.length(); i++) {
            JSONObject candidate = values.getJSONObject(i);
            if (candidate.optString("id").equals(activeWorkspaceID)) active = candidate;
        }
        // The session is cleared and rebuilt from the new state, so a switch always waits for a
        // fresh keyframe.
        clearSession();
        if (active != null) {
            activeConfiguration = active.optJSONObject("configuration");
            // Generations must fit in 1 to 0xFFFFFFFF; anything else throws and ends the
            // connection.
            streamGeneration = state.getLong("generation");
            if (streamGeneration <= 0 || streamGeneration > 0xFFFFFFFFL)
                throw new JSONException("Invalid generation");
            source = active.optString("name", "远程 App");
            JSONObject size = active.getJSONObject("size");
            JSONObject encoding = state.getJSONObject("encoding");
            logicalWidth = size.getInt("width");
            logicalHeight = size.getInt("height");
            int width = encoding.getInt("width");
            int height = encoding.getInt("height");
            String codec = encoding.optString("codec", "h264");
            if (width < 1 || height < 1 || width > 8192 || height > 8192
                    || (!codec.equals("h264") && !codec.equals("hevc")))
                throw new JSONException("Invalid encoding");
            sessionReady = true;
            starting = true;
            status = "正在切换到 " + source;
            recordRecentApp();
            listener.state();
            listener.configureVideo(codec, width, height);
            send(message("keyframe"));
        } else {
            pendingApps.clear();
            streamGeneration = 0;
            activeWorkspaceID = null;
            status = values.length() == 0 ? "选择要控制的 App 或窗口" : "选择一个工作区继续控制";
        }
        listener.state();
        if (state.has("text")) listener.error(state.optString("text"));
    }

    /**
     * Concurrent mode updates the stream set, drops renderers for streams that were replaced or
     * removed, and adds renderers for new ones.
     */
    private void concurrentWorkspaceState(JSONObject state, JSONArray values) throws JSONException {
        var oldStreams = workspaceStreams.all();
        workspaceStreams.apply(values, workspaceLimit());
        for (var stream : oldStreams) {
            // Compared by identity, so a stream object replaced under the same ID also has its
            // renderer removed.
            if (workspaceStreams.get(stream.id) != stream)
                listener.removeWorkspaceVideo(stream.id);
        }
        workspaces = values;
        activeWorkspaceID = state.optString("activeID", null);
        displayedWorkspaceID = activeWorkspaceID;
        sessionReady = false;
        inputReady = false;
        streamGeneration = 0;
        JSONObject active = null;
        for (int i = 0; i < values.length(); i++) {
            if (values.getJSONObject(i).getString("id").equals(activeWorkspaceID))
                active = values.getJSONObject(i);
        }
        if (active != null) {
            activeConfiguration = active.optJSONObject("configuration");
            streamGeneration = state.getLong("generation");
            if (streamGeneration <= 0 || streamGeneration > 0xFFFFFFFFL)
                throw new JSONException("Invalid focus epoch");
            source = active.optString("name", "远程 App");
            JSONObject size = active.getJSONObject("size");
            logicalWidth = size.getInt("width");
            logicalHeight = size.getInt("height");
            sessionReady = true;
            recordRecentApp();
        }
        var displayed = workspaceStreams.get(activeWorkspaceID);
        streaming = displayed != null && displayed.presented;
        // Stays starting until the active stream is rendered and acknowledged.
        starting = sessionReady;
        if (displayed == null) {
            // Without a stream for the active workspace, queued apps are dropped.
            pendingApps.clear();
            starting = false;
            focusRequest = false;
        }
        status = sessionReady ? "正在切换到 " + source : "选择一个 App 继续控制";
        listener.state();
        // Set up renderers for streams that are new in this state.
        for (var stream : workspaceStreams.all()) {
            if (!oldStreams.contains(stream)) {
                listener.configureWorkspaceVideo(stream);
                requestWorkspaceKeyframe(stream.id, stream.generation);
            }
        }
        listener.selectWorkspaceVideo(displayedWorkspaceID);
        // Acknowledges at once when the displayed stream already has a frame, so no new render is
        // needed.
        if (streaming) acknowledgeWorkspace();
        // An empty workspace list fully clears the session.
        if (values.length() == 0) {
            clearSession();
            status = "选择要控制的 App 或窗口";
        }
        listener.state();
        if (state.has("text")) listener.error(state.optString("text"));
    }

    /**
     * Tells the host the active stream is shown, enables input, resumes app actions and audio, and
     * starts the next queued app.
     */
    private void acknowledgeWorkspace() {
        if (!sessionReady || inputReady || !streaming) return;
        send(message("workspace", "workspace", message("unused", "op", "ready",
                "requestID", workspaceRequestID, "id", activeWorkspaceID,
                "generation", streamGeneration)));
        inputReady = true;
        focusRequest = false;
        starting = false;
        status = "正在控制 " + source;
        if (capabilities.contains("appActionsV1")) appActions.start();
        if (visible && microphone != null) microphone.resume(activeWorkspaceID, streamGeneration);
        if (visible && audio != null) audio.resume();
        listener.state();
        startNextSelectedApp();
    }

    /**
     * The generation must match so frames from a replaced stream do not mark the new one as shown.
     */
    public void workspaceRendered(String id, long generation) {
        var stream = workspaceStreams.get(id);
        if (stream == null || stream.generation != generation) return;
        stream.presented = true;
        if (id.equals(displayedWorkspaceID)) streaming = true;
        if (id.equals(activeWorkspaceID)) acknowledgeWorkspace();
        listener.state();
    }

    /**
     * Sent straight through the transport, so it skips the scoping rules in send() and works
     * before input is ready.
     */
    public void requestWorkspaceKeyframe(String id, long generation) {
        var stream = workspaceStreams.get(id);
        if (peer != null && stream != null && stream.generation == generation)
            peer.send(message("keyframe", "workspaceID", id,
                    "streamGeneration", generation));
    }

    /**
     * Marks every stream unshown and rebuilds all renderers; input stays off until the active
     * stream renders and is acknowledged again.
     */
    public void restoreWorkspaceVideo() {
        if (!simultaneousWorkspaces()) return;
        streaming = false;
        inputReady = false;
        for (var stream : workspaceStreams.all()) {
            stream.presented = false;
            listener.configureWorkspaceVideo(stream);
            requestWorkspaceKeyframe(stream.id, stream.generation);
        }
        listener.selectWorkspaceVideo(displayedWorkspaceID);
        listener.state();
    }

    /**
     * For the active workspace, a failure stops audio and queued starts and turns input off; other
     * workspaces only lose their shown mark.
     */
    public void workspaceVideoFailed(String id, long generation, String text) {
        var stream = workspaceStreams.get(id);
        if (stream == null || stream.generation != generation) return;
        stream.presented = false;
        if (id.equals(activeWorkspaceID)) {
            if (audio != null) audio.stop();
            if (microphone != null) microphone.stop();
            pendingApps.clear();
            releaseInput();
            focusRequest = false;
            starting = false;
            inputReady = false;
        }
        listener.error(text + " 可在 App 菜单中重新选择此 App 重试。");
        listener.state();
    }

    /**
     * Input events are dropped unless canInput holds.
     */
    public void input(JSONObject event) { if (canInput()) send(event); }

    /**
     * Returns a token naming the session, workspace, stream generation and window, or null when
     * paste does not apply; pasteScreenshot re-checks the token before sending.
     */
    public String screenshotTargetID() {
        if (!visible || !connected || starting || !canInput()
                || !capabilities.contains("screenshotPasteV1")
                || activeConfiguration == null
                || activeConfiguration.optString("selection").equals("desktop")
                || activeConfiguration.optString("selection").equals("display")) return null;
        // Screenshot paste targets only windows of the listed app bundles.
        long windowID = activeConfiguration.optLong("windowID", -1);
        for (int i = 0; i < windows.length(); i++) {
            JSONObject window = windows.optJSONObject(i);
            if (window == null || window.optLong("id", -2) != windowID) continue;
            String bundleID = window.optString("bundleID");
            if (bundleID.equals("com.openai.chat") || bundleID.equals("com.openai.codex")) {
                return sessionGeneration + ":" + activeWorkspaceID + ":"
                        + streamGeneration + ":" + windowID;
            }
        }
        return null;
    }

    /**
     * Token such as "3:null:0" that changes with any session, workspace or stream switch.
     */
    public String keyboardScope() {
        return sessionGeneration + ":" + activeWorkspaceID + ":" + streamGeneration;
    }

    /**
     * Sends only if the same transport is still active and the target token is unchanged when the
     * screenshot is ready.
     */
    public void pasteScreenshot(byte[] png, String targetID, Consumer<String> error) {
        PeerTransport transport = peer;
        screenshots.send(png,
                () -> transport != null && peer == transport && targetID.equals(screenshotTargetID()),
                json -> send(message("screenshot", "screenshot", json)), error);
    }

    public void invokeAppAction(AppActions.Action action) {
        if (!action.requiresMicrophone()) {
            appActions.invoke(action);
            return;
        }
        if (microphone == null) {
            listener.error("手机麦克风尚未就绪。");
            return;
        }
        // Captures the session so a microphone that becomes ready after a switch does not fire the
        // action.
        int generation = sessionGeneration;
        // Run the action only if the same session is still streaming once the microphone is ready.
        microphone.prepare(() -> {
            if (generation == sessionGeneration && streaming)
                appActions.invokeAfterPreparation(action);
        });
    }

    /**
     * Without usable input the editor is told it is disconnected instead of starting.
     */
    public void beginTextEditing() {
        if (!connected || !canInput()) {
            textEditor.disconnected();
            return;
        }
        textEditor.begin(capabilities.contains("focusedTextV1"), this::input);
    }

    /**
     * Chooses the strongest release the host supports: native release, relative mouse reset, or a
     * pointer up at the center (0.5, 0.5).
     */
    public void releaseInput() {
        if (!sessionReady) return;
        if (capabilities.contains("nativeInput")) send(message("releaseInput"));
        else if (capabilities.contains("relativeMouse")) send(message("mouse", "phase", "reset"));
        else send(message("pointer", "phase", "up", "x", .5, "y", .5));
    }

    /**
     * Also removes the heartbeat and every pending timer, so this client does nothing after
     * closing.
     */
    public void close() {
        disconnect();
        if (files != null) files.close();
        main.removeCallbacksAndMessages(null);
    }
}
