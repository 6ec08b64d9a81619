// Stand-in for WebRTC's org.webrtc (its Android library is native and does not load on the JVM).
// Only the members LorleNo calls. Data channels really carry bytes: the offering side listens on a
// loopback TCP port that its offer and ICE candidate name, and the answering side connects to it.
package org.webrtc;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One peer link over loopback TCP. Each frame on the socket is: type byte, channel id, binary flag,
 * length, bytes. OPEN names a new channel by its label, MESSAGE carries one message, CLOSE ends a
 * channel. The offerer numbers its channels even, the answerer odd, so the two never clash.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(List.of(url)); }
        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";
            Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    }

    static final int OPEN = 1, MESSAGE = 2, CLOSE = 3;
    private final Observer observer;
    private final Map<Integer, DataChannel> channels = new ConcurrentHashMap<>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> new Thread(task, "webrtc-stand-in-send"));
    private ServerSocket server;
    private Socket socket;
    private DataOutputStream output;
    private Boolean offerer;
    private int nextId;
    private boolean connecting, closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * This stub ignores the configuration and always returns true, whereas WebRTC applies it and
     * can return false when it is rejected.
     */
    public boolean setConfiguration(RTCConfiguration configuration) {
        return true;
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        int id = 2 * nextId++ + (Boolean.FALSE.equals(offerer) ? 1 : 0);
        DataChannel channel = new DataChannel(this, id, label, DataChannel.State.CONNECTING);
        channels.put(id, channel);
        if (output != null) open(channel);
        return channel;
    }

    private void open(DataChannel channel) {
        write(OPEN, channel.id, true, channel.label.getBytes(StandardCharsets.UTF_8), null);
        channel.changeState(DataChannel.State.OPEN);
    }

    /** The offer names the loopback port this side listens on; an ICE restart offers it again. */
    public void createOffer(SdpObserver result, MediaConstraints constraints) {
        try {
            synchronized (this) {
                offerer = true;
                if (server == null) server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            }
            result.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, description(server.getLocalPort())));
        } catch (IOException error) {
            result.onCreateFailure(error.getMessage());
        }
    }

    public void createAnswer(SdpObserver result, MediaConstraints constraints) {
        synchronized (this) { offerer = false; }
        result.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, description(9)));
    }

    private static String description(int port) {
        return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=application " + port
                + " TCP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 127.0.0.1\r\na=mid:0\r\n";
    }

    private static IceCandidate candidate(int port) {
        return new IceCandidate("0", 0, "candidate:1 1 tcp 2122260223 127.0.0.1 " + port + " typ host tcptype passive");
    }

    /**
     * This stub reports success at once without checking the description and never calls
     * onSignalingChange or onIceGatheringChange. Only an offer yields a candidate, and only one, a
     * loopback TCP host candidate. In WebRTC both the offering and the answering side gather
     * candidates after their local description is set.
     */
    public void setLocalDescription(SdpObserver result, SessionDescription description) {
        result.onSetSuccess();
        ServerSocket listening;
        synchronized (this) {
            if (description.type != SessionDescription.Type.OFFER || socket != null || connecting) return;
            connecting = true;
            listening = server;
        }
        observer.onIceCandidate(candidate(listening.getLocalPort()));
        new Thread(() -> {
            try {
                linked(listening.accept());
            } catch (IOException closedBeforeAnswer) {
            }
        }, "webrtc-stand-in-accept").start();
    }

    /**
     * This stub does not parse the remote description and always reports success. Its only effect
     * is to fix the role when no offer or answer has been created yet. WebRTC parses the SDP and
     * calls onSetFailure when it is invalid.
     */
    public void setRemoteDescription(SdpObserver result, SessionDescription description) {
        synchronized (this) {
            if (offerer == null) offerer = description.type != SessionDescription.Type.OFFER;
        }
        result.onSetSuccess();
    }

    /** The answering side connects to the offerer's candidate; the offerer has nothing to do. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // This stub uses a candidate only on the answering side, and only the first one, to open
        // the single TCP link. The offerer ignores every candidate, and later candidates are
        // dropped once connecting has started. In WebRTC both sides add remote candidates and
        // check them.
        String[] parts = candidate.sdp.split(" ");
        synchronized (this) {
            if (!Boolean.FALSE.equals(offerer) || connecting || closed) return true;
            if (parts.length < 6) return false;
            connecting = true;
        }
        new Thread(() -> {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            Socket link = new Socket();
            try {
                link.connect(new InetSocketAddress(parts[4], Integer.parseInt(parts[5])), 10_000);
            } catch (IOException | RuntimeException error) {
                observer.onIceConnectionChange(IceConnectionState.FAILED);
                return;
            }
            linked(link);
        }, "webrtc-stand-in-connect").start();
        return true;
    }

    private void linked(Socket link) {
        try {
            link.setTcpNoDelay(true);
            synchronized (this) {
                if (closed) { link.close(); return; }
                socket = link;
                output = new DataOutputStream(new BufferedOutputStream(link.getOutputStream()));
            }
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onSelectedCandidatePairChanged(new CandidatePairChangeEvent(candidate(link.getLocalPort()), candidate(link.getPort())));
            synchronized (this) {
                for (DataChannel channel : new ArrayList<>(channels.values())) {
                    if (channel.state() == DataChannel.State.CONNECTING) open(channel);
                }
            }
            DataInputStream input = new DataInputStream(link.getInputStream());
            while (true) {
                int type = input.readUnsignedByte(), id = input.readInt();
                boolean binary = input.readBoolean();
                byte[] bytes = new byte[input.readInt()];
                input.readFully(bytes);
                DataChannel channel = channels.get(id);
                if (type == OPEN && channel == null) {
                    channel = new DataChannel(this, id, new String(bytes, StandardCharsets.UTF_8), DataChannel.State.OPEN);
                    channels.put(id, channel);
                    observer.onDataChannel(channel);
                } else if (type == MESSAGE && channel != null) {
                    channel.deliver(binary, bytes);
                } else if (type == CLOSE && channel != null) {
                    // A channel closed by the peer goes straight to CLOSED here, without the
                    // CLOSING state that WebRTC passes through.
                    channel.changeState(DataChannel.State.CLOSED);
                }
            }
        } catch (IOException lost) {
            boolean ended;
            synchronized (this) { ended = closed; }
            if (ended) return;
            for (DataChannel channel : channels.values()) channel.changeState(DataChannel.State.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        }
    }

    void write(int type, int id, boolean binary, byte[] bytes, Runnable written) {
        try {
            writer.execute(() -> {
                try {
                    DataOutputStream stream;
                    synchronized (this) { stream = output; }
                    if (stream == null) return;
                    stream.writeByte(type);
                    stream.writeInt(id);
                    stream.writeBoolean(binary);
                    stream.writeInt(bytes.length);
                    stream.write(bytes);
                    stream.flush();
                } catch (IOException lost) {
                    // The reader sees the broken link and reports it.
                } finally {
                    if (written != null) written.run();
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException closedAlready) {
        }
    }

    void forget(DataChannel channel) {
        channels.remove(channel.id, channel);
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        for (DataChannel channel : channels.values()) channel.changeState(DataChannel.State.CLOSED);
        writer.shutdown();
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        try { if (server != null) server.close(); } catch (IOException ignored) {}
    }

    public void dispose() {
        close();
    }
}
