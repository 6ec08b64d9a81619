// Part of the cloud stand-in (see Cloud): tasks sync. Each account has records (project, status,
// task, source) with versions that only grow, and a change log whose sequence is the pull cursor.
// Pushed operations are applied, refused or found in conflict by a three-way check, once per op_id;
// a change is announced as {"type":"updated"} on the account's events sockets.
package com.lorleno.cloud;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;

final class TaskSync {
    private static final class Store {
        final Map<String, JSONObject> records = new LinkedHashMap<>();
        final List<JSONObject> log = new ArrayList<>();
        final Map<String, JSONObject> results = new LinkedHashMap<>();
        final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    }

    private final Cloud cloud;
    private final Map<String, Store> stores = new ConcurrentHashMap<>();

    TaskSync(Cloud cloud) {
        this.cloud = cloud;
    }

    /** A new account starts with the four statuses every client seeds, at version 1. */
    void seed(String user) {
        Store store = stores.computeIfAbsent(user, ignored -> new Store());
        try {
            Object[][] seeds = {{"todo", "To do", "gray", 0, false, true, false}, {"in_progress", "In progress", "blue", 1, false, false, false},
                    {"testing", "Testing", "yellow", 2, false, false, false}, {"done", "Done", "green", 3, true, false, true}};
            for (Object[] seed : seeds) {
                change(store, "status", (String) seed[0], new JSONObject().put("id", seed[0]).put("name", seed[1]).put("color", seed[2])
                        .put("order", seed[3]).put("is_completed", seed[4]).put("is_default", seed[5]).put("is_quick_complete", seed[6]));
            }
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String key(String kind, String id) {
        return kind + ":" + id;
    }

    /** Records a new version of a record, or its deletion when data is null, and logs it. */
    private static JSONObject change(Store store, String kind, String id, JSONObject data) throws Exception {
        JSONObject old = store.records.get(key(kind, id));
        JSONObject record = new JSONObject().put("kind", kind).put("id", id).put("version", old == null ? 1 : old.getLong("version") + 1)
                .put("data", data == null ? JSONObject.NULL : data);
        store.records.put(key(kind, id), record);
        store.log.add(record);
        return record;
    }

    MockResponse handle(RecordedRequest request, String path) throws Exception {
        String user = cloud.accounts.userOf(Http.bearer(request));
        if (user == null) return Http.error(401, "unauthorized");
        Store store = stores.computeIfAbsent(user, ignored -> new Store());
        JSONObject answer;
        synchronized (store) {
            switch (path) {
                case "/v1/tasks/pull" -> {
                    long after = Long.parseLong(Objects.requireNonNullElse(request.getRequestUrl().queryParameter("after"), "0"));
                    int limit = Integer.parseInt(Objects.requireNonNullElse(request.getRequestUrl().queryParameter("limit"), "200"));
                    if (after > store.log.size()) return Http.data(new JSONObject().put("changes", new JSONArray()).put("cursor", 0).put("has_more", false).put("reset_required", true));
                    JSONArray changes = new JSONArray();
                    long cursor = after;
                    while (cursor < store.log.size() && changes.length() < limit) changes.put(store.log.get((int) cursor++));
                    return Http.data(new JSONObject().put("changes", changes).put("cursor", cursor).put("has_more", cursor < store.log.size()));
                }
                case "/v1/tasks/push" -> {
                    JSONArray results = new JSONArray();
                    JSONArray operations = Http.body(request).getJSONArray("operations");
                    for (int i = 0; i < operations.length(); i++) {
                        JSONObject op = operations.getJSONObject(i);
                        JSONObject result = store.results.get(op.getString("op_id"));
                        if (result == null) store.results.put(op.getString("op_id"), result = apply(store, op));
                        results.put(result);
                    }
                    answer = new JSONObject().put("results", results);
                }
                case "/v1/tasks/import" -> answer = importSources(store, Http.body(request).getJSONArray("sources"));
                default -> { return Http.error(404, "not_found"); }
            }
        }
        for (WebSocket socket : store.sockets) socket.send("{\"type\":\"updated\"}");
        return Http.data(answer);
    }

    private JSONObject apply(Store store, JSONObject op) throws Exception {
        String kind = op.getString("kind"), id = op.getString("id");
        JSONObject result = new JSONObject().put("op_id", op.getString("op_id"));
        JSONObject current = store.records.get(key(kind, id));
        JSONObject data = current == null || current.isNull("data") ? null : current.getJSONObject("data");
        JSONObject patch = op.optJSONObject("patch") == null ? new JSONObject() : op.getJSONObject("patch");
        boolean delete = op.optBoolean("deleted");
        if (current == null && op.optLong("base_version") != 0) return result.put("status", "rejected").put("error", kind + "_unavailable");
        if (current != null && data == null) return result.put("status", "conflict").put("current", current);
        if (current != null && op.optLong("base_version") != current.getLong("version")) {
            JSONObject base = op.optJSONObject("base");
            boolean conflict = delete && (base == null || !same(base, data));
            for (Iterator<String> fields = patch.keys(); fields.hasNext(); ) {
                String field = fields.next();
                Object now = data.opt(field);
                if (base != null && !same(now, base.opt(field)) && !same(now, patch.opt(field))) conflict = true;
            }
            if (conflict) return result.put("status", "conflict").put("current", current);
        }
        JSONObject next = data == null ? new JSONObject() : new JSONObject(data.toString());
        for (Iterator<String> fields = patch.keys(); fields.hasNext(); ) {
            String field = fields.next();
            next.put(field, patch.get(field));
        }
        next.put("id", id);
        String error = delete ? null : invalid(store, kind, id, next);
        if (error != null) return result.put("status", "rejected").put("error", error);
        JSONArray effects = new JSONArray();
        if (delete) effects = removalEffects(store, kind, id, op.optString("migration_status_id"));
        else if (kind.equals("status")) {
            for (String flag : new String[]{"is_default", "is_quick_complete"}) {
                if (!next.optBoolean(flag)) continue;
                for (JSONObject other : List.copyOf(store.records.values())) {
                    if (other.getString("kind").equals("status") && !other.getString("id").equals(id) && !other.isNull("data")
                            && other.getJSONObject("data").optBoolean(flag))
                        effects.put(change(store, "status", other.getString("id"), new JSONObject(other.getJSONObject("data").toString()).put(flag, false)));
                }
            }
        }
        JSONObject applied = change(store, kind, id, delete ? null : next);
        Cloud.log("tasks: " + (delete ? "deleted " : current == null ? "created " : "updated ") + kind + " " + next.optString(kind.equals("task") ? "title" : "name", id));
        return result.put("status", "applied").put("change", applied).put("effects", effects);
    }

    /** The names must be present and unique; a task needs a live status and, if any, project. */
    private static String invalid(Store store, String kind, String id, JSONObject data) throws Exception {
        switch (kind) {
            case "project", "status" -> {
                String name = data.optString("name").strip();
                if (name.isEmpty() || name.length() > 120) return "invalid_name";
                for (JSONObject other : store.records.values()) {
                    if (other.getString("kind").equals(kind) && !other.getString("id").equals(id) && !other.isNull("data")
                            && other.getJSONObject("data").optString("name").toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT)))
                        return kind.equals("project") ? "duplicate_project_name" : "duplicate_status_name";
                }
            }
            case "task" -> {
                String title = data.optString("title").strip();
                if (title.isEmpty() || title.length() > 500 || data.optString("notes").length() > 20_000) return "invalid_task";
                if (!live(store, "status", data.optString("status_id"))) return "status_unavailable";
                if (!data.isNull("project_id") && data.has("project_id") && !live(store, "project", data.optString("project_id"))) return "project_unavailable";
            }
            default -> { }
        }
        return null;
    }

    private static boolean live(Store store, String kind, String id) {
        JSONObject record = store.records.get(key(kind, id));
        return record != null && !record.isNull("data");
    }

    /** A deleted status hands its tasks on; a deleted project frees its tasks and mutes its sources. */
    private static JSONArray removalEffects(Store store, String kind, String id, String migration) throws Exception {
        JSONArray effects = new JSONArray();
        for (JSONObject other : List.copyOf(store.records.values())) {
            if (other.isNull("data")) continue;
            JSONObject data = other.getJSONObject("data");
            String otherKind = other.getString("kind");
            if (kind.equals("status") && otherKind.equals("task") && id.equals(data.optString("status_id")))
                effects.put(change(store, "task", other.getString("id"), new JSONObject(data.toString()).put("status_id", migration)));
            if (kind.equals("project") && otherKind.equals("task") && id.equals(data.optString("project_id")))
                effects.put(change(store, "task", other.getString("id"), new JSONObject(data.toString()).put("project_id", JSONObject.NULL)));
            if (kind.equals("project") && otherKind.equals("source") && id.equals(data.optString("project_id")))
                effects.put(change(store, "source", other.getString("id"), new JSONObject(data.toString()).put("suppressed", true)));
        }
        return effects;
    }

    /** Each Git repository becomes a source tied to the project of its name, made if missing. */
    private JSONObject importSources(Store store, JSONArray sources) throws Exception {
        JSONArray changes = new JSONArray();
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            String sourceKey = source.getString("source_key"), name = source.getString("name").strip();
            JSONObject known = store.records.get(key("source", sourceKey));
            if (known != null) {
                changes.put(known);
                continue;
            }
            JSONObject project = null;
            for (JSONObject record : store.records.values()) {
                if (record.getString("kind").equals("project") && !record.isNull("data")
                        && record.getJSONObject("data").optString("name").equalsIgnoreCase(name)) project = record;
            }
            if (project == null) {
                String projectID = java.util.UUID.randomUUID().toString();
                project = change(store, "project", projectID, new JSONObject().put("id", projectID).put("name", name));
            }
            changes.put(project);
            changes.put(change(store, "source", sourceKey, new JSONObject().put("id", sourceKey).put("source_key", sourceKey)
                    .put("project_id", project.getString("id")).put("suppressed", false)));
            Cloud.log("tasks: imported repository " + name);
        }
        return new JSONObject().put("changes", changes);
    }

    MockResponse events(RecordedRequest request) {
        String user = cloud.accounts.userOf(Http.bearer(request));
        if (user == null) return Http.error(401, "unauthorized");
        Store store = stores.computeIfAbsent(user, ignored -> new Store());
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) { store.sockets.add(socket); }
            @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(1000, null); store.sockets.remove(socket); }
            @Override public void onFailure(WebSocket socket, Throwable error, Response response) { store.sockets.remove(socket); }
        });
    }

    private static boolean same(Object first, Object second) {
        if (first == null || first == JSONObject.NULL) return second == null || second == JSONObject.NULL;
        if (first instanceof Number a && second instanceof Number b) return a.doubleValue() == b.doubleValue();
        if (first instanceof JSONObject a && second instanceof JSONObject b) {
            if (a.length() != b.length()) return false;
            for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!b.has(key) || !same(a.opt(key), b.opt(key))) return false;
            }
            return true;
        }
        if (first instanceof JSONArray || second instanceof JSONArray) return second != null && first.toString().equals(second.toString());
        return first.equals(second);
    }
}
