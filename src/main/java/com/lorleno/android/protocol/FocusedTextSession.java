package com.lorleno.android.protocol;

import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The text field focused on the host, edited from the phone. Messages go both ways as
 * {"type":"focusedText","focusedText":{"op","id",…}}: phone → host begin{id} and
 * send{id,text,replace}; host → phone snapshot{id,text,canReplace} and result{id,status,text}.
 * Without focusedTextV1 the session is READY at once and text is typed at the cursor instead.
 */
public final class FocusedTextSession {
    public enum State { IDLE, READING, READY, SENDING, SENT }

    private static final long READ_LIMIT = 5_000;
    private static final long SEND_LIMIT = 10_000;

    public State state = State.IDLE;
    public String notice = "";
    /** The host field's text, or null before (or without) a snapshot. */
    public String snapshot;
    /** Called after every change, on the thread that caused it. */
    public Runnable onChange;
    private final ScreenshotPaste.Scheduler scheduler;
    private boolean supported;
    private boolean replaceable;
    private String id;
    private Consumer<JSONObject> send;

    public FocusedTextSession(ScreenshotPaste.Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public boolean busy() { return state == State.READING || state == State.SENDING; }
    public boolean canReplace() { return state == State.READY && replaceable; }
    public boolean canSend() { return state == State.READY; }
    /** True when text goes through this session rather than being typed at the cursor. */
    public boolean supported() { return supported && id != null; }

    public void begin(boolean supported, Consumer<JSONObject> send) {
        this.supported = supported;
        this.send = send;
        snapshot = null;
        replaceable = false;
        if (!supported) {
            id = null;
            change(State.READY, "Text you send is typed at the cursor on your computer.");
            return;
        }
        String request = id = UUID.randomUUID().toString();
        change(State.READING, "Reading the text field on your computer…");
        message("begin", request, null);
        scheduler.later(() -> {
            if (request.equals(id) && state == State.READING)
                change(State.READY, "Could not read the text field. Text you send is typed at the cursor.");
        }, READ_LIMIT);
    }

    /**
     * Sends the text to replace the host field (or insert at its cursor). False when the session
     * can't take it now; the result arrives later as SENT or a notice.
     */
    public boolean send(String text) {
        if (!supported() || state != State.READY) return false;
        String request = id;
        JSONObject body = new JSONObject();
        try { body.put("text", text).put("replace", replaceable); } catch (JSONException impossible) { return false; }
        change(State.SENDING, "Sending…");
        message("send", request, body);
        scheduler.later(() -> {
            if (request.equals(id) && state == State.SENDING) change(State.READY, "Your computer did not answer. Try again.");
        }, SEND_LIMIT);
        return true;
    }

    public void receive(JSONObject message) {
        if (id == null || !id.equals(message.optString("id"))) return;
        switch (message.optString("op")) {
            case "snapshot" -> {
                if (state != State.READING) return;
                snapshot = message.optString("text");
                replaceable = message.optBoolean("canReplace");
                change(State.READY, replaceable ? "Edit the text; sending replaces the field on your computer."
                        : "Text you send is inserted at the cursor on your computer.");
            }
            case "result" -> {
                if (state != State.SENDING) return;
                if (message.optString("status").equals("ok")) change(State.SENT, "Sent.");
                else change(State.READY, message.optString("text", "Your computer could not update the text field."));
            }
            default -> { }
        }
    }

    public void disconnected() {
        id = null;
        snapshot = null;
        replaceable = false;
        change(State.IDLE, "");
    }

    private void change(State next, String text) {
        state = next;
        notice = text;
        if (onChange != null) onChange.run();
    }

    private void message(String op, String request, JSONObject body) {
        try {
            JSONObject inner = body == null ? new JSONObject() : body;
            send.accept(new JSONObject().put("type", "focusedText").put("focusedText", inner.put("op", op).put("id", request)));
        } catch (JSONException ignored) {
        }
    }
}
