package com.lorleno.android.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The actions the host's focused app offers (dictation, voice chat) and the "Allow" approvals it is
 * waiting for. Messages go both ways as {"type":"appActions","appActions":{"op",…}}:
 * phone → host: subscribe, refresh, invoke{id,operation,prepared};
 * host → phone: snapshot{actions:[{id,operation,title,label,enabled,approval}]}, result{id,status,text}.
 */
public final class AppActions {
    /** A snapshot older than this is asked for again. */
    private static final long STALE = 5_000;
    /** An invocation with no result by then no longer blocks the others. */
    private static final long PENDING_LIMIT = 10_000;

    public static final class Action {
        public final String operation;
        public final boolean enabled;
        private final String id, title, label;
        private final boolean approval;

        Action(JSONObject value) {
            id = value.optString("id");
            operation = value.optString("operation");
            title = value.optString("title", operation);
            label = value.optString("label");
            enabled = value.optBoolean("enabled", true);
            approval = value.optBoolean("approval");
        }

        public String id() { return id; }
        public String title() { return title; }
        public String approvalLabel() { return label.isEmpty() ? title : label; }
        public boolean isApproval() { return approval; }
        public boolean isStop() { return operation.startsWith("stop"); }
        public boolean requiresMicrophone() { return operation.equals("startDictation") || operation.equals("startVoiceChat"); }

        @Override public boolean equals(Object other) {
            return other instanceof Action that && id.equals(that.id) && operation.equals(that.operation)
                    && title.equals(that.title) && label.equals(that.label) && enabled == that.enabled && approval == that.approval;
        }

        @Override public int hashCode() { return Objects.hash(id, operation, title, label, enabled, approval); }
    }

    private final Consumer<JSONObject> send;
    private final Runnable changed;
    private final LongSupplier clock;
    /** Called with the approvals of every snapshot. */
    public Consumer<List<Action>> onSnapshot;
    /** Called when the actions stop: the session ended or left streaming. */
    public Runnable onStop;
    private List<Action> actions = Collections.emptyList();
    private boolean started;
    private long snapshotAt;
    private String pendingID;
    private long pendingAt;

    public AppActions(Consumer<JSONObject> send, Runnable changed, LongSupplier clock) {
        this.send = send;
        this.changed = changed;
        this.clock = clock;
    }

    public List<Action> actions() { return actions; }

    /** True while an invocation waits for its result: every action is disabled meanwhile. */
    public boolean pending() { return pendingID != null; }

    public void start() {
        started = true;
        snapshotAt = clock.getAsLong();
        message("subscribe", null);
    }

    /** Runs once a second while streaming. */
    public void refresh() {
        if (!started) return;
        long now = clock.getAsLong();
        if (pendingID != null && now - pendingAt > PENDING_LIMIT) {
            pendingID = null;
            changed.run();
        }
        if (now - snapshotAt > STALE) {
            snapshotAt = now;
            message("refresh", null);
        }
    }

    public void reset() {
        boolean wasStarted = started;
        started = false;
        actions = Collections.emptyList();
        pendingID = null;
        if (wasStarted && onStop != null) onStop.run();
        changed.run();
    }

    public void receive(JSONObject message) {
        if (!started) return;
        switch (message.optString("op")) {
            case "snapshot" -> {
                snapshotAt = clock.getAsLong();
                List<Action> next = new ArrayList<>();
                JSONArray values = message.optJSONArray("actions");
                for (int i = 0; values != null && i < values.length(); i++) {
                    JSONObject value = values.optJSONObject(i);
                    if (value != null && !value.optString("id").isEmpty()) next.add(new Action(value));
                }
                actions = Collections.unmodifiableList(next);
                if (onSnapshot != null) onSnapshot.accept(next.stream().filter(Action::isApproval).toList());
                changed.run();
            }
            case "result" -> {
                if (!message.optString("id").equals(pendingID)) return;
                pendingID = null;
                changed.run();
            }
            default -> { }
        }
    }

    public void invoke(Action action) {
        invoke(action, false);
    }

    /** For an action that needs the phone's microphone, once the microphone is ready. */
    public void invokeAfterPreparation(Action action) {
        invoke(action, true);
    }

    private void invoke(Action action, boolean prepared) {
        if (!started || pendingID != null || !action.enabled || !actions.contains(action)) return;
        pendingID = action.id();
        pendingAt = clock.getAsLong();
        message("invoke", new JSONObject(java.util.Map.of("id", action.id(), "operation", action.operation, "prepared", prepared)));
        changed.run();
    }

    private void message(String op, JSONObject body) {
        try {
            JSONObject inner = body == null ? new JSONObject() : body;
            send.accept(new JSONObject().put("type", "appActions").put("appActions", inner.put("op", op)));
        } catch (org.json.JSONException ignored) {
        }
    }

    /**
     * Where the bubbles go, one {dx, dy} per bubble relative to the ball: stacked away from the
     * nearer of the top and bottom edges, each kept inside the bounds.
     */
    public static float[][] offsets(float ballX, float ballY, float minX, float minY, float maxX, float maxY, int count, float spacing) {
        float[][] result = new float[Math.max(0, count)][];
        float direction = ballY - minY < maxY - ballY ? 1 : -1;
        for (int i = 0; i < result.length; i++) {
            float x = Math.max(minX, Math.min(maxX, ballX));
            float y = Math.max(minY, Math.min(maxY, ballY + direction * spacing * (i + 1)));
            result[i] = new float[]{x - ballX, y - ballY};
        }
        return result;
    }
}
