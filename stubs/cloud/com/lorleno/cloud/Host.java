// Stand-in for the desktop program LorleNo controls (the host), part of the stand-in program (see
// Cloud). A plain stand-in: it listens on the LAN port with TLS and the pre-shared key of a 6-digit
// code it prints, proves itself with its own Ed25519 key, checks the ticket the account part issued,
// and then answers as a computer would: a catalog of a few windows and one display, workspaces with
// small synthetic H.264 access units as video, and every input printed on its output.
package com.lorleno.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.tls.PSKTlsServer;
import org.bouncycastle.tls.TlsPSKIdentityManager;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import com.lorleno.android.protocol.Packet;
import com.lorleno.android.protocol.Pairing;

import org.json.JSONArray;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.json.JSONObject;

public final class Host {
    public static final int PORT = 9876;
    static final String[] CAPABILITIES = {"multiAppV1", "multiAppStreamingV1", "multiAppFourV1", "displayMirrorV1",
            "appPanelsV1", "streamTuning", "relativeMouse", "nativeInput", "workspaceTasksV1", "fileTransferV1",
            "fileTransferDirectoriesV1", "gitRepositoriesV1", "gitMobileControllersV1", "gitCloneV1", "focusedTextV1", "appActionsV1",
            "screenshotPasteV1", "remoteMicrophoneV1", "systemAudioV1"};

    public final String name, code, publicKey, deviceID;
    private final Cloud cloud;
    private final Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(Cloud.RANDOM);
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private ServerSocket server;
    /** The session that holds the computer now, if any. */
    private volatile Session active;

    private final HostGit git;
    private final HostFiles files;

    public Host(Cloud cloud, String account, String name, java.io.File repositories, java.io.File shared) {
        this.cloud = cloud;
        this.name = name;
        git = new HostGit(repositories);
        files = new HostFiles(shared, this::log);
        code = String.format("%06d", Cloud.RANDOM.nextInt(1_000_000));
        publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(key.generatePublicKey().getEncoded());
        deviceID = cloud.accounts.registerHost(account, publicKey, name).id;
    }

    public void start(InetAddress address) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, PORT));
        log("\"" + name + "\" listening on " + address.getHostAddress() + ":" + PORT + " · code " + code);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "host-link").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "host-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        if (server != null) server.close();
        clock.shutdownNow();
    }

    /** Git's own steps go to the output only. */
    static void quiet(String text) {
        System.out.println("[host] " + text);
    }

    /** What the host did and saw, in order, as it prints it. */
    public final List<String> events = new CopyOnWriteArrayList<>();

    void log(String text) {
        events.add(text);
        System.out.println("[host] " + text);
    }

    /** One frame as the phone's Packet reads it: length, kind, payload. */
    private static byte[] frame(int kind, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 5);
        new Packet(kind, payload).write(frame);
        return frame.toByteArray();
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            socket.setTcpNoDelay(true);
            byte[] psk = Pairing.key(code);
            TlsServerProtocol tls = new TlsServerProtocol(socket.getInputStream(), socket.getOutputStream());
            tls.accept(new PSKTlsServer(new BcTlsCrypto(Cloud.RANDOM), new TlsPSKIdentityManager() {
                @Override public byte[] getHint() { return null; }
                @Override public byte[] getPSK(byte[] identity) {
                    return Arrays.equals(identity, Pairing.IDENTITY) ? psk : null;
                }
            }));
            OutputStream output = tls.getOutputStream();
            session = new Session(socket::close, (kind, payload) -> {
                output.write(frame(kind, payload));
                output.flush();
            }, Accounts.ORIGIN);
            InputStream input = tls.getInputStream();
            while (true) {
                Packet packet = Packet.read(input);
                if (packet.kind == Packet.CONTROL) session.receive(new JSONObject(new String(packet.payload, StandardCharsets.UTF_8)));
                else session.audio(packet.payload);
            }
        } catch (Exception ended) {
            if (session == null) log("a connection was refused: " + ended.getClass().getSimpleName() + " (wrong code?)");
        } finally {
            if (session != null) session.end();
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /** The session id that holds the computer, unless a takeover names it; null when it is free. */
    public String busyWith(String replacing) {
        Session holder = active;
        return holder == null || holder.sessionID.equals(replacing) ? null : holder.sessionID;
    }

    private final Map<String, PeerConnection> links = new java.util.concurrent.ConcurrentHashMap<>();
    private Signaling signaling;

    /** An internet session: the phone's data channels come over a peer connection. */
    void internet(Accounts.Permit permit, Signaling signaling) {
        this.signaling = signaling;
        PeerConnection connection = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(
                new PeerConnection.RTCConfiguration(List.of()), new PeerConnection.Observer() {
                    @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
                    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { log("internet link " + state.name().toLowerCase()); }
                    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
                    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
                    @Override public void onIceCandidate(IceCandidate candidate) {}
                    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
                    @Override public void onAddStream(MediaStream stream) {}
                    @Override public void onRemoveStream(MediaStream stream) {}
                    @Override public void onDataChannel(DataChannel channel) { attach(channel); }
                    @Override public void onRenegotiationNeeded() {}
                });
        PeerConnection old = links.put(permit.sessionID, connection);
        if (old != null) old.close();
    }

    /** The phone's offer gets an answer; its candidate says where to reach it. */
    void signal(Accounts.Permit permit, String kind, String payload) throws Exception {
        PeerConnection connection = links.get(permit.sessionID);
        if (connection == null || payload.equals("null")) return;
        JSONObject signal = new JSONObject(payload);
        SessionDescription[] answer = new SessionDescription[1];
        SdpObserver result = new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) { answer[0] = description; }
            @Override public void onSetSuccess() {}
            @Override public void onCreateFailure(String error) { log("could not answer: " + error); }
            @Override public void onSetFailure(String error) { log("could not answer: " + error); }
        };
        if (kind.equals("offer")) {
            connection.setRemoteDescription(result, new SessionDescription(SessionDescription.Type.OFFER, signal.getString("sdp")));
            connection.createAnswer(result, new MediaConstraints());
            connection.setLocalDescription(result, answer[0]);
            signaling.toPhone(permit, "answer", new JSONObject().put("type", "answer").put("sdp", answer[0].description));
        } else if (kind.equals("candidate")) {
            connection.addIceCandidate(new IceCandidate(signal.isNull("sdpMid") ? null : signal.getString("sdpMid"),
                    signal.getInt("sdpMLineIndex"), signal.getString("candidate")));
        }
    }

    /** A data channel the phone opened: "lorleno" for control, "lorleno-audio" for sound. */
    private void attach(DataChannel channel) {
        Session session = new Session(channel::close, (kind, payload) -> {
            byte[] frame = frame(kind, payload);
            for (int offset = 0; offset < frame.length; offset += 16 * 1024) {
                int length = Math.min(16 * 1024, frame.length - offset);
                if (!channel.send(new DataChannel.Buffer(ByteBuffer.wrap(frame, offset, length), true))) throw new IOException("closed");
            }
        }, "https://api.remote-service.example");
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        channel.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long previous) {}
            @Override public void onStateChange() { if (channel.state() == DataChannel.State.CLOSED) session.end(); }
            @Override public void onMessage(DataChannel.Buffer buffer) {
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                pending.writeBytes(bytes);
                byte[] all = pending.toByteArray();
                int at = 0;
                try {
                    while (all.length - at >= 5 && all.length - at - 4 >= ByteBuffer.wrap(all, at, 4).getInt()) {
                        int length = ByteBuffer.wrap(all, at, 4).getInt();
                        byte[] payload = Arrays.copyOfRange(all, at + 5, at + 4 + length);
                        if (all[at + 4] == 1) session.receive(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
                        else session.audio(payload);
                        at += 4 + length;
                    }
                } catch (Exception broken) {
                    channel.close();
                }
                pending.reset();
                pending.write(all, at, all.length - at);
            }
        });
    }

    /** Where a session's frames go: the TLS link on the LAN, a data channel over the internet. */
    interface Link { void frame(int kind, byte[] payload) throws IOException; }

    /** Something that closes. */
    interface Closer { void close() throws IOException; }

    /** One phone's control link, or one of its audio links. */
    final class Session {
        final Closer socket;
        final Link output;
        /** The origin the host proof names: the account service on the LAN, the remote service online. */
        final String origin;
        final Map<String, JSONObject> workspaces = new LinkedHashMap<>();
        String controller, connectionNonce, challengeNonce, sessionID, activeID, audioToken;
        /** A side link: the phone's microphone or the computer's audio, once attached. */
        String channel;
        long microphoneBytes;
        final Map<String, ByteArrayOutputStream> pastes = new LinkedHashMap<>();
        long generation = 1, nextStream = 1;
        boolean welcomed;
        java.util.concurrent.ScheduledFuture<?> frames;

        Session(Closer socket, Link output, String origin) {
            this.socket = socket;
            this.output = output;
            this.origin = origin;
        }

        synchronized void send(JSONObject message) throws IOException {
            frame(1, message.toString().getBytes(StandardCharsets.UTF_8));
        }

        synchronized void frame(int kind, byte[] payload) throws IOException {
            output.frame(kind, payload);
        }

        void receive(JSONObject message) throws Exception {
            String type = message.optString("type");
            if (type.equals("microphoneAttach") || type.equals("audioAttach")) { attach(type, message); return; }
            if (!welcomed && !type.equals("accountHello") && !type.equals("accountAuthorize") && !type.equals("ping")) return;
            switch (type) {
                case "accountHello" -> challenge(message.getJSONObject("remoteAuth"));
                case "accountAuthorize" -> authorize(message.getJSONObject("remoteAuth"));
                case "hello" -> log("phone " + message.optString("deviceName") + " says hello");
                case "ping" -> send(new JSONObject().put("type", "pong").put("pingID", message.opt("pingID")));
                case "catalog" -> catalog();
                case "workspace" -> workspace(message.getJSONObject("workspace"));
                case "keyframe" -> {
                    JSONObject workspace = workspaces.get(message.optString("workspaceID"));
                    if (workspace != null) video(workspace, true);
                }
                case "launchApp" -> log("launch app " + message.optString("text"));
                case "file" -> files.handle(message.getJSONObject("file"), reply -> {
                    try { send(new JSONObject().put("type", "file").put("file", reply)); } catch (Exception closed) { }
                });
                case "git" -> git(message.getJSONObject("git"));
                case "focusedText" -> focusedText(message.getJSONObject("focusedText"));
                case "appActions" -> appActions(message.getJSONObject("appActions"));
                case "screenshot" -> screenshot(message.getJSONObject("screenshot"));
                case "text" -> log("typed \"" + message.optString("text") + "\"");
                case "disconnect" -> socket.close();
                case "pong" -> { }
                default -> log("input " + type + " " + inputText(message));
            }
        }

        private String inputText(JSONObject message) {
            StringBuilder text = new StringBuilder();
            for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("type")) text.append(key).append('=').append(message.opt(key)).append(' ');
            }
            return text.toString().strip();
        }

        private void challenge(JSONObject hello) throws Exception {
            controller = hello.getString("controllerDeviceID");
            connectionNonce = hello.getString("connectionNonce");
            challengeNonce = Cloud.token(32);
            String text = String.join("\n", "VibeDeskHost/1", "production", origin, deviceID, publicKey,
                    connectionNonce, challengeNonce, "1");
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, key);
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            signer.update(bytes, 0, bytes.length);
            String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(signer.generateSignature());
            send(new JSONObject().put("type", "accountChallenge").put("remoteAuth", new JSONObject().put("hostDeviceID", deviceID)
                    .put("hostPublicKey", publicKey).put("connectionNonce", connectionNonce).put("hostChallengeNonce", challengeNonce)
                    .put("codeVersion", 1).put("signature", signature)));
            if (hello.has("replacingSessionID")) takeover = hello.getString("replacingSessionID");
        }

        private String takeover;

        private void authorize(JSONObject request) throws Exception {
            Accounts.Permit permit = cloud.accounts.tickets.get(request.optString("ticket"));
            String refusal = null;
            if (permit == null || permit.used || !permit.hostID.equals(deviceID) || !permit.controllerID.equals(controller)
                    || !permit.nonce.equals(connectionNonce) || !challengeNonce.equals(request.optString("hostChallengeNonce"))) refusal = "ticket_expired";
            else if (!code.equals(request.optString("code"))) refusal = "invalid_code";
            Session holder = active;
            if (refusal == null && holder != null && holder != this && !holder.sessionID.equals(takeover)) {
                log("busy: refused a second phone while session " + holder.sessionID.substring(0, 8) + " runs");
                send(new JSONObject().put("type", "accountDenied").put("remoteAuth", new JSONObject()
                        .put("errorCode", "host_busy").put("replacingSessionID", holder.sessionID)));
                return;
            }
            if (refusal != null) {
                log("refused: " + refusal);
                send(new JSONObject().put("type", "accountDenied").put("remoteAuth", new JSONObject().put("errorCode", refusal)));
                return;
            }
            if (holder != null && holder != this) {
                log("taken over from session " + holder.sessionID.substring(0, 8));
                holder.socket.close();
            }
            permit.used = true;
            sessionID = permit.sessionID;
            active = this;
            welcomed = true;
            JSONArray capabilities = new JSONArray();
            for (String capability : CAPABILITIES) capabilities.put(capability);
            audioToken = Cloud.token(32);
            send(new JSONObject().put("type", "welcome").put("version", 1).put("deviceName", name).put("capabilities", capabilities)
                    .put("remoteAuth", new JSONObject().put("sessionID", sessionID).put("hostDeviceID", deviceID).put("controllerDeviceID", controller))
                    .put("audioToken", audioToken));
            log("welcomed phone " + controller.substring(0, 8) + " in session " + sessionID.substring(0, 8));
        }

        private void catalog() throws Exception {
            send(new JSONObject().put("type", "catalog").put("windows", Desktop.windows()).put("displays", Desktop.displays()));
            for (int i = 0; i < Desktop.windows().length(); i++) {
                String bundle = Desktop.windows().getJSONObject(i).getString("bundleID");
                send(new JSONObject().put("type", "appIcon").put("iconBundleID", bundle).put("iconPNG", Desktop.icon(i)));
            }
        }

        /** Workspaces are the apps and displays open on the phone; each streams on its own. */
        private void workspace(JSONObject request) throws Exception {
            String op = request.optString("op");
            switch (op) {
                case "create" -> {
                    JSONObject configuration = request.getJSONObject("configuration");
                    String id = "w" + nextStream;
                    JSONObject size = configuration.optJSONObject("size");
                    int width = size == null ? 1280 : size.optInt("width", 1280), height = size == null ? 800 : size.optInt("height", 800);
                    JSONObject window = Desktop.window(configuration.optLong("windowID", -1));
                    JSONObject workspace = new JSONObject().put("id", id)
                            .put("name", window != null ? window.getString("appName") : "Display")
                            .put("configuration", configuration).put("size", new JSONObject().put("width", width).put("height", height))
                            .put("streamGeneration", nextStream++)
                            .put("encoding", new JSONObject().put("codec", "h264").put("width", width).put("height", height));
                    if (window != null) workspace.put("processID", window.getLong("processID"));
                    workspaces.put(id, workspace);
                    activeID = id;
                    generation++;
                    log("opened " + workspace.getString("name") + " as workspace " + id);
                }
                case "activate" -> { activeID = request.getString("id"); generation++; log("switched to workspace " + activeID); }
                case "remove" -> {
                    workspaces.remove(request.getString("id"));
                    log("closed workspace " + request.getString("id"));
                    if (request.getString("id").equals(activeID)) activeID = workspaces.isEmpty() ? null : workspaces.keySet().iterator().next();
                    generation++;
                }
                case "stop" -> { workspaces.clear(); activeID = null; generation++; log("stopped streaming"); }
                case "ready" -> { log("workspace " + request.optString("id") + " shows video"); return; }
                default -> { return; }
            }
            JSONArray list = new JSONArray();
            for (JSONObject workspace : workspaces.values()) list.put(workspace);
            JSONObject state = new JSONObject().put("op", "state").put("requestID", request.optString("requestID"))
                    .put("workspaces", list).put("generation", generation);
            state.put("activeID", activeID == null ? JSONObject.NULL : activeID);
            send(new JSONObject().put("type", "workspace").put("workspace", state));
            if (op.equals("create")) video(workspaces.get(activeID), true);
            if (frames == null) frames = clock.scheduleAtFixedRate(this::tick, 200, 200, TimeUnit.MILLISECONDS);
        }

        private void tick() {
            try {
                for (JSONObject workspace : workspaces.values()) video(workspace, false);
            } catch (Exception ended) {
                frames.cancel(false);
            }
        }

        /** One access unit for the workspace's stream, after its 4-byte stream generation. */
        private void video(JSONObject workspace, boolean key) throws IOException {
            byte[] unit = Desktop.accessUnit(key);
            ByteBuffer packet = ByteBuffer.allocate(4 + unit.length).putInt((int) workspace.optLong("streamGeneration")).put(unit);
            frame(2, packet.array());
        }

        /** Prompts git is waiting on, by prompt id, until the phone answers them. */
        private final Map<String, java.util.concurrent.CompletableFuture<String>> prompts = new java.util.concurrent.ConcurrentHashMap<>();
        private final java.util.concurrent.ExecutorService gitWork = Executors.newSingleThreadExecutor();

        /** Git runs off the link's thread, so answers to its prompts can still come in. */
        private void git(JSONObject request) throws Exception {
            if (request.optString("op").equals("authResponse")) {
                var waiting = prompts.remove(request.optString("promptID"));
                if (waiting != null) waiting.complete(request.optBoolean("cancelled") || request.isNull("secret") ? null : request.optString("secret"));
                return;
            }
            log("git " + request.optString("op"));
            String requestID = request.optString("requestID");
            gitWork.execute(() -> {
                try {
                    JSONObject reply = git.handle(request, prompt -> {
                        String promptID = java.util.UUID.randomUUID().toString();
                        var answer = new java.util.concurrent.CompletableFuture<String>();
                        prompts.put(promptID, answer);
                        try {
                            log("git asks: " + prompt.strip());
                            send(new JSONObject().put("type", "git").put("git", new JSONObject().put("op", "authPrompt")
                                    .put("requestID", requestID).put("promptID", promptID).put("prompt", prompt)));
                            String secret = answer.get(610, TimeUnit.SECONDS);
                            if (secret == null) throw new IOException("Cancelled.");
                            return secret;
                        } catch (IOException cancelled) {
                            throw cancelled;
                        } catch (Exception unanswered) {
                            throw new IOException("No answer from the phone.");
                        }
                    });
                    send(new JSONObject().put("type", "git").put("git", reply));
                } catch (Exception closed) {
                    log("git reply lost: " + closed.getMessage());
                }
            });
        }

        /** Replies about the app in focus carry its workspace and focus generation. */
        private void sendScoped(String type, JSONObject inner) throws Exception {
            JSONObject message = new JSONObject().put("type", type).put(type, inner);
            if (activeID != null) message.put("workspaceID", activeID).put("streamGeneration", generation);
            send(message);
        }

        private String field = "Dear team,";

        private void focusedText(JSONObject request) throws Exception {
            String id = request.optString("id");
            switch (request.optString("op")) {
                case "begin" -> sendScoped("focusedText", new JSONObject().put("op", "snapshot").put("id", id).put("text", field).put("canReplace", true));
                case "send" -> {
                    field = request.optBoolean("replace") ? request.optString("text") : field + request.optString("text");
                    log("focused text is now \"" + field + "\"");
                    sendScoped("focusedText", new JSONObject().put("op", "result").put("id", id).put("status", "ok"));
                }
                default -> { }
            }
        }

        private final java.util.Set<String> answered = new java.util.HashSet<>();

        /** The ChatGPT window offers dictation, voice chat and, until answered, an approval. */
        private void appActions(JSONObject request) throws Exception {
            JSONObject workspace = activeID == null ? null : workspaces.get(activeID);
            boolean chat = workspace != null && workspace.getString("name").equals("ChatGPT");
            if (request.optString("op").equals("invoke")) {
                log("app action " + request.optString("operation") + " answered");
                answered.add(request.optString("id"));
                sendScoped("appActions", new JSONObject().put("op", "result").put("id", request.optString("id")).put("status", "ok"));
            }
            JSONArray actions = new JSONArray();
            if (chat) {
                actions.put(new JSONObject().put("id", "dictate").put("operation", "startDictation").put("title", "Dictate"));
                actions.put(new JSONObject().put("id", "voice").put("operation", "startVoiceChat").put("title", "Voice chat"));
                if (!answered.contains("allow-command"))
                    actions.put(new JSONObject().put("id", "allow-command").put("operation", "allowConversation").put("title", "Allow")
                            .put("label", "Allow running \"npm test\"").put("approval", true));
            }
            sendScoped("appActions", new JSONObject().put("op", "snapshot").put("actions", actions));
        }

        /** A pasted screenshot arrives in chunks, is checked against its hash and put in the chat. */
        private void screenshot(JSONObject request) throws Exception {
            String id = request.optString("id");
            switch (request.optString("op")) {
                case "begin" -> pastes.put(id, new ByteArrayOutputStream());
                case "chunk" -> { if (pastes.containsKey(id)) pastes.get(id).writeBytes(Base64.getDecoder().decode(request.getString("data"))); }
                case "commit" -> {
                    ByteArrayOutputStream png = pastes.remove(id);
                    byte[] bytes = png == null ? new byte[0] : png.toByteArray();
                    String hash = java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                    boolean ok = hash.equals(request.optString("hash"));
                    java.awt.image.BufferedImage image = ok ? javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes)) : null;
                    log(ok ? "screenshot pasted into ChatGPT: " + bytes.length + " bytes PNG " + (image == null ? "?" : image.getWidth() + "×" + image.getHeight())
                            : "screenshot refused: the hash does not match");
                    sendScoped("screenshot", new JSONObject().put("op", "result").put("id", id).put("status", ok ? "ok" : "failed")
                            .put("text", ok ? "Pasted." : "The screenshot arrived damaged."));
                }
                default -> { }
            }
        }

        /** A side link joins the session whose token it names. */
        private void attach(String type, JSONObject message) throws Exception {
            Session owner = active;
            if (owner == null || owner.audioToken == null || !owner.audioToken.equals(message.optString("audioToken"))) {
                send(new JSONObject().put("type", "error").put("text", "This audio channel is not authorized."));
                socket.close();
                return;
            }
            welcomed = true;
            if (type.equals("microphoneAttach")) {
                channel = "microphone";
                String id = message.getJSONObject("microphone").getString("id");
                // Ready, but no demand: the phone sends sound while an app action it prepared runs.
                send(new JSONObject().put("microphone", new JSONObject().put("id", id).put("op", "ready")));
                log("microphone attached");
                frames = clock.scheduleAtFixedRate(() -> {
                    try { send(new JSONObject().put("type", "pong")); } catch (Exception closed) { frames.cancel(false); }
                    if (microphoneBytes > 0) log("microphone: " + microphoneBytes + " bytes received");
                }, 1, 1, TimeUnit.SECONDS);
            } else {
                channel = "audio";
                send(new JSONObject().put("type", "audioReady"));
                log("computer audio attached");
                frames = clock.scheduleAtFixedRate(this::tone, 0, 20, TimeUnit.MILLISECONDS);
            }
        }

        private long sample;

        /** 20 ms of a 440 Hz tone, 48 kHz stereo 16-bit, as the computer's sound. */
        private void tone() {
            ByteBuffer pcm = ByteBuffer.allocate(960 * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 960; i++, sample++) {
                short value = (short) (Math.sin(2 * Math.PI * 440 * sample / 48_000.0) * 6000);
                pcm.putShort(value).putShort(value);
            }
            try { frame(2, pcm.array()); } catch (IOException closed) { frames.cancel(false); }
        }

        void audio(byte[] pcm) {
            if ("microphone".equals(channel)) microphoneBytes += pcm.length;
        }

        void end() {
            gitWork.shutdownNow();
            prompts.values().forEach(waiting -> waiting.complete(null));
            if (channel != null) log(channel + " channel closed" + (channel.equals("microphone") ? " after " + microphoneBytes + " bytes" : ""));
            if (frames != null) frames.cancel(false);
            if (active == this) {
                active = null;
                log("session " + (sessionID == null ? "?" : sessionID.substring(0, 8)) + " ended");
            }
        }
    }
}
