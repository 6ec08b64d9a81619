/*
 * Static checks and encodings for the signaling exchange. challenge and session compare server and
 * peer messages with expected values and throw on any mismatch or missing field. signalText and
 * mac build and sign a newline-joined signal text; receive rebuilds that text with this side as
 * recipient, compares MACs, then parses and bounds the payload.
 */
package com.lorleno.android.net;

import com.lorleno.android.account.RemoteAuthorization;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class SignalingProtocol {
    public static final String URL = "wss://relay.example/ws";
    public static final String AUDIENCE = "relay.example";

    private SignalingProtocol() {}

    /**
     * With a sessionId the error applies only to that session; without one it applies unless a
     * challenge was seen and authentication finished, after which only scope "connection" errors
     * count.
     */
    public static boolean errorAppliesTo(
            JSONObject message,
            String sessionId,
            boolean hasChallenge,
            boolean authenticated
    ) {
        if (message.has("sessionId")) return sessionId.equals(message.optString("sessionId"));
        return !hasChallenge || !authenticated || "connection".equals(message.optString("scope"));
    }

    public static void challenge(JSONObject message, String environment) throws Exception {
        // getInt and getString throw on missing or mistyped fields, so those fail too.
        if (message.getInt("version") != 3
                || !AUDIENCE.equals(message.getString("audience"))
                || !environment.equals(message.getString("environment"))
                || !RemoteAuthorization.validNonce(message.getString("nonce"))) {
            throw new IllegalArgumentException("Invalid coordination identity.");
        }
    }

    public static String authText(String nonce) {
        if (!RemoteAuthorization.validNonce(nonce)) {
            throw new IllegalArgumentException("Invalid challenge.");
        }
        return "LorleNoAuth/3\nrelay.example\n" + nonce;
    }

    public static String deviceID(String publicKey) throws Exception {
        byte[] raw = Base64.getUrlDecoder().decode(publicKey);
        if (raw.length != 32) throw new IllegalArgumentException("Invalid device key.");
        // Hashes only 32-byte keys; the result is 64 lowercase hex digits.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw);
        StringBuilder builder = new StringBuilder();
        for (byte value : digest) {
            // Masking with 255 avoids sign extension: byte -1 becomes 255 and prints as "ff".
            builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return builder.toString();
    }

    public static void session(JSONObject message, JSONObject session, String role) throws Exception {
        String id = session.getString("session_id");
        String pairId = session.getString("host_device_id");
        String key = session.getString("host_public_key");
        // The session id must appear in three fields, and the host device id must equal deviceID
        // of the supplied key, tying the peer's id to its key.
        if (!id.equals(message.getString("sessionId"))
                || !id.equals(message.getString("remoteSessionId"))
                || !id.equals(message.getString("pairId"))
                || !pairId.equals(message.getString("peerId"))
                || !key.equals(message.getString("peerKey"))
                || !pairId.equals(deviceID(key))
                || !role.equals(message.getString("offerer"))
                || !session.getString("connection_nonce").equals(message.getString("connectionNonce"))
                || !session.getString("signaling_secret").equals(message.getString("secret"))
                || !RemoteAuthorization.validNonce(message.getString("secret"))
                || !"p2p".equals(session.getString("route"))) {
            throw new IllegalArgumentException(
                    "The peer does not match this connection authorization."
            );
        }
    }

    public static String signalText(
            String session,
            String from,
            String to,
            String kind,
            String payload
    ) {
        for (String value : new String[] { session, from, to, kind, payload }) {
            // Fields are joined by newlines, so empty fields or ones holding CR or LF are refused.
            if (value == null || value.isEmpty() || value.contains("\n") || value.contains("\r")) {
                throw new IllegalArgumentException("Invalid signal.");
            }
        }
        if (!Set.of("offer", "answer", "candidate").contains(kind)) {
            throw new IllegalArgumentException("Invalid signal kind.");
        }
        // Seven lines result, with session repeated in the second and third.
        return String.join(
                "\n",
                "VibeDeskSignal/2",
                session,
                session,
                from,
                to,
                kind,
                payload
        );
    }

    public static String mac(String key, String text) throws Exception {
        // The key must decode from URL-safe Base64 to exactly 32 bytes; receive decodes the
        // encoded result with the URL-safe decoder.
        byte[] raw = Base64.getUrlDecoder().decode(key);
        if (raw.length != 32) throw new IllegalArgumentException("Invalid signal key.");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(raw, "HmacSHA256"));
        return RemoteAuthorization.encode(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static Object receive(JSONObject message, JSONObject session, String role)
            throws Exception {
        String sessionID = session.getString("session_id");
        String peer = session.getString("host_device_id");
        String kind = message.getString("kind");
        String payload = message.getString("payload");
        // Session, sender and a payload cap of 86,016 characters are checked before any MAC work.
        if (!sessionID.equals(message.getString("sessionId"))
                || !peer.equals(message.getString("from"))
                || payload.length() > 86_016) {
            throw new IllegalArgumentException("Peer authentication failed.");
        }
        byte[] supplied = Base64.getUrlDecoder().decode(message.getString("mac"));
        // The expected MAC covers the peer as sender and role as recipient, so a signal addressed
        // to another role fails.
        byte[] expected = Base64.getUrlDecoder().decode(mac(
                session.getString("signaling_secret"),
                signalText(sessionID, peer, role, kind, payload)
        ));
        // MessageDigest.isEqual compares the raw MAC bytes; only after a match is the payload
        // decoded.
        if (!MessageDigest.isEqual(supplied, expected)) {
            throw new IllegalArgumentException("Peer authentication failed.");
        }
        String decoded = new String(
                Base64.getUrlDecoder().decode(payload),
                StandardCharsets.UTF_8
        );
        // A candidate whose payload decodes to the text null returns JSONObject.NULL, which is why
        // the return type is Object.
        if (kind.equals("candidate") && decoded.equals("null")) return JSONObject.NULL;
        JSONObject signal = new JSONObject(decoded);
        if (kind.equals("candidate")) {
            Object line = signal.get("sdpMLineIndex");
            // sdpMLineIndex must be an integral number from 0 to 16, so 1.5 fails against its int
            // value 1; candidate is capped at 4,096 characters, a non-null sdpMid at 64.
            if (signal.getString("candidate").length() > 4_096
                    || !(line instanceof Number number)
                    || number.doubleValue() != number.intValue()
                    || number.intValue() < 0
                    || number.intValue() > 16
                    || (!signal.isNull("sdpMid") && signal.getString("sdpMid").length() > 64)) {
                throw new IllegalArgumentException("Invalid candidate.");
            }
        } else if (!kind.equals(signal.getString("type"))
                || !signal.getString("sdp").startsWith("v=0")
                || signal.getString("sdp").length() > 60_000) {
            throw new IllegalArgumentException("Invalid description.");
        }
        // Offers and answers reach here only if type equals kind, sdp begins with v=0 and sdp is
        // at most 60,000 characters.
        return signal;
    }
}
