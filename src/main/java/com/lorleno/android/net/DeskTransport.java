package com.lorleno.android.net;

import com.lorleno.android.protocol.Packet;
import com.lorleno.android.protocol.Pairing;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.bouncycastle.tls.BasicTlsPSKIdentity;
import org.bouncycastle.tls.PSKTlsClient;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsException;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.json.JSONObject;

/**
 * The LAN/VPN link: TCP to the host, TLS with a pre-shared key (identity Pairing.IDENTITY, key
 * derived from the pairing code or an audio-channel token), then Packet frames both ways. A wrong
 * code fails the TLS handshake, so nothing is exchanged with a host that does not know it. Nothing
 * here blocks the caller: one thread connects and reads, another writes.
 */
public final class DeskTransport implements PeerTransport {
    private static final int CONNECT_TIMEOUT = 15_000;
    /** Audio frames waiting to be written; past this a new frame is dropped rather than delayed. */
    private static final int AUDIO_BACKLOG = 3;
    private final Listener listener;
    private final Socket socket = new Socket();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> new Thread(task, "LorleNo-send"));
    private final AtomicInteger audioQueued = new AtomicInteger();
    private volatile OutputStream output;
    private volatile boolean closing;

    public DeskTransport(Listener listener) {
        this.listener = listener;
    }

    public void connect(String host, String code) {
        start(host, Pairing.PORT, () -> Pairing.key(code), "The computer did not accept this code. Enter the 6-digit code shown on your computer.");
    }

    public void connectSessionChannel(String host, String token, int port) {
        start(host, port, () -> Pairing.sessionChannelKey(token), "The computer did not accept this audio channel.");
    }

    private void start(String host, int port, Supplier<byte[]> key, String refused) {
        new Thread(() -> {
            String message;
            try {
                byte[] psk = key.get();
                try {
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                    socket.setTcpNoDelay(true);
                } catch (Exception error) {
                    throw new IllegalStateException("Could not reach the computer at " + host + ". Check the address and that both devices are on the same network.");
                }
                TlsClientProtocol tls = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream());
                try {
                    tls.connect(new PSKTlsClient(new BcTlsCrypto(new SecureRandom()), new BasicTlsPSKIdentity(Pairing.IDENTITY, psk)));
                } catch (TlsException | EOFException error) {
                    throw new IllegalStateException(refused);
                }
                output = tls.getOutputStream();
                listener.ready();
                InputStream input = tls.getInputStream();
                while (true) listener.packet(Packet.read(input));
            } catch (IllegalArgumentException | IllegalStateException error) {
                message = error.getMessage();
            } catch (Exception error) {
                message = "The connection to the computer was lost.";
            }
            shutdown();
            listener.closed(closing ? null : message);
        }, "LorleNo-link").start();
    }

    @Override public void send(JSONObject message) {
        write(new Packet(Packet.CONTROL, message.toString().getBytes(StandardCharsets.UTF_8)), false);
    }

    @Override public void sendAudio(byte[] frame) {
        if (audioQueued.incrementAndGet() > AUDIO_BACKLOG) {
            audioQueued.decrementAndGet();
            return;
        }
        write(new Packet(Packet.MEDIA, frame), true);
    }

    private void write(Packet packet, boolean audio) {
        try {
            writer.execute(() -> {
                if (audio) audioQueued.decrementAndGet();
                OutputStream stream = output;
                if (stream == null) return;
                try {
                    // One write per frame, so a frame goes out in as few TLS records as it needs.
                    ByteArrayOutputStream frame = new ByteArrayOutputStream(packet.payload.length + 5);
                    packet.write(frame);
                    stream.write(frame.toByteArray());
                    stream.flush();
                } catch (Exception error) {
                    // The reader thread sees the closed socket and reports the loss once.
                    shutdown();
                }
            });
        } catch (RejectedExecutionException closed) {
            if (audio) audioQueued.decrementAndGet();
        }
    }

    @Override public void close() {
        closing = true;
        shutdown();
    }

    private void shutdown() {
        writer.shutdown();
        try { socket.close(); } catch (Exception ignored) {}
    }
}
