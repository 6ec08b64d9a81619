/*
 * Keeps an offline copy of tasks, projects, statuses and Git import sources as one JSON state,
 * queues each local change as a pending operation, and reconciles that queue with a server one
 * operation at a time. Every public mutator runs inside transaction, which saves the whole state
 * through Disk or rolls memory back on failure. A sync loop calls nextOperation, sends the
 * returned copy, and passes the reply to acknowledge; pulled change pages go to applyPage, and Git
 * imports travel separately through readyImports and acknowledgeImports. Deleting a project or
 * status rewrites references in queued task changes and records each rewrite so resolve can undo
 * it. Public instance methods hold the store's monitor.
 */
package com.lorleno.android.tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskStore {
    /**
     * A null result from load yields a fresh empty state; save receives a separate deep copy of
     * the whole state after each mutation, and an exception from it rolls the in-memory state
     * back.
     */
    public interface Disk { JSONObject load() throws Exception; void save(JSONObject state) throws Exception; }
    private interface Mutation { void run() throws Exception; }
    private final Disk disk;
    /**
     * Whole persisted state: records maps "kind:id" to {version, data} as shown locally (data is
     * JSON null once deleted), cloud holds the last server copy per key, pending is the ordered
     * operation queue, imports the queued Git imports, plus cursor, sync flags,
     * suppressed_imports, creation_versions and reference_views.
     */
    private JSONObject state;
    /**
     * Loads and upgrades state in memory only; nothing here is saved until the first transaction
     * commits.
     */
    public TaskStore(Disk disk) throws Exception {
        this.disk = disk; state = disk.load();
        // A null load starts with empty records, pending and imports and cursor 0; the remaining
        // maps are added below.
        if (state == null) state = new JSONObject().put("records", new JSONObject()).put("pending", new JSONArray()).put("imports", new JSONArray()).put("cursor", 0);
        if (rows("status").isEmpty()) {
            String[] ids = {"todo", "in_progress", "testing", "done"};
            String[] names = {"To do", "In progress", "Testing", "Done"};
            String[] colors = {"gray", "blue", "yellow", "green"};
            for (int i = 0; i < ids.length; i++) records().put(key("status", ids[i]), new JSONObject().put("version", 0).put("data", new JSONObject().put("id", ids[i]).put("name", names[i]).put("color", colors[i]).put("order", i).put("is_completed", i == 3).put("is_default", i == 0).put("is_quick_complete", i == 3)));
        }
        // A loaded state without these maps gets empty ones, so later getJSONObject calls on them
        // cannot fail.
        if (!state.has("suppressed_imports")) state.put("suppressed_imports", new JSONObject());
        if (!state.has("creation_versions")) state.put("creation_versions", new JSONObject());
        if (!state.has("reference_views")) state.put("reference_views", new JSONObject());
        // Without a cloud map it is rebuilt: start from the local records, then roll each record
        // touched by a pending operation back to that operation's base and base_version, since
        // local data already includes queued edits. A base at least as new as the stored entry
        // replaces it, so among equal versions the later operation in the queue wins.
        if (!state.has("cloud")) {
            state.put("cloud", copy(records()));
            for (int i = 0; i < pending().length(); i++) {
                JSONObject operation = pending().getJSONObject(i); String recordKey = key(operation.optString("kind"), operation.optString("id"));
                JSONObject existing = cloud().optJSONObject(recordKey);
                if (existing == null || operation.optLong("base_version") >= existing.optLong("version")) cloud().put(recordKey, new JSONObject().put("version", operation.optLong("base_version")).put("data", operation.optJSONObject("base") == null ? JSONObject.NULL : copy(operation.getJSONObject("base"))));
            }
        }
    }
    /**
     * Deep copy by serialising and reparsing; null stays null.
     */
    private static JSONObject copy(JSONObject object) throws Exception { return object == null ? null : new JSONObject(object.toString()); }
    private JSONObject records() throws Exception { return state.getJSONObject("records"); }
    private JSONObject cloud() throws Exception { return state.getJSONObject("cloud"); }
    private JSONArray pending() throws Exception { return state.getJSONArray("pending"); }
    /**
     * Snapshots the key set into a list, so callers may put into or remove from the object while
     * looping over it.
     */
    private static List<String> keys(JSONObject object) { List<String> values = new ArrayList<>(); Iterator<String> iterator = object.keys(); while (iterator.hasNext()) values.add(iterator.next()); return values; }
    /**
     * Record key, e.g. key("task", "42") is "task:42"; rows relies on this "kind:" prefix.
     */
    private static String key(String kind, String id) { return kind + ":" + id; }
    public synchronized long cursor() throws Exception { return state.optLong("cursor"); }
    /**
     * Set by applyPage during a reset or a multi-page pull that started at cursor 0.
     */
    public synchronized boolean recovering() { return state.optBoolean("recovering"); }
    /**
     * Acknowledged server version; 0 for unknown records and for records the server has not
     * confirmed yet.
     */
    public synchronized long version(String kind, String id) throws Exception { JSONObject record = records().optJSONObject(key(kind, id)); return record == null ? 0 : record.optLong("version"); }
    public synchronized long lastPull() throws Exception { return state.optLong("last_pull"); }
    /**
     * True once a pull has reached a page with has_more false since the last reset.
     */
    public synchronized boolean initialized() throws Exception { return state.optBoolean("initialized"); }
    /**
     * Counts every queued operation, including those in error or conflict, plus queued Git
     * imports.
     */
    public synchronized int pendingCount() throws Exception { return pending().length() + state.getJSONArray("imports").length(); }
    /**
     * Copy of the visible data, or null when the record is missing or deleted locally.
     */
    public synchronized JSONObject document(String kind, String id) throws Exception { JSONObject record = records().optJSONObject(key(kind, id)); return record == null || record.isNull("data") ? null : copy(record.optJSONObject("data")); }
    /**
     * Copies of all live records of one kind; records with null data are skipped. Tasks sort
     * newest created_at first, statuses by order, any other kind by lower-cased name, with ids
     * breaking ties for tasks and statuses. Example: statuses with orders 2, 0, 1 come back as 0,
     * 1, 2.
     */
    public synchronized List<JSONObject> rows(String kind) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (String recordKey : keys(records())) if (recordKey.startsWith(kind + ":")) { JSONObject row = records().getJSONObject(recordKey).optJSONObject("data"); if (row != null) rows.add(copy(row)); }
        if (kind.equals("task")) rows.sort(Comparator.comparingLong((JSONObject row) -> row.optLong("created_at")).reversed().thenComparing(row -> row.optString("id")));
        else if (kind.equals("status")) rows.sort(Comparator.comparingInt((JSONObject row) -> row.optInt("order")).thenComparing(row -> row.optString("id")));
        else rows.sort(Comparator.comparing(row -> row.optString("name").toLowerCase(Locale.ROOT)));
        return rows;
    }
    /**
     * Runs a mutation atomically against memory and disk: a deep backup is taken first, and if the
     * mutation, the pruning or the save throws, state is replaced by the backup and the exception
     * rethrown. Pruning runs on every commit so reference views do not outlive the rewrites that
     * created them.
     */
    private void transaction(Mutation mutation) throws Exception {
        JSONObject backup = copy(state);
        try { mutation.run(); pruneReferenceViews(); disk.save(copy(state)); }
        catch (Exception error) { state = backup; throw error; }
    }

    /**
     * Validates the trimmed title (1 to 500 characters) and notes (up to 20,000), then stores the
     * task under a random UUID through edit, which queues it as a creation with version 0 and null
     * base. A null statusId takes the current default status; an empty project or priority is
     * stored as JSON null. Returns the new id.
     */
    public synchronized String createTask(String title, String projectId, String statusId, String priority, String notes) throws Exception {
        if (title.trim().isEmpty()) throw new IllegalArgumentException("Enter a task title."); if (title.trim().length() > 500) throw new IllegalArgumentException("Use a title of 500 characters or fewer."); if (notes != null && notes.length() > 20_000) throw new IllegalArgumentException("Use notes of 20,000 characters or fewer.");
        String id = UUID.randomUUID().toString(); edit("task", id, new JSONObject().put("id", id).put("title", title.trim()).put("notes", notes == null ? "" : notes).put("project_id", nullable(projectId)).put("status_id", statusId == null ? defaultStatus(false) : statusId).put("priority", nullable(priority)).put("created_at", System.currentTimeMillis()).put("previous_status_id", JSONObject.NULL)); return id;
    }
    public synchronized String defaultStatus(boolean completed) throws Exception { for (JSONObject status : rows("status")) if (status.optBoolean(completed ? "is_quick_complete" : "is_default")) return status.optString("id"); return completed ? "done" : "todo"; }
    /**
     * Maps null and "" to JSONObject.NULL, so optional references are stored as JSON null instead
     * of an empty id.
     */
    public static Object nullable(String value) { return value == null || value.isEmpty() ? JSONObject.NULL : value; }

    /**
     * Both the task and the target status must exist. Moving from an incomplete into a completed
     * status saves the old status id as previous_status_id for toggle; moving between completed
     * statuses or out of completion leaves it unchanged. Example: "in_progress" to "done" stores
     * previous_status_id "in_progress".
     */
    public synchronized void setStatus(String taskId, String statusId) throws Exception {
        JSONObject task = document("task", taskId); JSONObject status = document("status", statusId); if (task == null || status == null) throw new IllegalArgumentException("Choose a valid status."); JSONObject oldStatus = document("status", task.optString("status_id")); JSONObject patch = new JSONObject().put("status_id", statusId); if (status.optBoolean("is_completed") && oldStatus != null && !oldStatus.optBoolean("is_completed")) patch.put("previous_status_id", oldStatus.optString("id")); edit("task", taskId, patch);
    }
    /**
     * An incomplete task goes to the quick-complete status; a completed one returns to
     * previous_status_id if that status still exists and is incomplete, otherwise to the default
     * status. Unknown task ids are ignored.
     */
    public synchronized void toggle(String taskId) throws Exception {
        JSONObject task = document("task", taskId); if (task == null) return; JSONObject current = document("status", task.optString("status_id")); String next = defaultStatus(true);
        if (current != null && current.optBoolean("is_completed")) { JSONObject previous = document("status", task.optString("previous_status_id")); next = previous != null && !previous.optBoolean("is_completed") ? previous.optString("id") : defaultStatus(false); }
        setStatus(taskId, next);
    }

    /**
     * Creates a project (null id gets a random UUID) or renames one after checking the name
     * against all other projects; the stored name is trimmed but keeps its case.
     */
    public synchronized String project(String name, String id) throws Exception { checkName("project", name, id); if (id == null) id = UUID.randomUUID().toString(); edit("project", id, new JSONObject().put("id", id).put("name", normalizeName(name))); return id; }
    public static String normalizeName(String value) { int start = 0, end = value.length(); while (start < end && trimSpace(value.charAt(start))) start++; while (end > start && trimSpace(value.charAt(end - 1))) end--; return value.substring(start, end); }
    private static boolean trimSpace(char value) { return Character.isWhitespace(value) || Character.isSpaceChar(value) || value == '\uFEFF'; }
    /**
     * Comparison key for duplicate names: trimmed and lower-cased with the root locale, so "Work "
     * and "work" collide.
     */
    public static String nameKey(String value) { return normalizeName(value).toLowerCase(Locale.ROOT); }
    /**
     * Rejects blank names, trimmed names over 120 characters, and any name whose key matches
     * another live row of the same kind; exceptId skips the row being renamed, and a null exceptId
     * checks every row.
     */
    public synchronized void checkName(String kind, String name, String exceptId) throws Exception { if (normalizeName(name).isEmpty()) throw new IllegalArgumentException("Enter a name."); if (normalizeName(name).length() > 120) throw new IllegalArgumentException("Use a name of 120 characters or fewer."); for (JSONObject row : rows(kind)) if (!row.optString("id").equals(exceptId) && nameKey(row.optString("name")).equals(nameKey(name))) throw new IllegalArgumentException("This name is already in use."); }

    /**
     * The patch is diffed against the current data, so unchanged fields are dropped and a fully
     * unchanged patch queues nothing, though the transaction still saves.
     */
    public synchronized void edit(String kind, String id, JSONObject patch) throws Exception {
        transaction(() -> editInternal(kind, id, patch, false, null));
    }
    /**
     * Checks only the fields the patch carries. The title must be non-blank after trimming, while
     * its length limit is applied to the untrimmed text.
     */
    private static void validateTaskPatch(JSONObject patch) {
        if (patch.has("title") && (patch.optString("title").trim().isEmpty() || patch.optString("title").length() > 500)) throw new IllegalArgumentException("Use a task title of 1–500 characters."); if (patch.has("notes") && patch.optString("notes").length() > 20_000) throw new IllegalArgumentException("Use notes of 20,000 characters or fewer.");
    }
    /**
     * Overload for ordinary edits: replaceChanged false means explicitly changed fields override
     * any reference intents on the reused operation.
     */
    private void editInternal(String kind, String id, JSONObject patch, boolean deleted, String migrationId) throws Exception { editInternal(kind, id, patch, deleted, migrationId, false); }
    /**
     * Core of each local change, run inside a transaction. It diffs the patch against visible
     * data, finds or creates the pending operation for the record, merges the changed fields into
     * its patch, and updates the visible record while leaving its version at the last acknowledged
     * one. replaceChanged marks a rewrite made by delete: existing reference intents stay
     * untouched and no field counts as explicit when inheriting reference history.
     */
    private void editInternal(String kind, String id, JSONObject patch, boolean deleted, String migrationId, boolean replaceChanged) throws Exception {
        if (kind.equals("task") && !deleted) validateTaskPatch(patch);
        // Deleting a status whose chosen replacement is itself queued for deletion follows the
        // chain to the status that survives; see finalMigration.
        if (kind.equals("status") && deleted) migrationId = finalMigration(migrationId);
        // Unknown records start as version 0 with null data, which makes the new operation a
        // creation.
        String recordKey = key(kind, id); JSONObject record = records().optJSONObject(recordKey); if (record == null) record = new JSONObject().put("version", 0).put("data", JSONObject.NULL);
        JSONObject data = record.optJSONObject("data"); JSONObject changed = new JSONObject();
        // Deleting a record the server never confirmed: every matching unsent creation (null base)
        // is removed from the queue and a local tombstone left, with no delete queued. If no such
        // creation remains, for example because it is already sent, a normal delete is queued
        // below.
        if (deleted && record.optLong("version") == 0) {
            JSONArray keptPending = new JSONArray(); boolean removed = false;
            for (int i = 0; i < pending().length(); i++) { JSONObject operation = pending().getJSONObject(i); if (recordKey.equals(key(operation.optString("kind"), operation.optString("id"))) && !operation.optBoolean("sent") && operation.isNull("base")) removed = true; else keptPending.put(operation); }
            if (removed) { state.put("pending", keptPending); records().put(recordKey, new JSONObject().put("version", 0).put("data", JSONObject.NULL)); return; }
        }
        // Only fields whose text form differs from the visible value are kept; with no visible
        // data every field counts as changed.
        for (String field : keys(patch)) { if (data != null && same(data.opt(field), patch.opt(field))) continue; changed.put(field, patch.get(field)); }
        // A no-op edit returns without touching the queue; a delete proceeds even with an empty
        // patch.
        if (!deleted && changed.length() == 0) return; JSONObject operation = null;
        // Looks only at the newest queued operation for this record. An errored one is reused for
        // a retry under a fresh op_id with sent cleared; an unsent, conflict-free one absorbs the
        // change; a sent or conflicted one is left alone and a new operation is appended after it.
        for (int i = pending().length() - 1; i >= 0; i--) { JSONObject candidate = pending().getJSONObject(i); if (recordKey.equals(key(candidate.optString("kind"), candidate.optString("id")))) { if (candidate.has("error")) { operation = candidate.put("op_id", UUID.randomUUID().toString()).put("sent", false); } else if (!candidate.optBoolean("sent") && !candidate.has("conflict")) operation = candidate; break; } }
        // A new operation remembers the acknowledged version and a copy of the data it was made
        // against; acknowledge and resolve compare server data with these.
        if (operation == null) { operation = new JSONObject().put("op_id", UUID.randomUUID().toString()).put("kind", kind).put("id", id).put("base_version", record.optLong("version")).put("base", data == null ? JSONObject.NULL : copy(data)).put("patch", new JSONObject()); pending().put(operation); }
        JSONObject operationIntents = operation.optJSONObject("reference_intents");
        // A field set explicitly now loses its recorded reference intent, so undoing a delete
        // later will not overwrite it. A delete also drops any intent on migration_status_id
        // before the new migration is set below.
        if (replaceChanged || operationIntents == null) operationIntents = null; else for (String field : keys(changed)) operationIntents.remove(field); if (deleted && operationIntents != null) operationIntents.remove("migration_status_id");
        // For tasks, a delete discards the task's reference view; otherwise
        // inheritReferenceHistory copies still-valid rewrite history from earlier operations and
        // views into this one.
        if (kind.equals("task")) { if (deleted) state.getJSONObject("reference_views").remove(recordKey); else inheritReferenceHistory(operation, replaceChanged ? Collections.emptyList() : keys(changed), data); }
        // Clearing error lets nextOperation pick the operation again.
        operation.remove("error"); for (String field : keys(changed)) operation.getJSONObject("patch").put(field, changed.get(field));
        operation.put("deleted", deleted);
        if (migrationId != null) operation.put("migration_status_id", migrationId);
        JSONObject next = data == null ? new JSONObject() : copy(data);
        for (String field : keys(changed)) next.put(field, changed.get(field));
        record.put("data", deleted ? JSONObject.NULL : next); records().put(recordKey, record);
        // Setting is_default or is_quick_complete on one status clears that flag on every other
        // status locally, keeping one holder per flag; those others get no pending operation.
        // Setting a flag to false touches nothing else.
        if (kind.equals("status") && !deleted) for (String flag : List.of("is_default", "is_quick_complete")) if (changed.optBoolean(flag)) for (JSONObject row : rows("status")) if (!id.equals(row.optString("id"))) records().getJSONObject(key("status", row.optString("id"))).getJSONObject("data").put(flag, false);
    }
    /**
     * Queues a task editor's draft as its own operation based on the data the editor opened with,
     * not the current record; only fields where draft differs from original are sent, and an
     * identical draft does nothing. acknowledgedVersion 0 means the editor opened an unconfirmed
     * creation, so the version stored in creation_versions is used (0 if none). draft_base makes
     * acknowledge skip rebasing and conflict checks for it. If the task's first queued operation
     * has an error but no conflict, every queued operation for the task is folded into this one,
     * taking the first one's base and merging patches oldest first.
     */
    public void editDraft(String id, long acknowledgedVersion, JSONObject original, JSONObject draft) throws Exception { synchronized (this) { transaction(() -> { JSONObject patch = new JSONObject(); for (String field : keys(draft)) if (!same(original.opt(field), draft.opt(field))) patch.put(field, draft.get(field)); if (patch.length() == 0) return; JSONObject current = document("task", id); if (current == null) throw new IllegalArgumentException("This task was deleted. Close the editor and refresh."); long base = acknowledgedVersion == 0 ? state.getJSONObject("creation_versions").optLong(key("task", id)) : acknowledgedVersion; JSONObject operation = new JSONObject().put("op_id", UUID.randomUUID().toString()).put("kind", "task").put("id", id).put("base_version", base).put("base", copy(original)).put("patch", patch); operation.put("deleted", false).put("draft_base", true); inheritReferenceHistory(operation, keys(patch), current); JSONObject previous = null; for (int i = 0; i < pending().length(); i++) { JSONObject candidate = pending().getJSONObject(i); if ("task".equals(candidate.optString("kind")) && id.equals(candidate.optString("id"))) { previous = candidate; break; } } if (previous != null && previous.has("error") && !previous.has("conflict")) { JSONArray kept = new JSONArray(); JSONArray history = new JSONArray(); JSONObject previousPatch = new JSONObject(); for (int i = 0; i < pending().length(); i++) { JSONObject candidate = pending().getJSONObject(i); if ("task".equals(candidate.optString("kind")) && id.equals(candidate.optString("id"))) { history.put(candidate); for (String field : keys(candidate.getJSONObject("patch"))) previousPatch.put(field, candidate.getJSONObject("patch").get(field)); } else kept.put(candidate); } for (String field : keys(patch)) previousPatch.put(field, patch.get(field)); history.put(operation); operation.put("reference_intents", mergedReferenceIntents(history)); operation.put("base_version", previous.optLong("base_version")).put("base", previous.optJSONObject("base") == null ? JSONObject.NULL : copy(previous.getJSONObject("base"))).put("patch", previousPatch); state.put("pending", kept); } validateTaskPatch(operation.getJSONObject("patch")); pending().put(operation); for (String field : keys(patch)) current.put(field, patch.get(field)); records().getJSONObject(key("task", id)).put("data", current); }); } }
    /**
     * Any failed check rolls back everything done in this transaction. For a status, replacementId
     * names where its tasks move; the delete refuses to remove the last completed status, to move
     * the default onto a completed status, or to move quick-complete onto an incomplete one. The
     * deleted status's default and quick-complete flags move to the replacement first.
     */
    public synchronized void delete(String kind, String id, String replacementId) throws Exception {
        transaction(() -> {
        if (kind.equals("status")) {
            // completed counts live completed statuses including this one: when "done" is the only
            // completed status, deleting it fails.
            JSONObject status = document(kind, id); JSONObject replacement = document(kind, replacementId); if (status == null || replacement == null || id.equals(replacementId)) throw new IllegalArgumentException("Choose a replacement status."); long completed = rows("status").stream().filter(row -> row.optBoolean("is_completed")).count(); if (status.optBoolean("is_completed") && completed <= 1) throw new IllegalArgumentException("Keep at least one completed status."); if (status.optBoolean("is_default") && replacement.optBoolean("is_completed")) throw new IllegalArgumentException("The default status must be incomplete."); if (status.optBoolean("is_quick_complete") && !replacement.optBoolean("is_completed")) throw new IllegalArgumentException("Choose a completed replacement."); JSONObject flags = new JSONObject(); if (status.optBoolean("is_default")) flags.put("is_default", true); if (status.optBoolean("is_quick_complete")) flags.put("is_quick_complete", true); if (flags.length() > 0) editInternal("status", replacementId, flags, false, null);
        }
        // A project never confirmed by the server also cancels its non-provisional queued Git
        // imports; see suppressManualImports.
        if (kind.equals("project")) suppressManualImports(id);
        // deleteOperation can be null when the delete only dropped an unsent creation; saveRewrite
        // and saveViewRewrite then record nothing.
        editInternal(kind, id, new JSONObject(), true, replacementId); JSONObject deleteOperation = lastOperation(kind, id);
        // Queued deletes of other statuses that migrate into this status are redirected to the
        // replacement, and each redirect is recorded on this delete so it can be undone.
        if (kind.equals("status")) for (int i = 0; i < pending().length(); i++) { JSONObject update = pending().getJSONObject(i); if (update != deleteOperation && !update.optBoolean("sent") && update.optString("kind").equals("status") && update.optBoolean("deleted") && id.equals(update.optString("migration_status_id"))) { saveRewrite(deleteOperation, update, "migration_status_id", true, update.opt("migration_status_id"), nullable(replacementId)); update.put("migration_status_id", nullable(replacementId)); } }
        if (kind.equals("project") || kind.equals("status")) {
            String field = kind.equals("project") ? "project_id" : "status_id"; Set<String> rewritten = new HashSet<>();
            // Unsent, live, error-free task operations whose effective reference (their patch
            // value, else the task's visible value) is the deleted id get the replacement written
            // into their patch, with a rewrite recorded. Example: a queued patch with project_id
            // "p1" gets JSON null when "p1" is deleted with no replacement.
            for (int i = 0; i < pending().length(); i++) { JSONObject update = pending().getJSONObject(i); if (!"task".equals(update.optString("kind")) || update.optBoolean("sent") || update.optBoolean("deleted") || update.has("error")) continue; JSONObject patch = update.getJSONObject("patch"); JSONObject current = document("task", update.getString("id")); Object stored = patch.has(field) ? patch.get(field) : current == null ? null : current.opt(field); if (id.equals(String.valueOf(stored))) { saveRewrite(deleteOperation, update, field, patch.has(field), patch.opt(field), nullable(replacementId)); patch.put(field, nullable(replacementId)); rewritten.add(update.getString("id")); } }
            // Tasks still pointing at the deleted id that were not handled above: if any operation
            // is queued for them (sent or errored), a replaceChanged edit queues the replacement,
            // and the rewrite records what that operation's patch held before, found by op_id in
            // the snapshot or, when an errored operation was reused under a new op_id, in
            // oldPatch. Tasks with nothing queued get a reference view instead. Each such task's
            // visible field then shows the replacement.
            for (JSONObject task : rows("task")) if (id.equals(task.optString(field))) { if (!rewritten.contains(task.getString("id")) && dirty(key("task", task.optString("id")))) { JSONObject oldOperation = lastOperation("task", task.optString("id")); JSONObject oldPatch = oldOperation != null && oldOperation.has("error") ? copy(oldOperation.getJSONObject("patch")) : null; JSONObject patches = new JSONObject(); for (int i = 0; i < pending().length(); i++) { JSONObject value = pending().getJSONObject(i); patches.put(value.optString("op_id"), copy(value.getJSONObject("patch"))); } editInternal("task", task.optString("id"), new JSONObject().put(field, nullable(replacementId)), false, null, true); JSONObject newOperation = lastOperation("task", task.optString("id")); JSONObject replacementPatch = patches.optJSONObject(newOperation.optString("op_id")); if (replacementPatch == null) replacementPatch = oldPatch; saveRewrite(deleteOperation, newOperation, field, replacementPatch != null && replacementPatch.has(field), replacementPatch == null ? null : replacementPatch.opt(field), nullable(replacementId)); } else if (!rewritten.contains(task.getString("id"))) saveViewRewrite(deleteOperation, task, field, nullable(replacementId)); records().getJSONObject(key("task", task.optString("id"))).getJSONObject("data").put(field, nullable(replacementId)); }
        }
        // Sources attached to the deleted project are hidden locally through their suppressed
        // flag.
        if (kind.equals("project")) for (JSONObject source : rows("source")) if (id.equals(source.optString("project_id"))) records().getJSONObject(key("source", source.optString("id"))).getJSONObject("data").put("suppressed", true);
        });
    }
    /**
     * Newest queued operation for the record, or null.
     */
    private JSONObject lastOperation(String kind, String id) throws Exception { for (int i = pending().length() - 1; i >= 0; i--) { JSONObject operation = pending().getJSONObject(i); if (kind.equals(operation.optString("kind")) && id.equals(operation.optString("id"))) return operation; } return null; }
    /**
     * Follows queued status deletes from id to the status that survives. Example: "a" deleted into
     * "b" and "b" into "c" gives "c"; an id with no queued delete, or null, is returned as is. The
     * seen set stops a cycle and returns the id met twice.
     */
    private String finalMigration(String id) throws Exception { Set<String> seen = new HashSet<>(); while (id != null && seen.add(id)) { JSONObject operation = lastOperation("status", id); if (operation == null || !operation.optBoolean("deleted")) return id; id = operation.optString("migration_status_id", null); } return id; }
    /**
     * Records one reference rewrite on both sides. The delete gets a reference_rewrites entry
     * naming the target operation, field, and values before and after. The target gets an intent
     * per field: had tells whether its patch carried the field, before is that earlier patch
     * value, value is where replay starts (that earlier value, or the deleted id when the patch
     * lacked the field), and steps lists the from-to rewrites in order. A shared random id links
     * step and entry so undoRewrites can remove exactly that step.
     */
    private void saveRewrite(JSONObject deleteOperation, JSONObject target, String field, boolean had, Object before, Object after) throws Exception { if (deleteOperation == null || target == null) return; JSONArray rewrites = deleteOperation.optJSONArray("reference_rewrites"); if (rewrites == null) { rewrites = new JSONArray(); deleteOperation.put("reference_rewrites", rewrites); } JSONObject intents = target.optJSONObject("reference_intents"); if (intents == null) { intents = new JSONObject(); target.put("reference_intents", intents); } JSONObject intent = intents.optJSONObject(field); String deletedId = deleteOperation.getString("id"); if (intent == null) { intent = new JSONObject().put("had", had).put("before", before == null ? JSONObject.NULL : before).put("value", had ? (before == null ? JSONObject.NULL : before) : deletedId).put("steps", new JSONArray()); intents.put(field, intent); } String identifier = UUID.randomUUID().toString(); intent.getJSONArray("steps").put(new JSONObject().put("id", identifier).put("from", deletedId).put("to", after)); rewrites.put(new JSONObject().put("rewrite_id", identifier).put("op_id", target.getString("op_id")).put("kind", target.getString("kind")).put("id", target.getString("id")).put("field", field).put("had", had).put("before", before == null ? JSONObject.NULL : before).put("after", after)); }

    /**
     * Replays an intent's steps from its start value in one pass, moving on whenever a step's from
     * matches. Example: value "s1" with steps s1 to s2 then s2 to s3 yields "s3".
     */
    private static Object referenceValue(JSONObject intent) throws Exception { Object value = intent.get("value"); JSONArray steps = intent.getJSONArray("steps"); for (int i = 0; i < steps.length(); i++) { JSONObject step = steps.getJSONObject(i); if (same(value, step.opt("from"))) value = step.get("to"); } return value; }
    /**
     * Like saveRewrite but for a task with nothing queued: the intent goes into reference_views
     * under the task key, starting from the deleted id with had false, and the delete's entry has
     * an empty op_id. applyChange replays these views onto incoming server data, and
     * inheritReferenceHistory hands them to the task's next operation.
     */
    private void saveViewRewrite(JSONObject deleteOperation, JSONObject target, String field, Object after) throws Exception { if (deleteOperation == null) return; JSONObject views = state.getJSONObject("reference_views"); String targetKey = key("task", target.getString("id")); JSONObject byField = views.optJSONObject(targetKey); if (byField == null) { byField = new JSONObject(); views.put(targetKey, byField); } JSONObject intent = byField.optJSONObject(field); String deletedId = deleteOperation.getString("id"); String identifier = UUID.randomUUID().toString(); if (intent == null) { intent = new JSONObject().put("had", false).put("before", JSONObject.NULL).put("value", deletedId).put("steps", new JSONArray()); byField.put(field, intent); } intent.getJSONArray("steps").put(new JSONObject().put("id", identifier).put("from", deletedId).put("to", after)); JSONArray rewrites = deleteOperation.optJSONArray("reference_rewrites"); if (rewrites == null) { rewrites = new JSONArray(); deleteOperation.put("reference_rewrites", rewrites); } rewrites.put(new JSONObject().put("rewrite_id", identifier).put("op_id", "").put("kind", "task").put("id", target.getString("id")).put("field", field).put("had", false).put("before", JSONObject.NULL).put("after", after)); }
    /**
     * Starts from the task's reference view, then walks unsent operations for the same task that
     * precede target in the queue; for each reference field they patch, the latest intent wins and
     * a patch without an intent clears it. An inherited field that target does not set explicitly
     * is copied in with had false only if replaying it still gives the task's current value, and
     * that value is added to target's patch. The view is removed afterwards whether or not
     * anything was copied.
     */
    private void inheritReferenceHistory(JSONObject target, List<String> explicitFields, JSONObject current) throws Exception { String targetKey = key("task", target.getString("id")); JSONObject views = state.getJSONObject("reference_views"); JSONObject inherited = views.optJSONObject(targetKey) == null ? new JSONObject() : copy(views.optJSONObject(targetKey)); for (int i = 0; i < pending().length(); i++) { JSONObject operation = pending().getJSONObject(i); if (operation == target) break; if (operation.optBoolean("sent") || !"task".equals(operation.optString("kind")) || !target.getString("id").equals(operation.optString("id"))) continue; for (String field : List.of("project_id", "status_id", "previous_status_id")) if (operation.getJSONObject("patch").has(field)) { JSONObject intents = operation.optJSONObject("reference_intents"); JSONObject intent = intents == null ? null : intents.optJSONObject(field); if (intent == null) inherited.remove(field); else inherited.put(field, copy(intent)); } } JSONObject intents = target.optJSONObject("reference_intents"); if (intents == null) { intents = new JSONObject(); target.put("reference_intents", intents); } for (String field : keys(inherited)) if (!explicitFields.contains(field) && !target.getJSONObject("patch").has(field) && current != null && same(referenceValue(inherited.getJSONObject(field)), current.opt(field))) { JSONObject intent = copy(inherited.getJSONObject(field)); intent.put("had", false).put("before", JSONObject.NULL); intents.put(field, intent); target.getJSONObject("patch").put(field, current.get(field)); } views.remove(targetKey); }
    /**
     * Keeps a reference view field only while at least one of its step ids still appears in some
     * queued operation's reference_rewrites; once the owning delete leaves the queue the field is
     * dropped, and tasks left with no fields are removed.
     */
    private void pruneReferenceViews() throws Exception { Set<String> active = new HashSet<>(); for (int i = 0; i < pending().length(); i++) { JSONArray rewrites = pending().getJSONObject(i).optJSONArray("reference_rewrites"); if (rewrites != null) for (int j = 0; j < rewrites.length(); j++) active.add(rewrites.getJSONObject(j).optString("rewrite_id")); } JSONObject views = state.getJSONObject("reference_views"); for (String targetKey : keys(views)) { JSONObject byField = views.getJSONObject(targetKey); for (String field : keys(byField)) { JSONArray steps = byField.getJSONObject(field).getJSONArray("steps"); boolean needed = false; for (int i = 0; i < steps.length(); i++) if (active.contains(steps.getJSONObject(i).optString("id"))) needed = true; if (!needed) byField.remove(field); } if (byField.length() == 0) views.remove(targetKey); } }
    /**
     * Combines the per-field intents of several operations for one record, in queue order. A
     * patched field without an intent erases any intent gathered so far. An intent with had false
     * that follows an earlier patch value is rebased to start from that value with had true, and
     * its steps are appended. Example: op1 sets status_id "s1" with no intent, op2's intent
     * rewrote s1 to s2 with had false; the result starts at "s1", had true, with step s1 to s2.
     */
    private static JSONObject mergedReferenceIntents(JSONArray operations) throws Exception { JSONObject intents = new JSONObject(); JSONObject previousValues = new JSONObject(); for (int i = 0; i < operations.length(); i++) { JSONObject operation = operations.getJSONObject(i); JSONObject patch = operation.getJSONObject("patch"); JSONObject updates = operation.optJSONObject("reference_intents"); for (String field : keys(patch)) { JSONObject update = updates == null ? null : updates.optJSONObject(field); if (update == null) intents.remove(field); else { update = copy(update); if (!update.optBoolean("had") && previousValues.has(field)) { JSONObject first = intents.optJSONObject(field) == null ? new JSONObject().put("had", true).put("before", previousValues.get(field)).put("value", previousValues.get(field)).put("steps", new JSONArray()) : copy(intents.optJSONObject(field)); JSONArray steps = update.getJSONArray("steps"); for (int j = 0; j < steps.length(); j++) first.getJSONArray("steps").put(steps.get(j)); update = first; } intents.put(field, update); } previousValues.put(field, patch.get(field)); } } return intents; }
    /**
     * Reverts a delete's rewrites newest first and returns the keys of records it changed. Entries
     * without a rewrite_id are reverted directly on their unsent target when the value still
     * equals after. Entries with an id lose their step from any reference view and from any unsent
     * operation's intent; that field is then rebuilt by replaying the remaining steps from the
     * intent's start, falling back to the stored before and had when no step applies. Unsent,
     * non-delete operations whose patch ends up empty are dropped from the queue.
     */
    private Set<String> undoRewrites(JSONArray deletionRewrites) throws Exception { Set<String> touched = new HashSet<>(); for (int i = deletionRewrites.length() - 1; i >= 0; i--) { JSONObject rewrite = deletionRewrites.getJSONObject(i); if (!rewrite.has("rewrite_id")) { JSONObject operation = null; for (int j = 0; j < pending().length(); j++) { JSONObject candidate = pending().getJSONObject(j); if (candidate.optString("op_id").equals(rewrite.optString("op_id"))) { operation = candidate; break; } } if (operation == null || operation.optBoolean("sent")) continue; JSONObject values = rewrite.getString("field").equals("migration_status_id") ? operation : operation.getJSONObject("patch"); if (values.has(rewrite.getString("field")) && same(values.opt(rewrite.getString("field")), rewrite.opt("after"))) { if (rewrite.optBoolean("had")) values.put(rewrite.getString("field"), rewrite.get("before")); else values.remove(rewrite.getString("field")); touched.add(key(operation.optString("kind"), operation.optString("id"))); } continue; } String field = rewrite.getString("field"); String rewriteId = rewrite.getString("rewrite_id"); JSONObject savedViews = state.getJSONObject("reference_views").optJSONObject(key(rewrite.optString("kind"), rewrite.optString("id"))); JSONObject savedIntent = savedViews == null ? null : savedViews.optJSONObject(field); if (savedIntent != null) { JSONArray steps = savedIntent.getJSONArray("steps"); JSONArray kept = new JSONArray(); for (int j = 0; j < steps.length(); j++) if (!rewriteId.equals(steps.getJSONObject(j).optString("id"))) kept.put(steps.get(j)); if (kept.length() != steps.length()) touched.add(key(rewrite.optString("kind"), rewrite.optString("id"))); savedIntent.put("steps", kept); if (kept.length() == 0) savedViews.remove(field); } for (int j = 0; j < pending().length(); j++) { JSONObject target = pending().getJSONObject(j); JSONObject targetIntents = target.optJSONObject("reference_intents"); JSONObject intent = targetIntents == null ? null : targetIntents.optJSONObject(field); if (target.optBoolean("sent") || intent == null) continue; JSONArray steps = intent.getJSONArray("steps"); JSONArray kept = new JSONArray(); boolean removed = false; for (int k = 0; k < steps.length(); k++) { JSONObject step = steps.getJSONObject(k); if (rewriteId.equals(step.optString("id"))) removed = true; else kept.put(step); } if (!removed) continue; touched.add(key(target.optString("kind"), target.optString("id"))); intent.put("steps", kept); Object reconstructed = intent.get("value"); Object snapshot = intent.get("before"); boolean had = intent.optBoolean("had"); for (int k = 0; k < kept.length(); k++) { JSONObject step = kept.getJSONObject(k); if (same(reconstructed, step.opt("from"))) { reconstructed = step.get("to"); snapshot = reconstructed; had = true; } } JSONObject values = field.equals("migration_status_id") ? target : target.getJSONObject("patch"); if (had) values.put(field, snapshot); else values.remove(field); if (kept.length() == 0) targetIntents.remove(field); } } JSONArray unsent = new JSONArray(); for (int i = 0; i < pending().length(); i++) { JSONObject operation = pending().getJSONObject(i); if (operation.optBoolean("sent") || operation.optBoolean("deleted") || operation.getJSONObject("patch").length() > 0) unsent.put(operation); } state.put("pending", unsent); return touched; }
    /**
     * Recomputes each task's reference field for the deleted kind: start from the server copy (or
     * the visible value without one), prefer the last queued patch value, map a value pointing at
     * a queued delete to null (project) or that delete's migration (status), and for statuses
     * follow finalMigration. The result is written only to tasks that undoRewrites touched or that
     * referred to the deleted id on the server, in that result, or locally. Sources of the project
     * get suppressed back from their server copy.
     */
    private void restoreReferences(String deletedKind, String deletedId, Set<String> touched) throws Exception { if (!deletedKind.equals("project") && !deletedKind.equals("status")) return; String field = deletedKind.equals("project") ? "project_id" : "status_id"; for (JSONObject task : rows("task")) { String taskKey = key("task", task.getString("id")); JSONObject cloudOperation = cloud().optJSONObject(taskKey); JSONObject cloudData = cloudOperation == null ? null : cloudOperation.optJSONObject("data"); Object acknowledged = cloudData == null ? task.opt(field) : cloudData.opt(field); for (int j = 0; j < pending().length(); j++) { JSONObject local = pending().getJSONObject(j); if (local.optString("kind").equals("task") && task.optString("id").equals(local.optString("id")) && local.getJSONObject("patch").has(field)) acknowledged = local.getJSONObject("patch").get(field); } for (int j = 0; j < pending().length(); j++) { JSONObject localDelete = pending().getJSONObject(j); if (deletedKind.equals(localDelete.optString("kind")) && localDelete.optBoolean("deleted") && localDelete.optString("id").equals(String.valueOf(acknowledged))) acknowledged = deletedKind.equals("project") ? JSONObject.NULL : nullable(localDelete.optString("migration_status_id", null)); } if (deletedKind.equals("status")) acknowledged = nullable(finalMigration(acknowledged == null || acknowledged == JSONObject.NULL ? null : String.valueOf(acknowledged))); if (touched.contains(taskKey) || (cloudData != null && deletedId.equals(cloudData.optString(field))) || deletedId.equals(String.valueOf(acknowledged)) || deletedId.equals(task.optString(field))) records().getJSONObject(taskKey).getJSONObject("data").put(field, acknowledged == null ? JSONObject.NULL : acknowledged); } if (deletedKind.equals("project")) for (JSONObject source : rows("source")) if (deletedId.equals(source.optString("project_id"))) { JSONObject cloudSource = cloud().optJSONObject(key("source", source.getString("id"))); if (cloudSource != null && cloudSource.optJSONObject("data") != null) records().getJSONObject(key("source", source.getString("id"))).getJSONObject("data").put("suppressed", cloudSource.getJSONObject("data").optBoolean("suppressed")); } }
    /**
     * Only for projects the server has never confirmed (version 0). Queued imports that are not
     * provisional and target this project leave the queue, their source keys go into
     * suppressed_imports so importGit skips them later, and their source records are marked
     * suppressed and non-provisional. Provisional imports stay queued.
     */
    private void suppressManualImports(String projectId) throws Exception { if (version("project", projectId) > 0) return; JSONArray shortened = new JSONArray(); JSONArray imports = state.getJSONArray("imports"); for (int i = 0; i < imports.length(); i++) { JSONObject item = imports.getJSONObject(i); JSONObject source = document("source", item.optString("source_key")); boolean provisional = item.optBoolean("provisional_project", source != null && source.optBoolean("provisional_project")); if (!provisional && projectId.equals(importProject(item))) { state.getJSONObject("suppressed_imports").put(item.getString("source_key"), true); JSONObject sourceRecord = records().optJSONObject(key("source", item.getString("source_key"))); if (sourceRecord != null && sourceRecord.optJSONObject("data") != null) sourceRecord.getJSONObject("data").put("suppressed", true).put("provisional", false); } else shortened.put(item); } state.put("imports", shortened); }

    /**
     * Field-by-field equality in both directions using same; two nulls are equal and one null is
     * not. A missing field compares as null, so {"a": null} equals {}.
     */
    private static boolean sameData(JSONObject left, JSONObject right) { if (left == null || right == null) return left == right; for (String field : keys(left)) if (!same(left.opt(field), right.opt(field))) return false; for (String field : keys(right)) if (!same(left.opt(field), right.opt(field))) return false; return true; }
    /**
     * After a status edit (not a delete) is acknowledged with an effect on another status, a clean
     * unsent delete of that other status may hold a base that differs only in the flag the edit
     * set. If that base with the edit's flags set false equals the effect's data, and the version
     * rose by exactly one (or from 0 to 2 for one of the four seeded ids), the delete is rebased
     * onto the effect's version and data.
     */
    private void confirmStatusEffect(JSONObject source, JSONObject effect) throws Exception { if (!source.optString("kind").equals("status") || source.optBoolean("deleted") || !effect.optString("kind").equals("status")) return; JSONObject confirmedEffect = effect.optJSONObject("data"); if (confirmedEffect == null) return; for (int i = 0; i < pending().length(); i++) { JSONObject target = pending().getJSONObject(i); JSONObject oldBase = target.optJSONObject("base"); if (target.optBoolean("sent") || target.has("conflict") || target.has("error") || !target.optString("kind").equals("status") || !target.optString("id").equals(effect.optString("id")) || !target.optBoolean("deleted") || oldBase == null) continue; JSONObject staleBase = copy(oldBase); boolean sourceChangedFlag = false; for (String flag : List.of("is_default", "is_quick_complete")) if (source.getJSONObject("patch").optBoolean(flag)) { staleBase.put(flag, false); sourceChangedFlag = true; } long oldVersion = target.optLong("base_version"); long newVersion = effect.optLong("version"); boolean sameVersionTransition = newVersion == oldVersion + 1 || (oldVersion == 0 && newVersion == 2 && List.of("todo", "in_progress", "testing", "done").contains(target.optString("id"))); if (sourceChangedFlag && sameVersionTransition && sameData(staleBase, confirmedEffect)) target.put("base_version", newVersion).put("base", copy(confirmedEffect)); } }
    /**
     * Returns a copy of the single operation to upload, or null. A sent operation with no reply
     * yet is returned again first, so a second one is not marked while one is unanswered.
     * Otherwise projects go before statuses and statuses before tasks; an operation is chosen only
     * if it is the first queued for its record, free of error and conflict, and not blocked, and
     * it is marked sent inside the transaction so the mark is saved.
     */
    public synchronized JSONObject nextOperation() throws Exception {
        final JSONObject[] replay = {null};
        transaction(() -> {
        for (int i = 0; i < pending().length(); i++) { JSONObject operation = pending().getJSONObject(i); if (operation.optBoolean("sent") && !operation.has("error") && !operation.has("conflict")) { replay[0] = wire(operation); return; } }
        // earlier counts any queued operation for the same record regardless of state, so an
        // errored or conflicted operation holds back everything after it for that record.
        for (String kind : List.of("project", "status", "task")) for (int i = 0; i < pending().length(); i++) { JSONObject operation = pending().getJSONObject(i); if (!kind.equals(operation.optString("kind")) || operation.has("error") || operation.has("conflict")) continue; boolean earlier = false; for (int j = 0; j < i; j++) { JSONObject item = pending().getJSONObject(j); if (item.optString("id").equals(operation.optString("id")) && item.optString("kind").equals(kind)) earlier = true; } if (!earlier && !blockedReferences(operation)) { operation.put("sent", true); replay[0] = wire(operation); return; } }
        });
        return replay[0];
    }
    /**
     * An operation waits while a queued delete still holds a rewrite aimed at it or its record;
     * while it is a status delete whose replacement has a queued non-delete change, such as its
     * creation; or while it is a task change whose resulting project or status has a queued
     * non-delete change or whose project is the target of a queued Git import. The task check
     * merges base and patch, so an unchanged reference in the base also counts.
     */
    private boolean blockedReferences(JSONObject operation) throws Exception {
        for (int i = 0; i < pending().length(); i++) { JSONArray rewrites = pending().getJSONObject(i).optJSONArray("reference_rewrites"); if (rewrites != null) for (int j = 0; j < rewrites.length(); j++) { JSONObject rewrite = rewrites.getJSONObject(j); if (operation.optString("op_id").equals(rewrite.optString("op_id")) || (operation.optString("kind").equals(rewrite.optString("kind")) && operation.optString("id").equals(rewrite.optString("id")))) return true; } }
        if (operation.optString("kind").equals("status") && operation.optBoolean("deleted")) { String replacement = operation.optString("migration_status_id"); for (int i = 0; i < pending().length(); i++) { JSONObject value = pending().getJSONObject(i); if (value.optString("kind").equals("status") && value.optString("id").equals(replacement) && !value.optBoolean("deleted")) return true; } }
        if (operation.optString("kind").equals("task") && !operation.optBoolean("deleted")) {
            JSONObject candidate = operation.optJSONObject("base") == null ? new JSONObject() : copy(operation.getJSONObject("base")); for (String field : keys(operation.getJSONObject("patch"))) candidate.put(field, operation.getJSONObject("patch").get(field)); for (int i = 0; i < pending().length(); i++) { JSONObject value = pending().getJSONObject(i); if (!value.optBoolean("deleted") && ((value.optString("kind").equals("project") && value.optString("id").equals(candidate.optString("project_id"))) || (value.optString("kind").equals("status") && value.optString("id").equals(candidate.optString("status_id")))) ) return true; }
            for (int i = 0; i < state.getJSONArray("imports").length(); i++) { String projectId = importProject(state.getJSONArray("imports").getJSONObject(i)); if (!projectId.isEmpty() && projectId.equals(candidate.optString("project_id"))) return true; }
        }
        return false;
    }
    /**
     * Upload form: a deep copy without local bookkeeping (sent, error, conflict, draft_base and
     * the reference rewrite and intent data).
     */
    private static JSONObject wire(JSONObject operation) throws Exception { JSONObject copied = copy(operation); copied.remove("sent"); copied.remove("error"); copied.remove("conflict"); copied.remove("draft_base"); copied.remove("reference_rewrites"); copied.remove("reference_intents"); return copied; }
    /**
     * An op_id not in the queue is ignored. A non-applied reply leaves the operation queued and
     * sets conflict (the server's current record) or error (the current record, the error text, or
     * a default message). An applied reply removes the operation, stores the server copy, applies
     * effects, and rebuilds the visible record from server data plus the later queued operations.
     */
    public synchronized void acknowledge(JSONObject response) throws Exception {
        transaction(() -> {
        JSONArray remaining = new JSONArray(); JSONObject sent = null;
        for (int i = 0; i < pending().length(); i++) { JSONObject operation = pending().getJSONObject(i); if (operation.optString("op_id").equals(response.optString("op_id"))) sent = operation; else remaining.put(operation); }
        if (sent == null) return;
        // A stored conflict at version 7 survives a conflict reply carrying version 5, while a
        // reply at version 7 or higher replaces it.
        if (!response.optString("status").equals("applied")) { JSONObject conflict = sent.optJSONObject("conflict"); JSONObject data = response.optJSONObject("current"); if (!response.optString("status").equals("conflict") || conflict == null || data == null || conflict.optLong("version") <= data.optLong("version")) sent.put(response.optString("status").equals("conflict") ? "conflict" : "error", data == null ? response.optString("error", "Could not upload this change.") : data); return; }
        state.put("pending", remaining);
        JSONObject change = response.getJSONObject("change"); String recordKey = key(sent.optString("kind"), sent.optString("id")); rememberCloud(change); JSONArray effects = response.optJSONArray("effects"); if (effects != null) for (int i = 0; i < effects.length(); i++) { JSONObject effect = effects.getJSONObject(i); confirmStatusEffect(sent, effect); applyChange(effect); }
        // A confirmed task creation stores its server version, which editDraft and later draft
        // operations use as their base version.
        if (sent.optString("kind").equals("task") && sent.optLong("base_version") == 0 && sent.isNull("base")) state.getJSONObject("creation_versions").put(recordKey, change.optLong("version"));
        JSONObject cloudOperation = cloud().getJSONObject(recordKey); JSONObject cloudData = cloudOperation.optJSONObject("data"); JSONObject committed = copy(cloudOperation); boolean firstInChain = true;
        // Only the first later operation is checked against the new server data, and only if
        // unsent. A server deletion marks it conflicted; otherwise it conflicts if it is a delete
        // whose base differs from the server data, or if a patched field changed on the server to
        // something other than both its base and its patch, and is rebased if not. Example: base
        // title "A", patch "B": server "C" conflicts, server "A" or "B" does not. Draft operations
        // only get a base version if they had none. Each later patch is then layered onto the
        // committed copy.
        for (int i = 0; i < remaining.length(); i++) { JSONObject later = remaining.getJSONObject(i); if (!recordKey.equals(key(later.optString("kind"), later.optString("id")))) continue; if (firstInChain && !later.optBoolean("sent")) { if (cloudData == null) later.put("conflict", new JSONObject().put("kind", sent.optString("kind")).put("id", sent.optString("id")).put("version", cloudOperation.optLong("version")).put("data", JSONObject.NULL)).remove("error"); else if (!later.optBoolean("draft_base")) { JSONObject base = later.optJSONObject("base"); boolean divergent = later.optBoolean("deleted") && !same(base, cloudData); for (String field : keys(later.getJSONObject("patch"))) if (base != null && (!same(cloudData.opt(field), base.opt(field)) && !same(cloudData.opt(field), later.getJSONObject("patch").opt(field)))) divergent = true; if (divergent) later.put("conflict", new JSONObject().put("kind", sent.optString("kind")).put("id", sent.optString("id")).put("version", cloudOperation.optLong("version")).put("data", copy(cloudData))); else if (cloudOperation.optLong("version") >= later.optLong("base_version")) later.put("base_version", cloudOperation.optLong("version")).put("base", copy(cloudData)); } else if (later.optLong("base_version") == 0) later.put("base_version", state.getJSONObject("creation_versions").optLong(recordKey, change.optLong("version"))); } firstInChain = false; Object value; JSONObject baseData = committed.optJSONObject("data") == null ? later.optJSONObject("base") == null ? new JSONObject() : copy(later.getJSONObject("base")) : copy(committed.getJSONObject("data")); for (String field : keys(later.getJSONObject("patch"))) baseData.put(field, later.getJSONObject("patch").get(field)); value = later.optBoolean("deleted") ? JSONObject.NULL : baseData; committed.put("data", value); }
        records().put(recordKey, committed);
        // After a status is confirmed each flag gets one holder: the confirmed status if the
        // server data has it set, replaced by the last queued live status change that sets it. If
        // the winner still exists locally, only it keeps the flag.
        if (sent.optString("kind").equals("status")) for (String flag : List.of("is_default", "is_quick_complete")) { String winner = cloudData != null && cloudData.optBoolean(flag) ? sent.optString("id") : null; for (int i = 0; i < remaining.length(); i++) { JSONObject later = remaining.getJSONObject(i); if (later.optString("kind").equals("status") && !later.optBoolean("deleted") && later.getJSONObject("patch").optBoolean(flag)) winner = later.optString("id"); } if (winner != null && document("status", winner) != null) for (JSONObject status : rows("status")) records().getJSONObject(key("status", status.optString("id"))).getJSONObject("data").put(flag, winner.equals(status.optString("id"))); }
        });
    }

    /**
     * reset_required discards local records except those with queued operations, reference views,
     * or ties to queued imports, keeps their server copies, and restarts pulling at cursor 0 in
     * recovery mode. Otherwise changes go through applyChange, the cursor advances, and the last
     * page (has_more false) marks the store initialized and stamps last_pull.
     */
    public synchronized void applyPage(JSONObject page) throws Exception {
        transaction(() -> {
        if (page.optBoolean("reset_required")) { JSONObject fresh = new JSONObject(), freshCloud = new JSONObject(); for (String recordKey : keys(records())) if (dirty(recordKey) || state.getJSONObject("reference_views").has(recordKey) || importRecord(recordKey)) { fresh.put(recordKey, records().get(recordKey)); if (cloud().has(recordKey)) freshCloud.put(recordKey, cloud().get(recordKey)); } state.put("records", fresh).put("cloud", freshCloud).put("cursor", 0).put("recovering", true).put("initialized", false); return; }
        // recovering is computed from the old cursor before the new one is stored: it stays true
        // through a multi-page pull that began at 0 or during recovery, and turns false on the
        // last page.
        JSONArray changes = page.getJSONArray("changes"); for (int i = 0; i < changes.length(); i++) applyChange(changes.getJSONObject(i)); state.put("recovering", page.optBoolean("has_more") && (cursor() == 0 || recovering())).put("cursor", page.getLong("cursor")); if (!page.optBoolean("has_more")) state.put("initialized", true).put("last_pull", System.currentTimeMillis());
        });
    }
    /**
     * True if any operation for the key is queued, whatever its state.
     */
    private boolean dirty(String recordKey) throws Exception { for (int i = 0; i < pending().length(); i++) { JSONObject operation = pending().getJSONObject(i); if (recordKey.equals(key(operation.optString("kind"), operation.optString("id")))) return true; } return false; }
    /**
     * Updates the server copy unless the change is older; an equal version overwrites.
     */
    private void rememberCloud(JSONObject change) throws Exception { String recordKey = key(change.optString("kind"), change.optString("id")); JSONObject current = cloud().optJSONObject(recordKey); if (current != null && change.optLong("version") < current.optLong("version")) return; cloud().put(recordKey, new JSONObject().put("version", change.optLong("version")).put("data", change.optJSONObject("data") == null ? JSONObject.NULL : copy(change.getJSONObject("data")))); }
    /**
     * Changes older than the stored server copy are ignored. If the record has queued operations
     * the visible data is left alone, and each gets the change as its conflict when the server
     * deleted the record or when it already had a conflict no newer than the change. Otherwise the
     * visible record is replaced and any reference view is replayed onto its fields. Example:
     * server status_id "s1" with a view step s1 to s2 shows "s2" locally.
     */
    private void applyChange(JSONObject change) throws Exception { String recordKey = key(change.optString("kind"), change.optString("id")); JSONObject existing = cloud().optJSONObject(recordKey); if (existing != null && existing.optLong("version") > change.optLong("version")) return; rememberCloud(change); if (dirty(recordKey)) { for (int i = 0; i < pending().length(); i++) { JSONObject operation = pending().getJSONObject(i); if (!recordKey.equals(key(operation.optString("kind"), operation.optString("id")))) continue; JSONObject conflict = operation.optJSONObject("conflict"); if ((change.isNull("data") || conflict != null) && (conflict == null || change.optLong("version") >= conflict.optLong("version"))) operation.put("conflict", copy(change)).remove("error"); } } else { records().put(recordKey, new JSONObject().put("version", change.optLong("version")).put("data", change.optJSONObject("data") == null ? JSONObject.NULL : copy(change.getJSONObject("data")))); JSONObject recipes = state.getJSONObject("reference_views").optJSONObject(recordKey); JSONObject payload = records().getJSONObject(recordKey).optJSONObject("data"); if (recipes != null && payload != null) for (String field : keys(recipes)) { Object value = payload.opt(field); JSONArray steps = recipes.getJSONObject(field).getJSONArray("steps"); for (int i = 0; i < steps.length(); i++) { JSONObject step = steps.getJSONObject(i); if (same(value, step.opt("from"))) value = step.get("to"); } payload.put(field, value); } } }

    /**
     * Copies of queued operations marked error or conflict, in queue order.
     */
    public synchronized List<JSONObject> problems() throws Exception { List<JSONObject> problems = new ArrayList<>(); for (int i = 0; i < pending().length(); i++) { JSONObject operation = pending().getJSONObject(i); if (operation.has("error") || operation.has("conflict")) problems.add(copy(operation)); } return problems; }
    /**
     * accept true keeps the local intent, false keeps the server's. An operation with only an
     * error cannot be resolved here. All queued operations for the record are removed and
     * summarised: the newest conflict, every delete rewrite, each field's earliest base and latest
     * intended value, and the final deleted flag and migration. The visible record is reset to the
     * conflict's server data before any intent is reapplied.
     */
    public synchronized void resolve(String operationId, boolean accept) throws Exception {
        transaction(() -> {
        JSONObject failed = null; for (int i = 0; i < pending().length(); i++) if (pending().getJSONObject(i).optString("op_id").equals(operationId)) failed = pending().getJSONObject(i); if (failed == null) return; String kind = failed.optString("kind"), id = failed.optString("id"), recordKey = key(kind, id); JSONObject conflict = failed.optJSONObject("conflict"); if (conflict == null) throw new IllegalArgumentException("Edit this item to correct its name or content, then retry."); JSONObject current = document(kind, id); JSONObject intended = new JSONObject(), base = new JSONObject(); boolean deleted = failed.optBoolean("deleted"); String migrationId = failed.optString("migration_status_id", null); JSONArray unrelated = new JSONArray(), deleteRewrites = new JSONArray(); JSONArray history = new JSONArray(); JSONObject historicalIntents = null; for (int i = 0; i < pending().length(); i++) { JSONObject operation = pending().getJSONObject(i); if (!recordKey.equals(key(operation.optString("kind"), operation.optString("id")))) { unrelated.put(operation); continue; } history.put(operation); historicalIntents = operation.optJSONObject("reference_intents"); JSONObject newer = operation.optJSONObject("conflict"); if (newer != null && newer.optLong("version") > conflict.optLong("version")) conflict = newer; if (operation.optJSONArray("reference_rewrites") != null) for (int j = 0; j < operation.optJSONArray("reference_rewrites").length(); j++) deleteRewrites.put(operation.getJSONArray("reference_rewrites").get(j)); JSONObject patch = operation.getJSONObject("patch"); JSONObject operationBase = operation.optJSONObject("base"); for (String field : keys(patch)) { if (!base.has(field)) base.put(field, operationBase == null ? JSONObject.NULL : operationBase.opt(field)); intended.put(field, patch.get(field)); } deleted = operation.optBoolean("deleted"); migrationId = operation.optString("migration_status_id", null); } state.put("pending", unrelated); JSONObject remote = conflict.optJSONObject("data"); rememberCloud(conflict); records().put(recordKey, new JSONObject().put("version", conflict.optLong("version")).put("data", remote == null ? JSONObject.NULL : copy(remote)));
        // Accepting a delete re-queues it against the new server version, carrying over its
        // rewrites and intents; if the server already deleted the record nothing more is queued.
        if (accept && deleted) { if (remote != null) { editInternal(kind, id, new JSONObject(), true, migrationId); JSONObject newDelete = lastOperation(kind, id); if (newDelete != null) { newDelete.put("reference_rewrites", deleteRewrites); if (historicalIntents != null) newDelete.put("reference_intents", copy(historicalIntents)); } } return; }
        // Rejecting a delete of a record the server still has undoes that delete's reference
        // rewrites and restores task references.
        if (!accept && deleted && remote != null) restoreReferences(kind, id, undoRewrites(deleteRewrites));
        // If the server deleted the record, accepting recreates a task under a new id with its
        // visible data, and other kinds are refused. Otherwise a three-way merge: each locally
        // changed field is kept on accept, and on reject only if the server did not change it to a
        // third value. Example: base "A", local "B", server "C": accept sends "B", reject keeps
        // "C"; with server "A", "B" is sent either way. Merged intents are kept only for fields
        // the new patch carries.
        if (remote == null) { if (accept && current != null) { if (!kind.equals("task")) throw new IllegalArgumentException("This item was deleted. Choose a valid project or status."); String replacement = UUID.randomUUID().toString(); current.put("id", replacement); editInternal(kind, replacement, current, false, null); } return; } if (current == null) return; JSONObject accepted = new JSONObject(); for (String field : keys(intended)) { Object value = intended.get(field); Object expected = base.opt(field); if (same(value, expected)) continue; boolean changedRemotely = !same(remote.opt(field), expected) && !same(remote.opt(field), value); if (accept || !changedRemotely) accepted.put(field, value); } editInternal(kind, id, accepted, false, migrationId); JSONObject newOperation = lastOperation(kind, id); JSONObject resolvedIntents = mergedReferenceIntents(history); if (newOperation != null) { for (String field : keys(resolvedIntents)) if (!newOperation.getJSONObject("patch").has(field)) resolvedIntents.remove(field); newOperation.put("reference_intents", resolvedIntents); }
        });
    }

    /**
     * Each entry needs an id and a non-blank name; its source key is the SHA-256 hex of
     * discoveryId and entry id, so the same entry maps to the same key on every run. Suppressed
     * keys and keys with an existing source record are skipped. The name is matched
     * case-insensitively to a project (the last match wins); without one, a local project is
     * created at version 0 with no queued operation, marked provisional. A source record and an
     * import item are written for each accepted entry.
     */
    public synchronized void importGit(String discoveryId, JSONArray entries) throws Exception {
        transaction(() -> {
        JSONArray imports = state.getJSONArray("imports"); for (int i = 0; i < entries.length(); i++) { JSONObject item = entries.optJSONObject(i); if (item == null || item.optString("id").isEmpty() || normalizeName(item.optString("name")).isEmpty()) continue; String sourceKey = digest(discoveryId + ":" + item.optString("id")); boolean suppressed = state.getJSONObject("suppressed_imports").optBoolean(sourceKey); for (JSONObject source : rows("source")) if (sourceKey.equals(source.optString("source_key"))) suppressed = true; if (suppressed) continue; String name = normalizeName(item.optString("name")), projectId = null; for (JSONObject project : rows("project")) if (nameKey(name).equals(nameKey(project.optString("name")))) projectId = project.optString("id"); boolean provisional = false; if (projectId == null) { projectId = UUID.randomUUID().toString(); records().put(key("project", projectId), new JSONObject().put("version", 0).put("data", new JSONObject().put("id", projectId).put("name", name))); provisional = true; } for (JSONObject source : rows("source")) if (projectId.equals(source.optString("project_id")) && source.optBoolean("provisional_project")) provisional = true; records().put(key("source", sourceKey), new JSONObject().put("version", 0).put("data", new JSONObject().put("id", sourceKey).put("source_key", sourceKey).put("project_id", projectId).put("name_key", nameKey(name)).put("suppressed", false).put("provisional", true).put("provisional_project", provisional))); imports.put(new JSONObject().put("source_key", sourceKey).put("name", name).put("project_id", projectId).put("provisional_project", provisional)); }
        });
    }
    /**
     * Queued import item for a source key, or null.
     */
    private JSONObject importItem(String sourceKey) throws Exception { JSONArray imports = state.getJSONArray("imports"); for (int i = 0; i < imports.length(); i++) if (sourceKey.equals(imports.getJSONObject(i).optString("source_key"))) return imports.getJSONObject(i); return null; }
    /**
     * Project an import targets: the item's own project_id, else the source record's, else "".
     */
    private String importProject(JSONObject item) throws Exception { JSONObject source = document("source", item.optString("source_key")); return item.optString("project_id", source == null ? "" : source.optString("project_id")); }
    /**
     * True for project and source keys tied to a queued import; applyPage keeps these through a
     * reset.
     */
    private boolean importRecord(String recordKey) throws Exception { JSONArray imports = state.getJSONArray("imports"); for (int i = 0; i < imports.length(); i++) { JSONObject item = imports.getJSONObject(i); if (recordKey.equals(key("project", importProject(item))) || recordKey.equals(key("source", item.optString("source_key")))) return true; } return false; }
    /**
     * Imports that may be uploaded now, as source_key and name only. A non-provisional import
     * waits while its project has a queued live creation (base_version 0); provisional ones are
     * not held back.
     */
    public synchronized JSONArray readyImports() throws Exception { JSONArray ready = new JSONArray(); JSONArray imports = state.getJSONArray("imports"); for (int i = 0; i < imports.length(); i++) { JSONObject item = imports.getJSONObject(i); JSONObject source = document("source", item.optString("source_key")); boolean provisional = item.optBoolean("provisional_project", source != null && source.optBoolean("provisional_project")); boolean blocked = false; if (!provisional) for (int j = 0; j < pending().length(); j++) { JSONObject operation = pending().getJSONObject(j); if (operation.optString("kind").equals("project") && operation.optString("id").equals(importProject(item)) && operation.optLong("base_version") == 0 && !operation.optBoolean("deleted")) blocked = true; } if (!blocked) ready.put(new JSONObject().put("source_key", item.getString("source_key")).put("name", item.getString("name"))); } return ready; }
    /**
     * Deep copy of the import queue.
     */
    public synchronized JSONArray imports() throws Exception { return new JSONArray(state.getJSONArray("imports").toString()); }
    /**
     * When the server mapped a provisional local project to a different project, everything
     * pointing at the local id moves to the server's id: tasks, unsent patches, unsent project
     * operations and sources, and the local project record is removed. The target counts as
     * conflicting if the source came back suppressed or the response has no live copy of the
     * target project; task references then become null and moved project operations are marked
     * conflicted.
     */
    public synchronized void acknowledgeImports(JSONObject response, JSONArray uploaded) throws Exception {
        transaction(() -> {
        JSONArray changes = response.getJSONArray("changes");
        // If the provisional project has queued operations and the response carries the target
        // project, its local data is copied under the target id at that version. Each returned
        // source's local record is removed here; applyChange below then writes the server copy
        // unless the key has queued operations.
        for (int i = 0; i < changes.length(); i++) { JSONObject change = changes.getJSONObject(i); JSONObject payload = change.optJSONObject("data"); if (!change.optString("kind").equals("source") || payload == null) continue; String sourceKey = payload.optString("source_key"); JSONObject localSource = document("source", sourceKey), item = importItem(sourceKey); String sourceProject = item == null ? localSource == null ? "" : localSource.optString("project_id") : importProject(item), targetProject = payload.optString("project_id", ""); boolean provisional = item == null ? localSource != null && localSource.optBoolean("provisional_project") : item.optBoolean("provisional_project", localSource != null && localSource.optBoolean("provisional_project")); if (provisional && !sourceProject.isEmpty() && !targetProject.isEmpty() && !sourceProject.equals(targetProject)) { JSONObject targetProjectChange = null; for (int j = 0; j < changes.length(); j++) { JSONObject candidate = changes.getJSONObject(j); if (candidate.optString("kind").equals("project") && candidate.optString("id").equals(targetProject)) targetProjectChange = candidate; } boolean remoteTargetExists = targetProjectChange != null && targetProjectChange.optJSONObject("data") != null; boolean conflictingTarget = payload.optBoolean("suppressed") || !remoteTargetExists; JSONObject localSourceProject = document("project", sourceProject); if (dirty(key("project", sourceProject)) && targetProjectChange != null) records().put(key("project", targetProject), new JSONObject().put("version", targetProjectChange.optLong("version")).put("data", localSourceProject == null ? JSONObject.NULL : copy(localSourceProject).put("id", targetProject))); for (JSONObject task : rows("task")) if (sourceProject.equals(task.optString("project_id"))) records().getJSONObject(key("task", task.optString("id"))).getJSONObject("data").put("project_id", conflictingTarget ? JSONObject.NULL : targetProject); for (int j = 0; j < pending().length(); j++) { JSONObject operation = pending().getJSONObject(j); if (operation.optBoolean("sent")) continue; if (sourceProject.equals(operation.getJSONObject("patch").optString("project_id"))) operation.getJSONObject("patch").put("project_id", conflictingTarget ? JSONObject.NULL : targetProject); if (operation.optString("kind").equals("project") && operation.optString("id").equals(sourceProject) && targetProjectChange != null) { operation.put("id", targetProject).put("base_version", targetProjectChange.optLong("version")).put("base", targetProjectChange.optJSONObject("data") == null ? JSONObject.NULL : targetProjectChange.getJSONObject("data")); if (conflictingTarget) operation.put("conflict", targetProjectChange); if (operation.getJSONObject("patch").has("id")) operation.getJSONObject("patch").put("id", targetProject); } } for (JSONObject source : rows("source")) if (sourceProject.equals(source.optString("project_id"))) records().getJSONObject(key("source", source.optString("id"))).getJSONObject("data").put("project_id", targetProject); records().remove(key("project", sourceProject)); } records().remove(key("source", sourceKey)); }
        for (int i = 0; i < changes.length(); i++) applyChange(changes.getJSONObject(i));
        // uploaded decides which items leave the queue; items not listed stay for a later upload.
        JSONArray remaining = new JSONArray(); JSONArray imports = state.getJSONArray("imports"); for (int i = 0; i < imports.length(); i++) { JSONObject item = imports.getJSONObject(i); boolean done = false; for (int j = 0; j < uploaded.length(); j++) if (item.optString("source_key").equals(uploaded.getJSONObject(j).optString("source_key"))) done = true; if (!done) remaining.put(item); } state.put("imports", remaining);
        });
    }

    /**
     * Equality by text form: 2 and "2" match, and null, JSONObject.NULL and "null" all match.
     */
    private static boolean same(Object left, Object right) { return String.valueOf(left).equals(String.valueOf(right)); }
    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, always 64 characters; every Java platform must
     * provide SHA-256, so the checked exception is rethrown unchecked.
     */
    public static String digest(String value) { try { byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder hex = new StringBuilder(); for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item)); return hex.toString(); } catch (Exception error) { throw new IllegalStateException(error); } }
}
