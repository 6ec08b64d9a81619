// Part of the cloud stand-in (see Cloud): the account service. Sign-in by email code (the code is
// printed, as the email would carry it) or through the Google page, device registration with
// Ed25519 keys, usage with a monthly free-time allowance, remote permits, billing for an unpaid
// account, and account deletion.
package com.lorleno.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Accounts {
    static final String ORIGIN = "https://api.account-service.example";
    /** The monthly free time of an unpaid account. */
    static final long FREE_SECONDS = 60 * 60;

    static final class User {
        final String id = UUID.randomUUID().toString();
        final String email;
        long usedMilliseconds;
        User(String email) { this.email = email; }
    }

    static final class Session {
        final String id = UUID.randomUUID().toString();
        final User user;
        String access, refresh, deviceId = "";
        Session(User user) { this.user = user; }
    }

    public static final class Device {
        final String id, publicKey, platform;
        final User user;
        String name, hostStatus = "", serviceName;
        volatile long seen;
        volatile boolean host;
        Device(User user, String publicKey, String name, String platform) {
            this.user = user; this.publicKey = publicKey; this.name = name; this.platform = platform;
            this.id = deviceID(publicKey);
        }
        boolean online() { return host || System.currentTimeMillis() - seen < 120_000; }
    }

    /** A permit for one remote session: what the host checks the ticket against. */
    public static final class Permit {
        public final String sessionID, ticket, controllerID, hostID, route, userID, nonce, secret;
        final User user;
        final Set<Long> ended = ConcurrentHashMap.newKeySet();
        /** A ticket opens one session only. */
        public volatile boolean used;
        Permit(User user, String controllerID, String hostID, String route, String nonce) {
            this.user = user; this.userID = user.id; this.controllerID = controllerID; this.hostID = hostID;
            this.route = route; this.nonce = nonce;
            sessionID = UUID.randomUUID().toString(); ticket = Cloud.hex(32); secret = Cloud.token(32);
        }
    }

    private final Cloud cloud;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> challenges = new ConcurrentHashMap<>();
    private final Set<String> checks = ConcurrentHashMap.newKeySet();
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final Map<String, Permit> tickets = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> deletions = new ConcurrentHashMap<>();
    /** The last code emailed to each address: the mailbox a user reads it from. */
    public final Map<String, String> mailbox = new ConcurrentHashMap<>();

    Accounts(Cloud cloud) {
        this.cloud = cloud;
    }

    static String deviceID(String publicKey) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(publicKey)));
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    static boolean verify(String publicKey, String text, String signature) {
        try {
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(false, new Ed25519PublicKeyParameters(Base64.getUrlDecoder().decode(publicKey), 0));
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            signer.update(bytes, 0, bytes.length);
            return signer.verifySignature(Base64.getUrlDecoder().decode(signature));
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /** The user of a valid access token, or null. */
    String userOf(String access) {
        Session session = sessions.get(access);
        return session == null ? null : session.user.id;
    }

    public User user(String email) {
        return users.computeIfAbsent(email.toLowerCase(), address -> {
            User user = new User(address);
            cloud.tasks.seed(user.id);
            return user;
        });
    }

    /** A device of the user's that stands for a computer, as the host stand-in registers one. */
    public Device registerHost(String email, String publicKey, String name) {
        Device device = new Device(user(email), publicKey, name, "macos");
        device.host = true;
        device.hostStatus = "ready";
        device.serviceName = name;
        devices.put(device.id, device);
        return device;
    }

    MockResponse turnstilePage() {
        String token = Cloud.token(24);
        checks.add(token);
        return Http.html("<!doctype html><title>Verification</title><p>Verified.</p>"
                + "<a id=\"result\" href=\"lorleno-turnstile://result?status=success&token=" + token + "\">Continue</a>"
                + "<script>setTimeout(function(){location.href=document.getElementById('result').href},300)</script>");
    }

    /**
     * Any request whose state matches a Google challenge gets a page that reports success at once.
     * Google's real sign-in page asks for an account and consent first. Opening this page is what
     * lets the next poll return tokens.
     */
    MockResponse googlePage(RecordedRequest request) throws Exception {
        String state = request.getRequestUrl() == null ? null : request.getRequestUrl().queryParameter("state");
        JSONObject challenge = state == null ? null : challenges.get(state);
        if (challenge == null || !challenge.has("google")) return Http.html("<p>This sign-in link has expired.</p>");
        challenge.put("opened", true);
        Cloud.log("Google sign-in page opened for " + challenge.getString("google"));
        return Http.html("<p>Signed in as " + challenge.getString("google") + ". Return to LorleNo.</p>");
    }

    MockResponse handle(RecordedRequest request, String path) throws Exception {
        try {
            JSONObject body = "POST".equals(request.getMethod()) ? Http.body(request) : null;
            Session session = sessions.get(Http.bearer(request));
            JSONObject answer = switch (path) {
                case "/v1/auth/email/request" -> emailRequest(body);
                case "/v1/auth/email/verify" -> emailVerify(body);
                case "/v1/auth/google/challenge" -> googleChallenge(body);
                case "/v1/auth/google/poll" -> googlePoll(body);
                case "/v1/auth/refresh" -> refresh(body);
                case "/v1/account/deletion/status" -> deletionStatus(body);
                default -> authenticated(session, request, path, body);
            };
            return Http.data(answer);
        } catch (Http.Refusal refusal) {
            Cloud.log(path + " refused: " + refusal.code);
            return Http.error(refusal.status, refusal.code);
        }
    }

    private JSONObject authenticated(Session session, RecordedRequest request, String path, JSONObject body) throws Exception {
        if (session == null) throw new Http.Refusal(401, "unauthorized");
        Device device = devices.get(session.deviceId);
        if (device != null) device.seen = System.currentTimeMillis();
        switch (path) {
            case "/v1/auth/logout" -> {
                // Signing out frees this device's key, so it may sign in to another account.
                sessions.remove(session.access);
                devices.remove(session.deviceId);
                return new JSONObject();
            }
            case "/v1/devices/challenge" -> {
                String id = UUID.randomUUID().toString();
                challenges.put(id, new JSONObject().put("public_key", body.getString("public_key"))
                        .put("signing_text", "LorleNo device registration\n" + Cloud.token(16)).put("session", session.id));
                return new JSONObject().put("challenge_id", id).put("signing_text", challenges.get(id).getString("signing_text"));
            }
            case "/v1/devices/register" -> {
                JSONObject challenge = challenges.remove(body.getString("challenge_id"));
                if (challenge == null || !verify(challenge.getString("public_key"), challenge.getString("signing_text"), body.getString("signature")))
                    throw new Http.Refusal(400, "invalid_device_proof");
                Device registered = new Device(session.user, challenge.getString("public_key"), body.optString("name", "Phone"), body.optString("platform", "android"));
                Device known = devices.get(registered.id);
                if (known != null && known.user != session.user) throw new Http.Refusal(409, "device_registration_conflict");
                if (known == null) devices.put(registered.id, known = registered);
                known.seen = System.currentTimeMillis();
                session.deviceId = known.id;
                return new JSONObject().put("device_id", known.id);
            }
            case "/v1/devices/context" -> { signed(session, body, "context", body.optString("declared_platform"), body.optString("capabilities")); return new JSONObject(); }
            case "/v1/devices/heartbeat", "/v1/me" -> { return new JSONObject().put("user_id", session.user.id); }
            case "/v1/usage" -> { return usage(session.user); }
            case "/v1/devices" -> {
                JSONArray list = new JSONArray();
                for (Device each : devices.values()) {
                    if (each.user != session.user) continue;
                    list.put(new JSONObject().put("id", each.id).put("name", each.name).put("platform", each.platform)
                            .put("is_current", each.id.equals(session.deviceId)).put("online", each.online())
                            .put("host_status", each.hostStatus).put("host_service_name", each.serviceName == null ? JSONObject.NULL : each.serviceName));
                }
                return new JSONObject().put("devices", list).put("user", new JSONObject().put("email", session.user.email));
            }
            case "/v1/devices/sign-out" -> {
                Device target = own(session, body.getString("device_id"));
                devices.remove(target.id);
                sessions.values().removeIf(other -> other.deviceId.equals(target.id));
                Cloud.log("signed out device " + target.name);
                return new JSONObject();
            }
            case "/v1/devices/rename" -> {
                Device target = own(session, body.getString("device_id"));
                String name = body.optString("name").strip();
                if (name.isEmpty() || name.length() > 64) throw new Http.Refusal(400, "invalid_device_name");
                target.name = name;
                Cloud.log("renamed device " + target.id.substring(0, 8) + " to " + name);
                return new JSONObject();
            }
            case "/v1/remote/prepare" -> { return prepare(session, body); }
            case "/v1/remote/end" -> { return end(session, body); }
            case "/v1/signaling/ticket" -> {
                signed(session, body, "signaling", body.getString("client_nonce"));
                Device own = devices.get(session.deviceId);
                String ticket = Cloud.hex(32);
                tickets.put("signaling:" + ticket, new Permit(session.user, own.id, "", "signaling", body.getString("client_nonce")));
                return new JSONObject().put("environment", "production").put("audience", "account-service.example")
                        .put("user_id", session.user.id).put("device_id", own.id).put("public_key", own.publicKey)
                        .put("ticket", ticket).put("expires_at", System.currentTimeMillis() / 1000 + 300);
            }
            case "/v1/account/deletion" -> { return deletionPreview(session, request.getRequestUrl().queryParameter("request_id")); }
            case "/v1/account/delete" -> { return delete(session, body); }
            case "/v1/billing" -> {
                return new JSONObject().put("mobile_pro", false).put("purchase_available", new JSONObject().put("google", false))
                        .put("subscriptions", new JSONArray());
            }
            case "/v1/billing/store/context" -> { return new JSONObject().put("google", new JSONObject().put("available", false)); }
            case "/v1/billing/transfers" -> { return new JSONObject().put("transfers", new JSONArray()); }
            default -> throw new Http.Refusal(path.startsWith("/v1/billing") ? 409 : 404,
                    path.startsWith("/v1/billing") ? "provider_not_configured" : "not_found");
        }
    }

    private Device own(Session session, String id) throws Http.Refusal {
        Device device = devices.get(id);
        if (device == null || device.user != session.user) throw new Http.Refusal(404, "device_not_found");
        return device;
    }

    /** Signed requests carry a signature by the session's device over the request text. */
    private void signed(Session session, JSONObject body, String action, String... tuple) throws Http.Refusal {
        Device device = devices.get(session.deviceId);
        StringBuilder text = new StringBuilder("VibeDeskRemote/1\nproduction\n" + ORIGIN + "\n" + session.id + "\n" + action);
        for (String value : tuple) text.append('\n').append(value);
        if (device == null) throw new Http.Refusal(403, "device_not_registered");
        if (!verify(device.publicKey, text.toString(), body.optString("signature"))) throw new Http.Refusal(403, "invalid_device_proof");
    }

    private JSONObject usage(User user) throws Exception {
        long available = Math.max(0, FREE_SECONDS - user.usedMilliseconds / 1000);
        long active = tickets.values().stream().filter(permit -> permit.user == user && permit.ended.isEmpty() && !permit.route.equals("signaling")).count();
        return new JSONObject().put("mobile_pro", false).put("available_seconds", available)
                .put("concurrent_count", active).put("concurrent_limit", 20);
    }

    private JSONObject emailRequest(JSONObject body) throws Exception {
        String email = body.optString("email").strip();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Http.Refusal(400, "invalid_email");
        if (!checks.remove(body.optString("turnstile_token"))) throw new Http.Refusal(400, "verification_failed");
        String id = UUID.randomUUID().toString();
        String code = String.format("%06d", Cloud.RANDOM.nextInt(1_000_000));
        challenges.put(id, new JSONObject().put("email", email).put("nonce", body.getString("client_nonce")).put("code", code));
        Cloud.log("email code for " + email + ": " + code);
        mailbox.put(email, code);
        return new JSONObject().put("challenge_id", id).put("resend_after", 30);
    }

    private JSONObject emailVerify(JSONObject body) throws Exception {
        JSONObject challenge = challenges.get(body.optString("challenge_id"));
        if (challenge == null || !challenge.has("code") || !challenge.getString("nonce").equals(body.optString("client_nonce")))
            throw new Http.Refusal(400, "verification_required");
        if (!challenge.getString("code").equals(body.optString("code"))) throw new Http.Refusal(400, "invalid_code");
        challenges.remove(body.getString("challenge_id"));
        Cloud.log("signed in " + challenge.getString("email"));
        return tokens(new Session(user(challenge.getString("email"))));
    }

    private JSONObject googleChallenge(JSONObject body) throws Exception {
        String id = UUID.randomUUID().toString();
        // Every Google challenge here names the same fixed address, so every Google sign-in
        // reaches one user. Google's real flow gives whichever account the person signs in with.
        challenges.put(id, new JSONObject().put("google", "google.user@example.com").put("nonce", body.getString("client_nonce")));
        return new JSONObject().put("challenge_id", id).put("expires_in", 600)
                .put("authorization_url", "https://accounts.google.com/o/oauth2/v2/auth?client_id=lorleno-stand-in&state=" + id);
    }

    private JSONObject googlePoll(JSONObject body) throws Exception {
        JSONObject challenge = challenges.get(body.optString("challenge_id"));
        if (challenge == null || !challenge.has("google") || !challenge.getString("nonce").equals(body.optString("client_nonce")))
            throw new Http.Refusal(400, "invalid_google_challenge");
        if (!challenge.optBoolean("opened")) return new JSONObject().put("status", "pending");
        challenges.remove(body.getString("challenge_id"));
        return new JSONObject().put("status", "complete").put("tokens", tokens(new Session(user(challenge.getString("google")))));
    }

    private JSONObject refresh(JSONObject body) throws Exception {
        for (Session session : sessions.values()) {
            if (session.refresh.equals(body.optString("refresh_token"))) {
                sessions.remove(session.access);
                return tokens(session);
            }
        }
        throw new Http.Refusal(401, "refresh_reused");
    }

    private JSONObject tokens(Session session) throws Exception {
        session.access = Cloud.token(32);
        session.refresh = Cloud.token(32);
        sessions.put(session.access, session);
        return new JSONObject().put("access_token", session.access).put("refresh_token", session.refresh).put("expires_in", 3600)
                .put("session_id", session.id).put("user", new JSONObject().put("id", session.user.id).put("email", session.user.email));
    }

    private JSONObject prepare(Session session, JSONObject body) throws Exception {
        String host = body.getString("host_device_id"), route = body.getString("route"), nonce = body.getString("connection_nonce");
        signed(session, body, "prepare", host, route, nonce);
        Device target = devices.get(host);
        if (target == null || target.user != session.user || !target.host) throw new Http.Refusal(404, "host_unavailable");
        if (!target.online()) throw new Http.Refusal(409, "host_offline");
        if (usage(session.user).getLong("available_seconds") <= 0) throw new Http.Refusal(403, "quota_exhausted");
        Permit permit = new Permit(session.user, session.deviceId, host, route, nonce);
        tickets.put(permit.ticket, permit);
        JSONObject answer = new JSONObject().put("session_id", permit.sessionID).put("controller_device_id", permit.controllerID)
                .put("host_device_id", host).put("user_id", session.user.id).put("connection_nonce", nonce).put("route", route)
                .put("ticket", permit.ticket).put("expires_at", System.currentTimeMillis() / 1000 + 300)
                .put("host_public_key", target.publicKey).put("usage", usage(session.user));
        if (route.equals("p2p")) answer.put("signaling_secret", permit.secret);
        return answer;
    }

    /** Reports the length of a session; each is counted once, against the month's free time. */
    private JSONObject end(Session session, JSONObject body) throws Exception {
        String id = body.getString("session_id");
        long sequence = body.optLong("sequence"), elapsed = body.optLong("elapsed_ms");
        signed(session, body, "end", id, Long.toString(sequence), Long.toString(elapsed));
        if (elapsed < 0) throw new Http.Refusal(400, "invalid_elapsed");
        Permit permit = tickets.values().stream().filter(each -> each.sessionID.equals(id)).findFirst().orElse(null);
        if (permit == null || permit.user != session.user) throw new Http.Refusal(409, "report_conflict");
        if (permit.ended.add(sequence)) {
            permit.user.usedMilliseconds += elapsed;
            Cloud.log("session " + id.substring(0, 8) + " ended after " + elapsed + " ms; free time left "
                    + Math.max(0, FREE_SECONDS - permit.user.usedMilliseconds / 1000) + " s");
        }
        return new JSONObject();
    }

    private JSONObject deletionPreview(Session session, String requestID) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject preview = new JSONObject().put("request_id", requestID).put("account", new JSONObject().put("id", session.user.id))
                .put("summary_hash", Cloud.hex(32)).put("operation_proof", Cloud.token(32))
                .put("proof_expires_at", now + 900).put("receipt_expires_at", now + 30 * 86_400)
                .put("personal_data_delete_within_hours", 24).put("subscriptions", new JSONArray())
                .put("store_cancellation_required", new JSONArray()).put("stripe_cleanup_required", false);
        deletions.put(requestID, new JSONObject(preview.toString()).put("user", session.user.id));
        return preview;
    }

    private JSONObject delete(Session session, JSONObject body) throws Exception {
        JSONObject preview = deletions.get(body.optString("request_id"));
        if (preview == null || !preview.getString("user").equals(session.user.id)
                || !preview.getString("summary_hash").equals(body.optString("summary_hash"))
                || !preview.getString("operation_proof").equals(body.optString("operation_proof")))
            throw new Http.Refusal(400, "invalid_deletion_confirmation");
        users.remove(session.user.email);
        sessions.values().removeIf(other -> other.user == session.user);
        devices.values().removeIf(device -> device.user == session.user);
        long now = System.currentTimeMillis() / 1000;
        JSONObject result = new JSONObject().put("request_id", preview.getString("request_id")).put("status", "accepted")
                .put("access_revoked", true).put("personal_data_delete_by", now + 86_400).put("personal_data_removed", true)
                .put("provider_cleanup_status", "complete").put("receipt_expires_at", preview.getLong("receipt_expires_at"));
        preview.put("result", result);
        Cloud.log("deleted the account of " + session.user.email);
        return result;
    }

    private JSONObject deletionStatus(JSONObject body) throws Exception {
        JSONObject preview = deletions.get(body.optString("request_id"));
        if (preview == null || !preview.has("result") || !preview.getString("operation_proof").equals(body.optString("operation_proof")))
            throw new Http.Refusal(404, "deletion_receipt_unavailable");
        return preview.getJSONObject("result");
    }
}
