/*
 * Streams the phone's microphone as 48 kHz mono 16-bit PCM to a remote computer over a
 * PeerTransport. Capture starts when the computer signals demand or when a caller prepares an
 * action. configure or configureInternet chooses the channel and token, resume opens the transport
 * and attaches with a fresh random id, and control packets for that id drive the ready, demand and
 * error handling. Transport callbacks, permission answers and the heartbeat run on the main looper
 * and are dropped once epoch has moved on. stop and fail tear the session down, and disconnect
 * also clears the configuration.
 */
package com.lorleno.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorleno.android.account.RemoteAuthorization;
import com.lorleno.android.net.DeskTransport;
import com.lorleno.android.net.PeerTransport;
import com.lorleno.android.protocol.Packet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteMicrophone {
    public static final String CAPABILITY = "remoteMicrophoneV1";
    private final Context context;
    private final Consumer<String> notice;
    private final Consumer<Runnable> permission;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Function<PeerTransport.Listener, PeerTransport> internetChannel;
    private PeerTransport peer;
    private volatile AudioRecord recorder;
    /**
     * id is regenerated on each resume, and microphone replies carrying any other id are ignored.
     */
    private String host = "", code = "", token = "", id = "";
    /**
     * epoch is bumped by each resume and stop, and callbacks compare it against the ticket they
     * captured. captureEpoch is bumped by stopCapture so that a late permission answer from an
     * earlier capture attempt is discarded.
     */
    private int audioPort, epoch, captureEpoch;
    private boolean ready, wanted, requesting;
    /**
     * forcedUntil keeps capture alive after demand drops. It is Long.MAX_VALUE while prepare is
     * starting capture, 8 seconds past the run of the prepared action afterwards, and 0 once
     * capture stops.
     */
    private long lastMessage, forcedUntil;
    private Runnable preparedAction;

    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (peer == null) return;
            // lastMessage is refreshed only by control packets that parse as JSON, so 10 seconds
            // without one ends the session.
            if (SystemClock.elapsedRealtime() - lastMessage > 10_000) {
                fail("语音回传已超时，请重新连接远程会话。");
                return;
            }
            peer.send(RemoteClient.message("ping"));
            // For example, if the prepared action ran at 100000 ms and demand is false,
            // forcedUntil is 108000 and the first tick at or after 108000 stops capture.
            if (!wanted && SystemClock.elapsedRealtime() >= forcedUntil) stopCapture();
            main.postDelayed(this, 1_000);
        }
    };

    public RemoteMicrophone(
        Context context,
        Consumer<String> notice,
        Consumer<Runnable> permission
    ) {
        this.context = context;
        this.notice = notice;
        this.permission = permission;
    }

    /**
     * Port 0 selects the host-and-code connection instead of a dedicated session channel.
     */
    public void configure(String host, String code, String token) { configure(host, code, token, 0); }

    public void configure(String host, String code, String token, int port) {
        // Disconnecting first means a rejected configuration leaves the token empty, so resume and
        // prepare then do nothing.
        disconnect();
        // The port range and nonce are checked only for a nonzero port; port 0 accepts any token.
        if (port != 0 && (
            port < 1 || port > 65_535
            || !RemoteAuthorization.validNonce(token)
        )) { notice.accept("The computer provided an invalid authorized microphone channel."); return; }
        this.host = host; this.code = code; this.token = token; audioPort = port;
    }

    public void configureInternet(
        String token,
        Function<PeerTransport.Listener, PeerTransport> channel
    ) {
        disconnect();
        if (!RemoteAuthorization.validNonce(token)) {
            notice.accept("The computer provided an invalid encrypted microphone channel.");
            return;
        }
        this.token = token;
        internetChannel = channel;
    }

    public void resume(String workspaceID, long streamGeneration) {
        // A live peer or a missing token makes resume a no-op, so stop must run before a
        // reconnect.
        if (peer != null || token.isEmpty()) return;
        int ticket = ++epoch;
        id = UUID.randomUUID().toString();
        lastMessage = SystemClock.elapsedRealtime();
        PeerTransport.Listener listener = new PeerTransport.Listener() {
            @Override public void ready() { main.post(() -> {
                if (epoch != ticket || peer == null) return;
                JSONObject attach = RemoteClient.message("microphoneAttach",
                    "audioToken", token,
                    "microphone", RemoteClient.message("unused",
                        "op", "attach", "id", id));
                // workspaceID and streamGeneration are added only when a workspace is given.
                if (workspaceID != null) {
                    try {
                        attach.put("workspaceID", workspaceID)
                            .put("streamGeneration", streamGeneration);
                    } catch (JSONException error) {
                        fail(error.getMessage());
                        return;
                    }
                }
                peer.send(attach);
            }); }
            @Override public void packet(Packet packet) { main.post(() -> {
                if (epoch != ticket || peer == null
                    || packet.kind != Packet.CONTROL) return;
                try {
                    JSONObject object = new JSONObject(new String(
                        packet.payload, StandardCharsets.UTF_8));
                    // The timestamp moves only after the payload parses, so malformed packets do
                    // not keep the heartbeat alive.
                    lastMessage = SystemClock.elapsedRealtime();
                    if (object.optString("type").equals("ping")) {
                        peer.send(RemoteClient.message("pong")); return;
                    }
                    JSONObject microphone = object.optJSONObject("microphone");
                    if (microphone == null || !id.equals(
                        microphone.optString("id"))) return;
                    switch (microphone.optString("op")) {
                        case "ready" -> ready = true;
                        case "demand" -> {
                            wanted = microphone.optBoolean("needed");
                            if (wanted) capture(null);
                            else if (SystemClock.elapsedRealtime() >= forcedUntil) stopCapture();
                        }
                        case "error" -> fail(microphone.optString("text", "远程麦克风无法连接。"));
                        default -> { }
                    }
                } catch (Exception error) { fail("远程麦克风数据无效。"); }
            }); }
            @Override public void closed(String reason) { main.post(() -> {
                // Any close of the current session is treated as fatal here.
                if (epoch == ticket) fail("语音回传已中断，请重新连接远程会话。");
            }); }
        };
        // An internet channel, when configured, takes precedence over host, code and port.
        if (internetChannel != null) peer = internetChannel.apply(listener);
        else {
        DeskTransport transport = new DeskTransport(listener);
        peer = transport;
        if (audioPort != 0) transport.connectSessionChannel(host, token, audioPort);
        else transport.connect(host, code);
        }
        // The heartbeat's first tick runs one second after opening, and it reposts itself each
        // second.
        main.postDelayed(heartbeat, 1_000);
    }

    public void prepare(Runnable action) {
        if (token.isEmpty()) { notice.accept("请更新电脑端 LorleNo，以使用手机麦克风。"); return; }
        // The check polls every 30 ms for up to 6 seconds, waiting for the computer's ready. The
        // captured epoch cancels the polling if the session changes meanwhile.
        int ticket = epoch;
        long deadline = SystemClock.elapsedRealtime() + 6_000;
        Runnable check = new Runnable() {
            @Override public void run() {
                if (ticket != epoch || peer == null) return;
                // Long.MAX_VALUE stops a demand of false from ending capture before
                // completePreparation narrows the window.
                if (ready) { forcedUntil = Long.MAX_VALUE; capture(action); return; }
                if (SystemClock.elapsedRealtime() < deadline) { main.postDelayed(this, 30); return; }
                notice.accept("远程麦克风尚未就绪，未启动电脑录音。");
            }
        };
        // The first check runs immediately on the caller's thread, so an already ready session
        // starts capture without delay.
        check.run();
    }

    private void capture(Runnable action) {
        if (!ready || peer == null) return;
        // The action is held until a recorder is live, which may be after a permission grant.
        if (action != null) preparedAction = action;
        if (recorder != null) { completePreparation(); return; }
        // Only one permission request is outstanding at a time.
        if (requesting) return;
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requesting = true;
            int session = epoch, attempt = captureEpoch;
            // The answer re-enters capture with a null action, so any preparedAction stored
            // earlier is kept.
            permission.accept(() -> {
                if (session != epoch || attempt != captureEpoch) return;
                requesting = false;
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) capture(null);
                else { stopCapture(); notice.accept("请允许手机麦克风权限，远端语音输入保持静音。"); }
            });
            return;
        }
        try {
            int minimum = AudioRecord.getMinBufferSize(
                48_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IllegalStateException("当前麦克风不支持 48 kHz 录音。");
            AudioRecord record = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48_000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minimum, 960 * 4 * 2));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release(); throw new IllegalStateException("手机麦克风无法启动。");
            }
            try { record.startRecording(); }
            catch (RuntimeException error) { record.release(); throw error; }
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                record.release(); throw new IllegalStateException("手机麦克风无法启动。");
            }
            recorder = record;
            PeerTransport channel = peer;
            Thread thread = new Thread(() -> {
                // 1920 bytes is 960 samples, or 20 ms per read.
                byte[] bytes = new byte[1920];
                // The loop ends once stopCapture or a new recorder replaces the volatile field.
                // The thread itself releases the record, not stopCapture.
                while (recorder == record) {
                    int count = record.read(bytes, 0, bytes.length);
                    // Each read is copied before sending because the buffer is reused. A count of
                    // zero simply loops again.
                    if (count > 0 && recorder == record)
                        channel.sendAudio(Arrays.copyOf(bytes, count));
                    else if (count < 0) { main.post(() -> {
                        if (recorder == record) fail("手机麦克风录音中断。");
                    }); break; }
                }
                record.release();
            }, "LorleNo-microphone");
            thread.start();
            completePreparation();
        } catch (Exception error) { stopCapture(); notice.accept(error.getMessage()); }
    }

    private void completePreparation() {
        // preparedAction is cleared before the action runs, so each prepared action runs at most
        // once.
        Runnable action = preparedAction; preparedAction = null;
        if (action != null) {
            // After the action runs, capture stays on for 8 seconds even without demand.
            forcedUntil = SystemClock.elapsedRealtime() + 8_000;
            action.run();
        }
    }

    private void stopCapture() {
        captureEpoch++; requesting = false; preparedAction = null; forcedUntil = 0;
        AudioRecord old = recorder; recorder = null;
        // Stopping lets the reader thread see the cleared field and release the record. An
        // IllegalStateException from stop is ignored.
        if (old != null) try { old.stop(); } catch (IllegalStateException ignored) { }
    }

    private void fail(String message) { stop(); notice.accept(message); }

    public void stop() {
        // Bumping epoch invalidates every posted callback, and removing the handler's messages
        // cancels the heartbeat and prepare polling.
        epoch++; requesting = wanted = ready = false; forcedUntil = 0; stopCapture();
        main.removeCallbacksAndMessages(null);
        PeerTransport old = peer; peer = null;
        if (old != null) old.close();
    }

    /**
     * Clearing the configuration means a new configure call is needed before resume or prepare can
     * work.
     */
    public void disconnect() { stop(); token = ""; code = ""; host = ""; audioPort = 0;
        internetChannel = null; }
}
