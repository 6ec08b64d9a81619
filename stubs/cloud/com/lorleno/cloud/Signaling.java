// Part of the cloud stand-in (see Cloud): the coordination service's signaling. A phone proves its
// device with a signaling ticket and its key, asks to connect a remote session its permit names, and
// relays offer, answer and candidates with the session's MAC; the host stand-in joins in-process as
// the account device the permit names, and is busy while another phone holds it.
package com.lorleno.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONObject;

final class Signaling {
    private final Cloud cloud;
    /** Each live session's phone socket, by session id. */
    private final Map<String, WebSocket> phones = new ConcurrentHashMap<>();

    Signaling(Cloud cloud) {
        this.cloud = cloud;
    }

    static String mac(String secret, String session, String from, String to, String kind, String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(secret), "HmacSHA256"));
        String text = String.join("\n", "VibeDeskSignal/2", session, session, from, to, kind, payload);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    MockResponse socket() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            String nonce, device;
            Accounts.Permit permit;

            @Override public void onOpen(WebSocket socket, Response response) {
                nonce = Cloud.token(32);
                send(socket, json("type", "challenge", "version", 3, "audience", "relay.example", "environment", "production", "nonce", nonce));
            }

            @Override public void onMessage(WebSocket socket, String text) {
                try {
                    handle(socket, new JSONObject(text));
                } catch (Exception error) {
                    send(socket, json("type", "error", "code", "invalid-session"));
                }
            }

            private void handle(WebSocket socket, JSONObject message) throws Exception {
                switch (message.getString("type")) {
                    case "hello" -> {
                        Accounts.Permit ticket = cloud.accounts.tickets.remove("signaling:" + message.optString("ticket"));
                        Accounts.Device known = ticket == null ? null : cloud.accounts.devices.get(ticket.controllerID);
                        if (known == null || !known.publicKey.equals(message.optString("publicKey"))
                                || !Accounts.verify(known.publicKey, "LorleNoAuth/3\nrelay.example\n" + nonce, message.optString("signature"))) {
                            send(socket, json("type", "error", "code", "not-authorized"));
                            socket.close(1000, null);
                            return;
                        }
                        device = known.id;
                        send(socket, json("type", "welcome", "version", 3, "deviceId", device));
                    }
                    case "connect", "resume" -> {
                        if (device == null) return;
                        String id = message.getString("remoteSessionId");
                        permit = cloud.accounts.tickets.values().stream().filter(each -> each.sessionID.equals(id)
                                && each.route.equals("p2p") && each.controllerID.equals(device)).findFirst().orElse(null);
                        Host host = cloud.host;
                        if (permit == null) { send(socket, json("type", "error", "code", "invalid-session", "sessionId", id)); return; }
                        if (host == null || !host.deviceID.equals(permit.hostID)) { send(socket, json("type", "error", "code", "peer-offline", "sessionId", id)); return; }
                        String busy = host.busyWith(message.optString("replacingSessionId"));
                        if (busy != null) {
                            Cloud.log("signaling: " + permit.hostID.substring(0, 8) + " is busy with session " + busy.substring(0, 8));
                            send(socket, json("type", "error", "code", "peer-busy", "sessionId", id, "replacingSessionId", busy));
                            return;
                        }
                        phones.put(id, socket);
                        send(socket, json("type", "session", "sessionId", id, "remoteSessionId", id, "pairId", id,
                                "peerId", host.deviceID, "peerKey", host.publicKey, "offerer", device,
                                "connectionNonce", permit.nonce, "secret", permit.secret, "relayEnabled", false)
                                .put("iceServers", new JSONArray()));
                        host.internet(permit, Signaling.this);
                        Cloud.log("signaling: session " + id.substring(0, 8) + " between the phone and " + host.name);
                    }
                    case "signal" -> {
                        if (permit == null || !permit.sessionID.equals(message.optString("sessionId"))) return;
                        String kind = message.getString("kind"), payload = message.getString("payload");
                        String expected = mac(permit.secret, permit.sessionID, device, permit.hostID, kind, payload);
                        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), message.optString("mac").getBytes(StandardCharsets.UTF_8))) {
                            send(socket, json("type", "error", "code", "not-authorized", "sessionId", permit.sessionID));
                            return;
                        }
                        cloud.host.signal(permit, kind, new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
                    }
                    case "disconnect" -> {
                        String id = message.optString("sessionId");
                        phones.remove(id);
                        send(socket, json("type", "session-ended", "sessionId", id, "reason", "disconnected"));
                    }
                    case "ice" -> send(socket, json("type", "ice", "sessionId", message.optString("sessionId")).put("iceServers", new JSONArray()));
                    default -> { }
                }
            }
        });
    }

    /** The host's answer or candidate, on its way to the phone with the host's MAC. */
    void toPhone(Accounts.Permit permit, String kind, JSONObject signal) throws Exception {
        WebSocket phone = phones.get(permit.sessionID);
        if (phone == null) return;
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(signal.toString().getBytes(StandardCharsets.UTF_8));
        send(phone, json("type", "signal", "sessionId", permit.sessionID, "from", permit.hostID, "kind", kind, "payload", payload,
                "mac", mac(permit.secret, permit.sessionID, permit.hostID, permit.controllerID, kind, payload)));
    }

    private static void send(WebSocket socket, JSONObject message) {
        socket.send(message.toString());
    }

    private static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i + 1 < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
            return object;
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
