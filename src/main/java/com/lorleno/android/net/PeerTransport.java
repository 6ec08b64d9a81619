package com.lorleno.android.net;

import com.lorleno.android.protocol.Packet;

import org.json.JSONObject;

/** One link to the host: the LAN/VPN TLS link or an internet data channel. */
public interface PeerTransport {
    /** Called on the transport's own thread; callers post to the main thread themselves. */
    interface Listener {
        /** The secure channel is open: the first message can go now. */
        void ready();
        /** The host is serving another phone; the id names the session a takeover replaces. */
        default void busy(String sessionID) {}
        void packet(Packet packet);
        /** Called once; null when the link was closed on purpose and there is nothing to tell. */
        void closed(String message);
    }

    void send(JSONObject message);
    void sendAudio(byte[] frame);
    void close();
}
