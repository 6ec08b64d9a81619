package com.lorleno.android;

import com.lorleno.android.protocol.Packet;
import com.lorleno.android.protocol.Pairing;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bouncycastle.tls.PSKTlsServer;
import org.bouncycastle.tls.TlsPSKIdentityManager;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.json.JSONObject;

/** A test peer on loopback: TLS with the pairing code's key, then Packet frames. One connection. */
public final class PskHost implements AutoCloseable {
    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private volatile OutputStream output;
    private volatile Socket socket;

    public PskHost(int port, String code) throws Exception {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        byte[] key = Pairing.key(code);
        new Thread(() -> {
            try {
                socket = server.accept();
                TlsServerProtocol tls = new TlsServerProtocol(socket.getInputStream(), socket.getOutputStream());
                tls.accept(new PSKTlsServer(new BcTlsCrypto(new SecureRandom()), new TlsPSKIdentityManager() {
                    @Override public byte[] getHint() { return null; }
                    @Override public byte[] getPSK(byte[] identity) { return key; }
                }));
                output = tls.getOutputStream();
                InputStream input = tls.getInputStream();
                while (true) {
                    Packet packet = Packet.read(input);
                    if (packet.kind == Packet.CONTROL) received.add(new JSONObject(new String(packet.payload, StandardCharsets.UTF_8)));
                }
            } catch (Exception ended) {
            }
        }).start();
    }

    /** The next message of that type, running the main looper meanwhile so the phone can send. */
    public JSONObject next(String type) throws Exception {
        JSONObject[] found = new JSONObject[1];
        Loopers.until(() -> {
            for (JSONObject message; (message = received.poll()) != null; ) {
                if (message.optString("type").equals(type)) { found[0] = message; return true; }
            }
            return false;
        });
        return found[0];
    }

    public void send(JSONObject message) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        new Packet(Packet.CONTROL, message.toString().getBytes(StandardCharsets.UTF_8)).write(frame);
        output.write(frame.toByteArray());
        output.flush();
    }

    @Override public void close() throws Exception {
        server.close();
        if (socket != null) socket.close();
    }
}
