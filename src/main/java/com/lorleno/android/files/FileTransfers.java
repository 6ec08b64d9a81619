/*
 * Moves files between the phone's "LorleNo" folder and the host's shared folders over JSON
 * messages, and browses the host's folders page by page. Public calls change state under the
 * object's lock and send messages through the send consumer. File reads and writes run on a single
 * disk thread, whose results come back under the same lock. After each change, changed() hands an
 * immutable State snapshot to onChange. A generation counter bumped by connect() and disconnect()
 * lets callers' requests tied to an earlier connection be ignored.
 */
package com.lorleno.android.files;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Files between the phone's "LorleNo" folder (under a virtual root "") and the host's shared
 * folders (the host's root "" lists them). Every message is {"type":"file","file":{"op","id",…}}:
 * phone → host: list{path,offset}; upload{name,path,size}, chunk{offset,data}, commit{hash};
 * download{name,path}; ack{offset} for each chunk received; cancel.
 * host → phone: listing{path,entries,next}; ack{offset} for each chunk received (offset 0 answers
 * upload); result{status,text}; begin{name,size} (also unasked: a file the host sends), chunk{name,
 * offset,data}, end; error{text}.
 * Each transfer moves one chunk per ack, so pausing is holding back the next chunk or ack.
 */
public final class FileTransfers {
    /**
     * Name of the only folder under the local virtual root. Every local path must start with it.
     */
    private static final String ROOT = "LorleNo";
    /** 48 KiB is 64 KiB in Base64, well inside the 128 KiB a control message may have. */
    private static final int CHUNK = 48 * 1024;

    /**
     * One listed file or folder. Local folders are listed with size 0.
     */
    public static final class Entry {
        public final String name;
        public final boolean directory;
        public final long size;

        Entry(String name, boolean directory, long size) {
            this.name = name;
            this.directory = directory;
            this.size = size;
        }
    }

    /**
     * Read-only copy of one transfer's fields at snapshot time.
     */
    public static final class Item {
        public final String id, name, status, destination;
        public final boolean active, paused, sending;
        public final File saved;
        public final long completed, size;

        Item(Transfer transfer) {
            id = transfer.id; name = transfer.name; status = transfer.status; destination = transfer.destination;
            active = transfer.active; paused = transfer.paused; sending = transfer.sending;
            saved = transfer.saved; completed = transfer.completed; size = transfer.size;
        }
    }

    /**
     * Built by snapshot() under the lock. Its lists are copies, so it can be read on any thread.
     * available is true while a send consumer is set.
     */
    public static final class State {
        public final long generation, localRevision;
        public final boolean available, directories, listing;
        public final String peerName, path, error;
        /** The offset of the next page of the host folder, or -1 when there is none. */
        public final int next;
        public final List<Entry> entries;
        /** Oldest first. */
        public final List<Item> items;

        State(FileTransfers owner) {
            generation = owner.generation; localRevision = owner.localRevision; available = owner.send != null;
            directories = owner.directories; listing = owner.listing; peerName = owner.peerName; path = owner.path;
            error = owner.error; next = owner.next; entries = List.copyOf(owner.entries);
            List<Item> list = new ArrayList<>();
            for (Transfer transfer : owner.transfers.values()) list.add(new Item(transfer));
            items = List.copyOf(list);
        }
    }

    /**
     * Mutable per-transfer state, changed under the FileTransfers lock. The disk thread reads
     * source, size and folder from it.
     */
    private static final class Transfer {
        final String id;
        final boolean sending;
        String name, status = "等待中", destination;
        /**
         * waiting means a step was held back by a pause: the next chunk of an upload or the ack of
         * a download. setPaused(false) releases it.
         */
        boolean active = true, paused, waiting;
        long completed, size;
        File source, folder, saved;
        /**
         * SHA-256 over the bytes in the order their chunks are sent. It is sent as the commit
         * hash.
         */
        MessageDigest digest;
        /**
         * Runs after the host confirms this file. For a folder upload it runs once per file.
         */
        Runnable done;
        /**
         * Files a download has written, used to delete partial files on cancel and to set saved.
         */
        final List<File> written = new ArrayList<>();

        Transfer(String id, boolean sending, String name, String destination) {
            this.id = id;
            this.sending = sending;
            this.name = name;
            this.destination = destination;
        }
    }

    /** Called with a new snapshot after every change, on the thread that made it. */
    public volatile Consumer<State> onChange;
    private final File root;
    /**
     * One thread keeps disk work in submission order, so deletes queued by cancel run after any
     * write already queued.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(task -> new Thread(task, "LorleNo-files"));
    /**
     * Insertion order keeps the snapshot's items oldest first.
     */
    private final Map<String, Transfer> transfers = new LinkedHashMap<>();
    /**
     * Null while disconnected. Every public operation checks it before sending.
     */
    private Consumer<JSONObject> send;
    private long generation, localRevision;
    private boolean directories, listing;
    /**
     * listRequest is the id of the latest list request. Replies with any other id are dropped.
     */
    private String peerName = "", path = "", error, listRequest;
    private int next = -1;
    private List<Entry> entries = new ArrayList<>();

    public FileTransfers(File root) {
        this.root = root;
    }

    public synchronized State snapshot() {
        return new State(this);
    }

    public void connect(Consumer<JSONObject> send, boolean directories, String peerName) {
        synchronized (this) {
            // A new generation invalidates uploads and downloads requested under the previous
            // connection.
            generation++;
            this.send = send;
            this.directories = directories;
            this.peerName = peerName;
            path = "";
            entries = new ArrayList<>();
            next = -1;
            listing = false;
            error = null;
        }
        // Notified outside the lock.
        changed();
    }

    public void disconnect() {
        synchronized (this) {
            // A second disconnect changes nothing and notifies nobody.
            if (send == null) return;
            generation++;
            send = null;
            entries = new ArrayList<>();
            listing = false;
            next = -1;
            // Each active transfer ends with a status. Its partial files stay.
            for (Transfer transfer : transfers.values()) if (transfer.active) finish(transfer, "连接已断开");
        }
        changed();
    }

    public void close() {
        disconnect();
        // Shutdown lets queued disk tasks finish. Tasks submitted afterwards are rejected and
        // dropped by run().
        disk.shutdown();
    }

    /** Local files changed outside this class (an import): an open dialog lists them again. */
    public void localChanged() {
        synchronized (this) { localRevision++; }
        changed();
    }

    /* ---------- The phone's side ---------- */

    /** "" is the virtual root, holding only the "LorleNo" folder. */
    public List<Entry> listLocal(String path) throws Exception {
        if (path.isEmpty()) return List.of(new Entry(ROOT, true, 0));
        File folder = resolveLocal(path);
        // mkdirs creates the folder on first use. isDirectory is checked again after a failed
        // mkdirs because the folder may have appeared meanwhile.
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) throw new IOException("无法打开这个文件夹。");
        File[] files = folder.listFiles();
        if (files == null) throw new IOException("无法读取这个文件夹。");
        // Folders sort before files (false orders before true), then names compare
        // case-insensitively.
        Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        List<Entry> result = new ArrayList<>();
        for (File file : files) result.add(new Entry(file.getName(), file.isDirectory(), file.isDirectory() ? 0 : file.length()));
        return result;
    }

    /** "LorleNo/a/b" is root/a/b; nothing outside the root can be named. */
    public File resolveLocal(String path) throws Exception {
        // "LorleNo" maps to root and "LorleNo/a/b" to root/a/b. "LorleNoX" or "a/b" is refused.
        if (!path.equals(ROOT) && !path.startsWith(ROOT + "/")) throw new IOException("请选择 LorleNo 文件夹中的位置。");
        return inside(root, path.substring(ROOT.length()));
    }

    private static File inside(File folder, String relative) throws IOException {
        // Both paths are canonical, so "LorleNo/../x" resolves to a sibling of root, fails the
        // prefix test and is refused.
        File base = folder.getCanonicalFile();
        File file = new File(base, relative).getCanonicalFile();
        if (!file.equals(base) && !file.getPath().startsWith(base.getPath() + File.separator)) throw new IOException("无效的文件路径。");
        return file;
    }

    /* ---------- The host's side ---------- */

    public void browse(String path, int offset) {
        synchronized (this) {
            if (send == null) return;
            // A fresh id per request, so a slow reply to an older request can't overwrite this
            // one.
            listRequest = UUID.randomUUID().toString();
            this.path = path;
            // Offset 0 starts a new listing. A later offset adds the next page to entries.
            if (offset == 0) entries = new ArrayList<>();
            listing = true;
            error = null;
            message("list", listRequest, "path", path, "offset", offset);
        }
        changed();
    }

    /** A folder goes as one transfer per file inside it, named by its path under the folder. */
    public void upload(File file, String name, Runnable done, long generation, String remotePath) throws Exception {
        synchronized (this) {
            // A request made for an earlier connection is ignored.
            if (generation != this.generation || send == null) return;
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children == null) throw new IOException("无法读取 " + name);
                // Each child recurses with the same generation and done. A folder "Photos" holding
                // a.jpg and sub/b.jpg becomes transfers "Photos/a.jpg" and "Photos/sub/b.jpg".
                for (File child : children) upload(child, name + "/" + child.getName(), done, generation, remotePath);
                return;
            }
            if (!file.isFile()) throw new IOException("找不到 " + name);
            Transfer transfer = new Transfer(UUID.randomUUID().toString(), true, name, remotePath);
            transfer.source = file;
            transfer.size = file.length();
            transfer.digest = MessageDigest.getInstance("SHA-256");
            transfer.done = done;
            transfers.put(transfer.id, transfer);
            // Nothing more is sent until the host's ack with offset 0, which starts the first
            // chunk through handle().
            message("upload", transfer.id, "name", name, "path", remotePath, "size", transfer.size);
        }
        changed();
    }

    public void download(List<String> names, String localPath, long generation) {
        synchronized (this) {
            if (generation != this.generation || send == null) return;
            for (String name : names) {
                Transfer transfer = new Transfer(UUID.randomUUID().toString(), false, name, localPath);
                try {
                    // An invalid destination is still recorded, as a failed transfer, so the list
                    // shows it.
                    transfer.folder = resolveLocal(localPath);
                } catch (Exception invalid) {
                    transfer.folder = null;
                }
                transfers.put(transfer.id, transfer);
                if (transfer.folder == null) finish(transfer, "失败：无效的接收位置");
                else message("download", transfer.id, "name", name, "path", path);
            }
        }
        changed();
    }

    public void setPaused(String id, boolean paused) {
        synchronized (this) {
            Transfer transfer = transfers.get(id);
            // Unknown, finished or already-in-that-state transfers are left alone.
            if (transfer == null || !transfer.active || transfer.paused == paused) return;
            transfer.paused = paused;
            transfer.status = paused ? "已暂停" : "传输中";
            // Resuming releases the step that arrived during the pause.
            if (!paused && transfer.waiting) {
                transfer.waiting = false;
                proceed(transfer);
            }
        }
        changed();
    }

    public void cancel(String id) {
        synchronized (this) {
            Transfer transfer = transfers.get(id);
            if (transfer == null || !transfer.active) return;
            message("cancel", id);
            // Marked finished at once, so writes still queued neither ack nor change the status.
            finish(transfer, "已取消");
            List<File> partial = new ArrayList<>(transfer.written);
            // Deleting on the disk thread runs after any queued write to the same files.
            run(() -> { for (File file : partial) file.delete(); });
        }
        changed();
    }

    public void receive(JSONObject message) {
        String op = message.optString("op");
        String id = message.optString("id");
        synchronized (this) {
            if (send == null) return;
            // An error carrying the list request's id is a listing failure. Any other error
            // belongs to a transfer.
            if (op.equals("listing") || (op.equals("error") && id.equals(listRequest))) {
                if (!id.equals(listRequest)) return;
                listing = false;
                if (op.equals("error")) error = message.optString("text", "无法打开远程文件夹。");
                else {
                    path = message.optString("path", path);
                    JSONArray values = message.optJSONArray("entries");
                    for (int i = 0; values != null && i < values.length(); i++) {
                        JSONObject value = values.optJSONObject(i);
                        if (value != null) entries.add(new Entry(value.optString("name"), value.optBoolean("directory"), value.optLong("size")));
                    }
                    // A reply without "next" leaves no further page (-1).
                    next = message.optInt("next", -1);
                }
            } else {
                Transfer transfer = transfers.get(id);
                if (transfer == null && op.equals("begin")) {
                    // A file the host sends unasked lands in the LorleNo folder.
                    transfer = new Transfer(id, false, message.optString("name"), null);
                    transfer.folder = root;
                    transfers.put(id, transfer);
                }
                // Messages for unknown or finished transfers return here, without a notification.
                if (transfer == null || !transfer.active) return;
                handle(transfer, op, message);
            }
        }
        changed();
    }

    private void handle(Transfer transfer, String op, JSONObject message) {
        switch (op) {
            case "ack" -> {
                if (!transfer.sending) return;
                // The host's acknowledged offset becomes the progress and the offset of the next
                // chunk.
                transfer.completed = message.optLong("offset");
                transfer.status = transfer.paused ? "已暂停" : "传输中";
                if (transfer.paused) transfer.waiting = true;
                else proceed(transfer);
            }
            case "result" -> {
                if (message.optString("status").equals("ok")) {
                    transfer.completed = transfer.size;
                    finish(transfer, "已完成");
                    // done runs only after the host reports the file saved.
                    if (transfer.done != null) transfer.done.run();
                } else finish(transfer, "失败：" + message.optString("text", "电脑未能保存文件"));
            }
            case "begin" -> {
                transfer.size = message.optLong("size");
                transfer.status = "传输中";
            }
            case "chunk" -> {
                // A chunk may carry its own name, a path below folder. It defaults to the
                // transfer's name.
                String name = message.optString("name", transfer.name);
                long offset = message.optLong("offset");
                byte[] data;
                try {
                    data = Base64.decode(message.optString("data"), Base64.DEFAULT);
                } catch (IllegalArgumentException invalid) {
                    fail(transfer, "电脑发来了无效的数据");
                    return;
                }
                // Progress counts on receipt. write() acks with this total once the bytes are on
                // disk.
                transfer.completed += data.length;
                File folder = transfer.folder;
                // folder is copied into a local so the disk task doesn't read the field later.
                run(() -> write(transfer, folder, name, offset, data));
            }
            case "end" -> {
                finish(transfer, "已完成");
                // saved is set only when exactly one file was written, the case with a single file
                // to show.
                if (transfer.written.size() == 1) transfer.saved = transfer.written.get(0);
                // Bumping localRevision makes an open dialog list the local folder again.
                localRevision++;
            }
            case "error" -> fail(transfer, message.optString("text", "电脑未能完成传输"));
            default -> { }
        }
    }

    /**
     * Runs on the disk thread. inside() keeps each chunk's name under folder. Offset 0 truncates
     * an existing file before the first bytes are written.
     */
    private void write(Transfer transfer, File folder, String name, long offset, byte[] data) {
        try {
            File file = inside(folder, name);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException();
            try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
                if (offset == 0) output.setLength(0);
                output.seek(offset);
                output.write(data);
            }
            synchronized (this) {
                // Recorded even after a cancel, so the file is known to the transfer.
                if (!transfer.written.contains(file)) transfer.written.add(file);
                // A transfer cancelled during the write sends no ack.
                if (!transfer.active) return;
                if (transfer.paused) transfer.waiting = true;
                else message("ack", transfer.id, "offset", transfer.completed);
            }
        } catch (IOException error) {
            synchronized (this) { fail(transfer, "无法写入 " + name); }
            changed();
        }
    }

    /** Sends the next chunk, or the commit once all bytes are acknowledged; or acks a download. */
    private void proceed(Transfer transfer) {
        if (!transfer.sending) {
            message("ack", transfer.id, "offset", transfer.completed);
            return;
        }
        // The offset is read under the lock, before the read moves to the disk thread.
        long offset = transfer.completed;
        run(() -> {
            try {
                // The chunk is at most CHUNK and never negative. For 102400 bytes the acks 0,
                // 49152 and 98304 give chunks of 49152, 49152 and 4096. The ack at 102400 gives
                // zero bytes, which means commit.
                byte[] buffer = new byte[(int) Math.min(CHUNK, Math.max(0, transfer.size - offset))];
                try (RandomAccessFile input = new RandomAccessFile(transfer.source, "r")) {
                    input.seek(offset);
                    input.readFully(buffer);
                }
                synchronized (this) {
                    // Cancelled or failed while reading, so nothing is sent.
                    if (!transfer.active) return;
                    if (buffer.length == 0) {
                        transfer.status = "校验中";
                        message("commit", transfer.id, "hash", hex(transfer.digest.digest()));
                    } else {
                        transfer.digest.update(buffer);
                        message("chunk", transfer.id, "offset", offset, "data", Base64.encodeToString(buffer, Base64.NO_WRAP));
                    }
                }
            } catch (IOException error) {
                synchronized (this) {
                    message("cancel", transfer.id);
                    fail(transfer, "无法读取 " + transfer.name);
                }
            }
            changed();
        });
    }

    private void fail(Transfer transfer, String text) {
        finish(transfer, "失败：" + text);
    }

    private void finish(Transfer transfer, String status) {
        transfer.active = false;
        transfer.waiting = false;
        transfer.status = status;
    }

    private void run(Runnable task) {
        // After close() the executor refuses tasks, and they are dropped silently.
        try { disk.execute(task); } catch (RejectedExecutionException closed) {}
    }

    /**
     * pairs alternate key and value. A trailing key without a value is skipped.
     */
    private void message(String op, String id, Object... pairs) {
        Consumer<JSONObject> target = send;
        // Reading send once means a concurrent disconnect can't set it to null between the check
        // and the call.
        if (target == null) return;
        try {
            JSONObject inner = new JSONObject().put("op", op).put("id", id);
            for (int i = 0; i + 1 < pairs.length; i += 2) inner.put((String) pairs[i], pairs[i + 1]);
            target.accept(new JSONObject().put("type", "file").put("file", inner));
        } catch (JSONException ignored) {
        }
    }

    private void changed() {
        // Runs on whichever thread made the change, the caller's or the disk thread.
        Consumer<State> listener = onChange;
        if (listener != null) listener.accept(snapshot());
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Two lowercase hex digits per byte: 0x0f gives "0f", and a 32-byte SHA-256 gives 64
        // characters.
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }
}
