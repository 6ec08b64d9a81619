/*
 * Connects this device to a remote host over an encrypted WebRTC data channel, using a WebSocket
 * signaling service to authenticate, obtain ICE servers and exchange the offer, answer and
 * candidates. Every OkHttp and WebRTC callback is re-posted through execute onto one
 * single-threaded scheduler, so the mutable fields are only touched on that thread. The usual path
 * is connect, open, challenge, welcome, connect or resume, session, begin, then signal messages
 * that apply the answer and candidates until the pipe reports ready. finish tears everything down
 * once, persists the session as ended so later instances replay a disconnect until the service
 * confirms it, and shuts the scheduler down so later posts are dropped.
 */
package com.lorleno.android.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorleno.android.RemoteClient;
import com.lorleno.android.account.AccountSession;
import com.lorleno.android.account.RemoteAuthorization;
import com.lorleno.android.protocol.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * WebRTC data channel transport coordinated over a signaling WebSocket. STUN
 * servers are always used; TURN servers only when the session enables relay.
 */
public final class InternetTransport implements PeerTransport {
    private static final String SIGNALING_URL = "wss://coordination.example/ws";
    /**
     * The welcome message must report exactly this version or handle rejects it.
     */
    private static final int PROTOCOL_VERSION = 3;
    /**
     * One client is shared by every instance; a zero read timeout keeps an idle signaling socket
     * open, the 15-second ping keeps it alive, and disabled redirects keep the socket on the
     * configured endpoint.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
    /**
     * Created lazily once per process by the synchronized factory(Context) method.
     */
    private static PeerConnectionFactory factory;

    private final AccountSession account;
    private final JSONObject permit;
    private final PeerTransport.Listener listener;
    /**
     * Receives a human-readable label for the path of the selected candidate pair.
     */
    private final Consumer<String> route;
    /**
     * Sent only in the first connect message; null when the five-argument constructor is used.
     */
    private final String replacingSessionId;
    /**
     * Snapshot of the signed-in user and device at construction; currentAccount compares the live
     * session against these to detect a sign-out or account switch.
     */
    private final String owner;
    private final String controller;
    /**
     * A single worker thread serializes every task, which is what lets the fields below go without
     * locks; finish shuts it down.
     */
    private final ScheduledThreadPoolExecutor queue = new ScheduledThreadPoolExecutor(1,
            runnable -> new Thread(runnable, "LorleNo-P2P"));
    /**
     * Persisted per user and device, holding session ids this side ended but the service has not
     * yet confirmed.
     */
    private final SharedPreferences journal;
    private final Set<String> ended;
    /**
     * Main data channel; its close callback finishes the whole transport.
     */
    private final RTCDataPipe pipe;
    /**
     * Extra microphone channels, capped at four by audioConnection.
     */
    private final List<RTCDataPipe> audio = new ArrayList<>();
    private final Context context;

    private WebSocket socket;
    private PeerConnection pc;
    /**
     * closed is set once by finish; online spans welcome to loss; authenticating spans challenge
     * to welcome; negotiated is set by the first session message; descriptionSent and remoteSet
     * gate candidate buffering.
     */
    private boolean closed, online, authenticating, negotiated, descriptionSent, remoteSet;
    private boolean relay, established;
    /**
     * retries is the backoff exponent, capped at 5; the two received counters cap signal traffic
     * and are reset by each ICE refresh.
     */
    private int retries, receivedSignals, receivedBytes;
    private ScheduledFuture<?> retry, refresh, replay, signalingDeadline, transportDeadline;
    /**
     * Both buffers hold at most 128 candidates while the matching description is not yet in place.
     */
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();

    public InternetTransport(Context context, AccountSession account, JSONObject permit,
                             PeerTransport.Listener listener, Consumer<String> route) {
        // Delegates with no session to replace.
        this(context, account, permit, listener, route, null);
    }

    public InternetTransport(Context context, AccountSession account, JSONObject permit,
                             PeerTransport.Listener listener, Consumer<String> route,
                             String replacingSessionId) {
        // Keeps the application context so the transport never holds a shorter-lived one.
        this.context = context.getApplicationContext();
        this.account = account;
        this.permit = permit;
        this.listener = listener;
        this.route = route;
        this.replacingSessionId = replacingSessionId;
        owner = account.userId;
        controller = account.deviceId;
        // The preference file name includes owner and controller, so each account and device pair
        // keeps its own journal.
        journal = context.getSharedPreferences("internet-ended-production-" + owner + "-" + controller, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place.
        ended = new HashSet<>(journal.getStringSet("sessions", Collections.emptySet()));
        // Cancelled timers are removed from the queue instead of waiting for their delay to pass.
        queue.setRemoveOnCancelPolicy(true);
        // Wraps the caller's listener so readiness also marks the transport established and
        // cancels the transport deadline.
        pipe = new RTCDataPipe(queue, new PeerTransport.Listener() {
            @Override public void ready() {
                established = true;
                if (transportDeadline != null) transportDeadline.cancel(false);
                Log.i("LorleNoP2P", "Encrypted data channel open");
                listener.ready();
            }
            @Override public void packet(Packet packet) { listener.packet(packet); }
            @Override public void closed(String reason) { listener.closed(reason); }
        }, () -> finish(null));
    }

    /**
     * Synchronized because several instances, each on its own thread, may ask for the factory at
     * once; initialize runs only on first use.
     */
    private static synchronized PeerConnectionFactory factory(Context context) {
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        return factory;
    }

    /* ---------- Signaling connection ---------- */

    public void connect() { execute(this::open); }

    /**
     * After finish shuts the scheduler down, posts are rejected and silently dropped, so late
     * callbacks become no-ops.
     */
    private void execute(Runnable task) {
        try { queue.execute(task); }
        catch (RejectedExecutionException ignored) { }
    }

    /**
     * True only while still signed in as the same user on the same device captured at
     * construction.
     */
    private boolean currentAccount() {
        return account.signedIn && owner.equals(account.userId) && controller.equals(account.deviceId);
    }

    private void open() {
        // A non-null socket means an attempt is already live; a retry firing after close does
        // nothing.
        if (closed || socket != null) return;
        if (!currentAccount()) { finish("Sign in to the same account before connecting."); return; }
        // Each new socket must go through its own challenge before welcome is accepted.
        authenticating = false;
        WebSocket current = HTTP.newWebSocket(new Request.Builder().url(SIGNALING_URL).build(), new WebSocketListener() {
            @Override public void onMessage(WebSocket webSocket, String text) {
                execute(() -> {
                    // Messages from a socket that has since been replaced are ignored.
                    if (closed || socket != webSocket) return;
                    try {
                        // Text over 98304 bytes, malformed JSON or any exception from handle ends
                        // the transport through the catch below.
                        if (text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 96 * 1024) throw new IllegalArgumentException();
                        handle(new JSONObject(text), webSocket);
                    } catch (Exception e) {
                        finish("The coordination service returned an invalid or unauthenticated response.");
                    }
                });
            }
            @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are never part of the protocol, so one from the current socket
                // ends the transport.
                execute(() -> { if (socket == webSocket) finish("Invalid coordination response."); });
            }
            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                // Both a clean close and a failure go to lost, which schedules a reconnect.
                execute(() -> lost(webSocket));
            }
            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                execute(() -> lost(webSocket));
            }
            // Answers the server's close handshake with the same code.
            @Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(code, null); }
        });
        socket = current;
        if (signalingDeadline != null) signalingDeadline.cancel(false);
        // If welcome has not arrived within SIGNALING_HANDSHAKE_MS, the socket is treated as lost
        // and reopened.
        signalingDeadline = queue.schedule(() -> {
            if (!closed && socket == current && !online) lost(current);
        }, RemoteConnectionTiming.SIGNALING_HANDSHAKE_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Backoff after a loss: retries goes 1, 2, 3, 4, 5 and stays at 5, giving delays of 2, 4, 8,
     * 16, 32 and then 32 seconds; welcome resets it to 0.
     */
    private void lost(WebSocket disconnected) {
        if (closed || socket != disconnected) return;
        if (signalingDeadline != null) signalingDeadline.cancel(false);
        // cancel drops the socket at once instead of waiting for a close handshake.
        disconnected.cancel();
        socket = null;
        online = false;
        Log.i("LorleNoP2P", "Signaling unavailable; mediaEstablished=" + established);
        if (!currentAccount()) { finish("Your account authorization ended."); return; }
        retries = Math.min(retries + 1, 5);
        retry = queue.schedule(this::open, 1L << retries, TimeUnit.SECONDS);
    }

    private void sendSignalMessage(JSONObject message) {
        // send returns false when the socket is closing or its outgoing buffer is full, which is
        // handled as a lost connection.
        if (socket != null && !socket.send(message.toString())) lost(socket);
    }

    /**
     * Any exception thrown here finishes the transport through the caller in onMessage.
     */
    private void handle(JSONObject message, WebSocket source) throws Exception {
        String type = message.getString("type");
        String sessionId = permit.getString("session_id");
        // Until welcome, only challenge, welcome and error are accepted.
        if (!online && !List.of("challenge", "welcome", "error").contains(type)) throw new IllegalArgumentException();
        switch (type) {
            case "challenge":
                // Only one challenge per socket, and none after welcome.
                if (authenticating || online) throw new IllegalArgumentException();
                SignalingProtocol.challenge(message, "production");
                authenticating = true;
                // The hello is built asynchronously; both callbacks re-post and re-check that the
                // socket is still source, so a reply meant for an old socket is never sent on a
                // new one.
                account.signalingHello(message.getString("nonce"),
                        hello -> execute(() -> {
                            if (!closed && socket == source && currentAccount()) sendSignalMessage(hello);
                        }),
                        error -> execute(() -> { if (!closed && socket == source) finish(error); }));
                break;
            case "welcome":
                // Welcome needs a prior challenge, the matching protocol version and this device's
                // id.
                if (!authenticating || message.getInt("version") != PROTOCOL_VERSION || !controller.equals(message.getString("deviceId")))
                    throw new IllegalArgumentException();
                online = true;
                retries = 0;
                if (signalingDeadline != null) signalingDeadline.cancel(false);
                // The first welcome asks for a new session and names any session it replaces;
                // after a reconnect, negotiated is true, so it sends resume instead and keeps the
                // existing peer connection.
                sendSignalMessage(new JSONObject()
                        .put("type", negotiated ? "resume" : "connect")
                        .put("remoteSessionId", sessionId)
                        .put("replacingSessionId", negotiated ? null : replacingSessionId));
                // Restarts the replay of unconfirmed ended sessions now that the socket is online.
                if (replay != null) replay.cancel(false);
                replayEnds();
                break;
            case "session":
                // Only one session per transport; its servers build the peer connection once.
                if (negotiated) throw new IllegalArgumentException();
                SignalingProtocol.session(message, permit, controller);
                negotiated = true;
                // Must be set before begin, because configuration reads it to decide whether TURN
                // servers are accepted.
                relay = message.optBoolean("relayEnabled");
                JSONArray servers = message.getJSONArray("iceServers");
                begin(servers);
                scheduleRefresh(message);
                break;
            case "session-resumed":
                if (!sessionId.equals(message.getString("sessionId"))) throw new IllegalArgumentException();
                Log.i("LorleNoP2P", "Existing media signaling resumed");
                break;
            case "signal":
                // Caps signal traffic at 136 messages and 716800 payload characters in total;
                // exceeding either ends the transport.
                if (!negotiated || ++receivedSignals > 136
                        || (receivedBytes += message.getString("payload").length()) > 716800)
                    throw new IllegalArgumentException();
                Object payload = SignalingProtocol.receive(message, permit, controller);
                receive(message.getString("kind"), payload);
                break;
            case "ice":
                // A refresh needs an existing peer connection; it resets the signal caps, applies
                // the new servers and sends an ICE-restart offer.
                if (!sessionId.equals(message.getString("sessionId")) || pc == null) throw new IllegalArgumentException();
                receivedSignals = receivedBytes = 0;
                PeerConnection.RTCConfiguration refreshed = configuration(message.getJSONArray("iceServers"));
                if (!pc.setConfiguration(refreshed)) { finish("Could not refresh the direct connection."); break; }
                describe(true);
                scheduleRefresh(message);
                break;
            case "session-ended":
                String closedSession = message.getString("sessionId");
                // Confirmation from the service removes the id from the journal, which stops
                // replayEnds from announcing it.
                if (ended.remove(closedSession)) journal.edit().putStringSet("sessions", new HashSet<>(ended)).apply();
                // Ends this transport only for its own session, and not when the reason is that
                // signaling went offline.
                if (sessionId.equals(closedSession) && !"signaling-offline".equals(message.optString("reason"))) finish("This remote connection has ended.");
                break;
            case "error":
                if (!SignalingProtocol.errorAppliesTo(message, sessionId, online, established)) break;
                String code = message.optString("code");
                String replacing = message.optString("replacingSessionId");
                // Before the channel opens, peer-busy with a 36-character hex-and-dash id reports
                // busy and finishes without a message; other errors before that finish with text,
                // while afterwards only the four listed authorization codes do.
                if (!established && code.equals("peer-busy") && replacing.matches("[a-fA-F0-9-]{36}")) {
                    listener.busy(replacing);
                    finish(null);
                } else if (!established || List.of("not-authorized", "authorization_revoked", "session-revoked", "invalid-session").contains(code)) {
                    finish(errorText(code));
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /** Keeps announcing ended sessions until the service confirms them with session-ended. */
    private void replayEnds() {
        // Announces one id per run; once session-ended removes it, the next run picks another,
        // until the set is empty.
        if (closed || !online || ended.isEmpty()) return;
        sendSignalMessage(RemoteClient.message("disconnect", "sessionId", ended.iterator().next()));
        // Reschedules only while still online; the next welcome starts the cycle again.
        if (online) replay = queue.schedule(this::replayEnds, 15, TimeUnit.SECONDS);
    }

    /**
     * Maps service error codes to user text; any unlisted code gets the generic unavailable
     * message.
     */
    private static String errorText(String code) {
        switch (code) {
            case "peer-busy", "device-busy":
                return "This computer or device already has a remote connection.";
            case "peer-offline":
                return "This computer is offline. Open LorleNo and enable remote control.";
            case "invalid-session", "not-authorized", "authorization_revoked":
                return "This connection is no longer authorized. Start a new connection.";
            case "rate-limited":
                return "Too many connection attempts. Please wait and try again.";
            default:
                return "The coordination service is unavailable. New connections require internet access.";
        }
    }

    /* ---------- WebRTC ---------- */

    private PeerConnection.RTCConfiguration configuration(JSONArray servers) throws Exception {
        // STUN URLs are always kept, TURN and TURNS only when relay is on; a server left with no
        // accepted URL is skipped with its credentials, so a server listing only turn: URLs is
        // dropped when relay is off.
        List<PeerConnection.IceServer> convertedServers = new ArrayList<>();
        Set<String> servedByAuthority = new HashSet<>();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            JSONArray urls = server.getJSONArray("urls");
            List<String> accepted = new ArrayList<>();
            for (int j = 0; j < urls.length(); j++) {
                String value = urls.getString(j);
                if (value.startsWith("stun:") || (relay && (value.startsWith("turn:") || value.startsWith("turns:")))) {
                    accepted.add(value);
                    servedByAuthority.add(value);
                }
            }
            if (accepted.isEmpty()) continue;
            convertedServers.add(PeerConnection.IceServer.builder(accepted)
                    .setUsername(server.optString("username"))
                    .setPassword(server.optString("credential"))
                    .createIceServer());
        }
        // Adds two fixed public STUN servers unless the service already listed the same URL.
        for (String fallback : List.of("stun:stun.cloudflare.com:3478", "stun:stun.l.google.com:19302")) {
            if (!servedByAuthority.contains(fallback)) {
                convertedServers.add(PeerConnection.IceServer.builder(fallback).createIceServer());
            }
        }
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(convertedServers);
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Continual gathering lets new candidates appear after network changes, and these are sent
        // as they arrive.
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        return configuration;
    }

    private void begin(JSONArray servers) throws Exception {
        // Counts from the session message; cancelled by the pipe's ready callback.
        transportDeadline = queue.schedule(() -> {
            if (!closed && !established) finish("A direct connection could not be established. Check UDP/firewall access or try another network.");
        }, RemoteConnectionTiming.TRANSPORT_HANDSHAKE_MS, TimeUnit.MILLISECONDS);
        pc = factory(context).createPeerConnection(configuration(servers), new PeerConnection.Observer() {
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                execute(() -> {
                    Log.i("LorleNoP2P", "ICE state=" + state);
                    // The message depends on relay, since without TURN a blocked direct path
                    // cannot fall back.
                    if (state == PeerConnection.IceConnectionState.FAILED) {
                        finish(relay ? "The network connection failed. Please reconnect."
                                : "This network may block direct P2P. Try another network; relay is unavailable.");
                    }
                });
            }

            @Override public void onIceCandidate(IceCandidate candidate) {
                execute(() -> {
                    if (closed) return;
                    Log.i("LorleNoP2P", "Local candidate type=" + candidateType(candidate.sdp));
                    // Candidates found before the offer is sent are buffered, up to 128 with later
                    // ones dropped, and flushed right after the offer.
                    if (descriptionSent) emit(candidate);
                    else if (localCandidates.size() < 128) localCandidates.add(candidate);
                });
            }

            // Channels opened by the remote side are closed at once; only locally created channels
            // are used.
            @Override public void onDataChannel(DataChannel incoming) { execute(() -> { incoming.close(); incoming.dispose(); }); }
            @Override public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
                execute(() -> {
                if (closed) return;
                String local = candidateType(event.local.sdp);
                String remote = candidateType(event.remote.sdp);
                Log.i("LorleNoP2P", "Selected candidate pair=" + local + "/" + remote);
                // Labels the route as relay if either end of the selected pair is a relay
                // candidate.
                route.accept(local.equals("relay") || remote.equals("relay") ? "Encrypted relay" : "Direct P2P");
                });
            }

            @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
            @Override public void onIceConnectionReceivingChange(boolean receiving) { }
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onRenegotiationNeeded() {}
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
        });
        // Either failure throws back into handle, which ends the transport.
        if (pc == null) throw new IllegalStateException();
        DataChannel channel = pc.createDataChannel("lorleno", new DataChannel.Init());
        if (channel == null) throw new IllegalStateException();
        // The channel is created before the offer so that the offer includes the data channel.
        pipe.attach(channel);
        describe(false);
    }

    private void describe(boolean restart) {
        if (closed || pc == null) return;
        // Resetting this makes candidates gathered during an ICE restart wait until the new offer
        // has been sent.
        descriptionSent = false;
        MediaConstraints constraints = new MediaConstraints();
        if (restart) constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        pc.createOffer(new SDP() {
            @Override public void onCreateSuccess(SessionDescription description) {
                execute(() -> {
                    if (closed) return;
                    pc.setLocalDescription(new SDP() {
                        @Override public void onSetSuccess() {
                            execute(() -> {
                                if (closed) return;
                                // The offer is sent before any buffered candidate so the remote
                                // side receives them in that order.
                                signal("offer", RemoteClient.message("offer", "sdp", description.description));
                                descriptionSent = true;
                                for (IceCandidate candidate : localCandidates) emit(candidate);
                                localCandidates.clear();
                            });
                        }
                        @Override public void onSetFailure(String reason) {
                            execute(() -> finish("Could not establish the direct connection."));
                        }
                    }, description);
                });
            }
            @Override public void onCreateFailure(String reason) {
                execute(() -> finish("Could not create the direct connection."));
            }
        }, constraints);
    }

    private void signal(String kind, Object payload) {
        try {
            // The payload is encoded, then authenticated with a MAC over the session, this device,
            // the host device, the kind and the encoded text, all taken from the permit.
            String encrypted = RemoteAuthorization.encode(payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            String session = permit.getString("session_id");
            String mac = SignalingProtocol.mac(permit.getString("signaling_secret"),
                    SignalingProtocol.signalText(session, controller, permit.getString("host_device_id"), kind, encrypted));
            sendSignalMessage(new JSONObject().put("type", "signal").put("sessionId", session).put("kind", kind).put("payload", encrypted).put("mac", mac));
        } catch (Exception e) { finish("Could not authenticate the direct connection."); }
    }

    private void emit(IceCandidate candidate) {
        signal("candidate", RemoteClient.message("unused", "candidate", candidate.sdp,
                "sdpMid", candidate.sdpMid == null ? JSONObject.NULL : candidate.sdpMid,
                "sdpMLineIndex", candidate.sdpMLineIndex));
    }

    /**
     * Unknown kinds throw, which ends the transport.
     */
    private void receive(String kind, Object payload) throws Exception {
        if (closed || pc == null) return;
        if (kind.equals("answer")) {
            JSONObject answer = (JSONObject) payload;
            // Candidates arriving while the answer is being applied are buffered, then added in
            // arrival order once it succeeds.
            remoteSet = false;
            pc.setRemoteDescription(new SDP() {
                @Override public void onSetSuccess() {
                    execute(() -> {
                        if (closed) return;
                        remoteSet = true;
                        for (IceCandidate buffered : remoteCandidates) pc.addIceCandidate(buffered);
                        remoteCandidates.clear();
                    });
                }
                @Override public void onSetFailure(String reason) {
                    execute(() -> finish("Could not verify the direct connection response."));
                }
            }, new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")));
        } else if (kind.equals("candidate")) {
            // A JSON null candidate is ignored.
            if (payload == JSONObject.NULL) return;
            JSONObject candidate = (JSONObject) payload;
            IceCandidate parsed = new IceCandidate(candidate.isNull("sdpMid") ? null : candidate.getString("sdpMid"),
                    candidate.getInt("sdpMLineIndex"), candidate.getString("candidate"));
            if (remoteSet) pc.addIceCandidate(parsed);
            else {
                // A 129th buffered remote candidate throws, ending the transport.
                if (remoteCandidates.size() >= 128) throw new IllegalArgumentException();
                remoteCandidates.add(parsed);
            }
        } else throw new IllegalArgumentException();
    }

    private void scheduleRefresh(JSONObject message) {
        if (refresh != null) refresh.cancel(false);
        if (!relay || !message.has("expiresAt")) return;
        // Refreshes 120 seconds before expiry with a 60-second minimum: expiresAt 600 seconds
        // ahead gives 480 seconds, 100 ahead gives 60.
        long delay = Math.max(60, message.optLong("expiresAt") - (System.currentTimeMillis() / 1000) - 120);
        refresh = queue.schedule(() -> {
            // The service answers this request with an ice message, handled above.
            if (!closed && online) sendSignalMessage(RemoteClient.message("ice", "sessionId", permit.optString("session_id")));
        }, delay, TimeUnit.SECONDS);
    }

    private static String candidateType(String description) {
        // Returns the token after typ, so a description containing "typ srflx raddr" gives srflx;
        // anything else gives unknown.
        String[] parts = description.split(" ");
        for (int i = 0; i + 1 < parts.length; i++) {
            if (parts[i].equals("typ") && List.of("host", "srflx", "prflx", "relay").contains(parts[i + 1]))
                return parts[i + 1];
        }
        return "unknown";
    }

    /* ---------- Transport façade ---------- */

    public PeerTransport audioConnection(PeerTransport.Listener listener) {
        // The one-element array lets the close callback refer to the pipe being constructed, so
        // closing removes exactly that pipe from audio.
        final RTCDataPipe[] holder = new RTCDataPipe[1];
        RTCDataPipe channel = new RTCDataPipe(queue, listener, () -> audio.remove(holder[0]));
        holder[0] = channel;
        execute(() -> {
            // Opens only after the main channel is up and while fewer than four microphone
            // channels exist; otherwise the returned pipe is failed.
            if (closed || !established || audio.size() >= 4) {
                channel.fail("The encrypted microphone channel is unavailable.");
                return;
            }
            DataChannel data = pc.createDataChannel("lorleno-audio", new DataChannel.Init());
            if (data == null) {
                channel.fail("Could not open the encrypted microphone channel.");
                return;
            }
            audio.add(channel);
            channel.attach(data);
        });
        return channel;
    }
    @Override public void send(JSONObject message) { pipe.send(message); }
    @Override public void sendAudio(byte[] payload) { pipe.sendAudio(payload); }
    /**
     * Closing is posted so it runs on the scheduler thread like every other state change.
     */
    @Override public void close() { execute(() -> finish(null)); }

    /**
     * Runs at most once; timers are cancelled first so none of them can reopen the socket during
     * teardown.
     */
    private void finish(String reason) {
        if (closed) return;
        closed = true;
        if (retry != null) retry.cancel(false);
        if (refresh != null) refresh.cancel(false);
        if (replay != null) replay.cancel(false);
        if (signalingDeadline != null) signalingDeadline.cancel(false);
        if (transportDeadline != null) transportDeadline.cancel(false);
        String session = permit.optString("session_id");
        ended.add(session);
        // commit writes synchronously, so the ended session is persisted before the disconnect is
        // sent and before the scheduler stops.
        journal.edit().putStringSet("sessions", new HashSet<>(ended)).commit();
        if (online) sendSignalMessage(RemoteClient.message("disconnect", "sessionId", session));
        if (socket != null) { socket.close(1000, null); socket = null; }
        online = false;
        pipe.fail(reason);
        // Iterates over a copy so that any removal from audio by a pipe's close callback cannot
        // disturb the loop.
        for (RTCDataPipe channel : new ArrayList<>(audio)) channel.fail(null);
        audio.clear();
        if (pc != null) { pc.close(); pc.dispose(); pc = null; }
        // After shutdown, execute drops new tasks, and tasks that still run check closed first.
        queue.shutdown();
    }

    /**
     * No-op base so each anonymous observer overrides only the callbacks it needs.
     */
    private abstract static class SDP implements SdpObserver {
        @Override public void onSetSuccess() {}
        @Override public void onSetFailure(String error) {}
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onCreateFailure(String error) {}
    }
}
