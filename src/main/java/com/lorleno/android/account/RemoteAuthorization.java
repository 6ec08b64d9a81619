/*
 * Static helpers for authorizing a remote-control connection. They generate and check 32-byte
 * nonces, build newline-separated texts for signing, sign with an Ed25519 key, and verify a host's
 * signed challenge. They also turn server error codes and usage values into user messages.
 * requestText and hostText fix the byte layout that both ends must reproduce exactly, and
 * verifyHost rebuilds hostText from the received challenge before checking its signature.
 */
package com.lorleno.android.account;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;

public final class RemoteAuthorization {
    public static final String CAPABILITY = "accountRemoteV1";

    private RemoteAuthorization() {}

    /**
     * Uses URL-safe base64 without padding, so 32 bytes encode to exactly 43 characters, the
     * length that validNonce requires.
     */
    public static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    public static String nonce() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return encode(bytes);
    }

    /**
     * Accepts only the 43-character URL-safe form that nonce produces from 32 random bytes.
     */
    public static boolean validNonce(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    /**
     * Lists the message types allowed before a permit exists; any other type gives false.
     */
    public static boolean allowsBeforePermit(String type) {
        return java.util.Set.of("accountChallenge", "accountDenied", "welcome",
                "error", "ping", "pong").contains(type);
    }

    /**
     * Returns 0 when the field is absent, -1 when it is present but not a whole number from 1 to
     * 65535, and the port otherwise. For example, 8080.0 gives 8080, while 8080.5 or the string
     * "8080" gives -1.
     */
    public static int audioPort(JSONObject value) {
        if (!value.has("audioPort")) return 0;
        Object raw = value.opt("audioPort");
        if (!(raw instanceof Number number) || number.doubleValue() != number.intValue()
                || number.intValue() <= 0 || number.intValue() > 65_535) return -1;
        return number.intValue();
    }

    /**
     * Rejecting empty values and line breaks keeps each field on exactly one line, so no value can
     * shift or add lines in the signed text.
     */
    private static String field(String value) {
        if (value == null || value.isEmpty() || value.contains("\n") || value.contains("\r")) {
            throw new IllegalArgumentException("Invalid authorization field.");
        }
        return value;
    }

    /**
     * The layout is "LorleNoRemote/1", then service, user, device, publicKey and each nonce in
     * the order given, one per line. Signer and verifier must build identical bytes.
     */
    public static String requestText(String service, String user, String device, String publicKey, String... nonces) {
        StringBuilder text = new StringBuilder("VibeDeskRemote/1");
        for (String value : new String[] { service, user, device, publicKey }) text.append('\n').append(field(value));
        for (String value : nonces) text.append('\n').append(field(value));
        return text.toString();
    }

    /**
     * Checks that both challenge nonces have the 43-character form and that the version is not
     * negative. It then joins a fixed header, service, user, host device ID, host public key, both
     * nonces and the version with newlines. A missing key throws JSONException.
     */
    public static String hostText(String service, String user, JSONObject challenge) throws Exception {
        String connection = challenge.getString("connectionNonce");
        String nonce = challenge.getString("hostChallengeNonce");
        long version = challenge.getLong("codeVersion");
        if (!validNonce(connection) || !validNonce(nonce) || version < 0) throw new IllegalArgumentException("Invalid host challenge.");
        return String.join("\n", "VibeDeskHost/1", field(service), field(user),
                field(challenge.getString("hostDeviceID")), field(challenge.getString("hostPublicKey")),
                connection, nonce, Long.toString(version));
    }

    /**
     * Signs the UTF-8 bytes of the text and returns the 64-byte signature as unpadded URL-safe
     * base64.
     */
    public static String sign(Ed25519PrivateKeyParameters key, String text) {
        Ed25519Signer signer = new Ed25519Signer(); signer.init(true, key);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8); signer.update(bytes, 0, bytes.length);
        return encode(signer.generateSignature());
    }

    /**
     * Fails unless the challenge carries the caller's connection nonce and the expected host
     * public key. Any decode, parse or field error returns false instead of throwing.
     */
    public static boolean verifyHost(String service, String user, JSONObject challenge, String publicKey, String connection) {
        try {
            if (!connection.equals(challenge.getString("connectionNonce"))
                    || !publicKey.equals(challenge.getString("hostPublicKey"))) return false;
            Ed25519Signer signer = new Ed25519Signer(); signer.init(false, new Ed25519PublicKeyParameters(
                    Base64.getUrlDecoder().decode(publicKey), 0));
            byte[] bytes = hostText(service, user, challenge).getBytes(StandardCharsets.UTF_8);
            signer.update(bytes, 0, bytes.length);
            return signer.verifySignature(Base64.getUrlDecoder().decode(challenge.getString("signature")));
        } catch (Exception error) { return false; }
    }

    /**
     * Any unlisted code, including new server codes, gets the generic unavailable message.
     */
    public static String errorText(String code) {
        return switch (code) {
            case "host_offline" -> "This computer is offline. Open LorleNo and enable remote control on it.";
            case "host_required", "host_unavailable" -> "This device cannot host a remote connection. Open LorleNo on your computer and enable remote control.";
            case "host_busy" -> "This computer is already serving its maximum number of connections.";
            case "concurrency_limit" -> "Your account already has 20 active connections. End a connection and try again.";
            case "quota_exhausted" -> "Your account’s monthly mobile free time is used up. Subscribe to LorleNo Mobile or wait for the monthly reset.";
            case "device_context_required", "platform_context_conflict" -> "This device’s account registration needs attention. Sign out and sign in again.";
            case "device_not_registered", "invalid_device_proof", "authorization_revoked" -> "Remote access was revoked. Sign in again and check that both devices belong to your account.";
            case "ticket_expired", "ticket_consumed" -> "The connection authorization expired. Start a new connection.";
            case "invalid_code", "code_changed" -> "The host authorization code changed or is incorrect. Enter the current six-digit code.";
            case "report_conflict", "invalid_elapsed" -> "Remote usage could not be confirmed securely. Reconnect and try again.";
            case "reauthentication_required" -> "Sign in again before managing another device.";
            default -> "The account service is unavailable. New connections require internet access.";
        };
    }

    public static String usageText(JSONObject value) {
        if (value == null) return "Mobile free time is unavailable. Connect to refresh your account.";
        if (value.optBoolean("mobile_pro")) return "LorleNo Mobile · Unlimited time";
        // A missing value reads as NaN, and casting NaN to long gives 0. Fractional seconds round
        // down, so 125.9 shows "2 min 05 sec".
        long seconds = Math.max(0L, (long) Math.floor(value.optDouble("available_seconds")));
        return String.format(Locale.ROOT, "Mobile free time: %d min %02d sec remaining this month · Shared by your iOS and Android devices",
                seconds / 60, seconds % 60);
    }

    /**
     * Only 4xx statuses count as an explicit denial; 5xx and all other statuses do not.
     */
    public static boolean explicitDenial(int status) {
        return status >= 400 && status < 500;
    }
}
