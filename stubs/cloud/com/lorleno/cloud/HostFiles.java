// Part of the host stand-in (see Host): Files. The phone browses one shared folder of the computer
// (the folder given with --files) page by page, and sends and receives files in it, a chunk per
// acknowledgement, as FileTransfers on the phone describes.
package com.lorleno.cloud;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostFiles {
    private static final String SHARED = "Shared";
    private static final int PAGE = 50, CHUNK = 48 * 1024;

    private static final class Upload {
        File file;
        MessageDigest digest;
        long size, received;
    }

    private static final class Download {
        final List<File> files = new ArrayList<>();
        File base;
        int index;
        long offset;
    }

    private final File root;
    private final Consumer<String> log;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    HostFiles(File root, Consumer<String> log) {
        this.root = root;
        this.log = log;
        root.mkdirs();
    }

    /** Every reply goes out as a whole {"type":"file"} message. */
    void handle(JSONObject request, Consumer<JSONObject> send) throws Exception {
        String id = request.optString("id");
        try {
            switch (request.optString("op")) {
                case "list" -> send.accept(reply("listing", id).put("path", request.optString("path"))
                        .put("entries", page(request.optString("path"), request.optInt("offset")))
                        .put("next", next(request.optString("path"), request.optInt("offset"))));
                case "upload" -> {
                    Upload upload = new Upload();
                    upload.file = resolve(request.optString("path") + "/" + request.optString("name"));
                    upload.file.getParentFile().mkdirs();
                    upload.digest = MessageDigest.getInstance("SHA-256");
                    upload.size = request.optLong("size");
                    try (RandomAccessFile out = new RandomAccessFile(upload.file, "rw")) { out.setLength(0); }
                    uploads.put(id, upload);
                    send.accept(reply("ack", id).put("offset", 0));
                }
                case "chunk" -> {
                    Upload upload = uploads.get(id);
                    if (upload == null) return;
                    byte[] data = Base64.getDecoder().decode(request.getString("data"));
                    try (RandomAccessFile out = new RandomAccessFile(upload.file, "rw")) { out.seek(request.optLong("offset")); out.write(data); }
                    upload.digest.update(data);
                    upload.received += data.length;
                    send.accept(reply("ack", id).put("offset", upload.received));
                }
                case "commit" -> {
                    Upload upload = uploads.remove(id);
                    if (upload == null) return;
                    boolean whole = HexFormat.of().formatHex(upload.digest.digest()).equals(request.optString("hash"));
                    if (!whole) upload.file.delete();
                    log.accept(whole ? "received file " + upload.file.getName() + " (" + upload.received + " bytes)" : "refused damaged file " + upload.file.getName());
                    send.accept(reply("result", id).put("status", whole ? "ok" : "failed").put("text", whole ? "" : "The file arrived damaged."));
                }
                case "download" -> {
                    Download download = new Download();
                    File chosen = resolve(request.optString("path") + "/" + request.optString("name"));
                    download.base = chosen.getParentFile();
                    collect(chosen, download.files);
                    long size = 0;
                    for (File file : download.files) size += file.length();
                    downloads.put(id, download);
                    send.accept(reply("begin", id).put("name", request.optString("name")).put("size", size));
                    log.accept("sending " + request.optString("name") + " (" + size + " bytes)");
                    next(id, download, send);
                }
                case "ack" -> {
                    Download download = downloads.get(id);
                    if (download != null) next(id, download, send);
                }
                case "cancel" -> {
                    Upload upload = uploads.remove(id);
                    if (upload != null) upload.file.delete();
                    if (downloads.remove(id) != null || upload != null) log.accept("transfer cancelled");
                }
                default -> { }
            }
        } catch (IOException error) {
            send.accept(reply("error", id).put("text", error.getMessage()));
        }
    }

    /** The next chunk of the download, or its end. */
    private void next(String id, Download download, Consumer<JSONObject> send) throws Exception {
        while (download.index < download.files.size() && download.offset >= download.files.get(download.index).length()
                && !(download.offset == 0 && download.files.get(download.index).length() == 0)) {
            download.index++;
            download.offset = 0;
        }
        if (download.index >= download.files.size()) {
            downloads.remove(id);
            send.accept(reply("end", id));
            return;
        }
        File file = download.files.get(download.index);
        byte[] data = new byte[(int) Math.min(CHUNK, file.length() - download.offset)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) { in.seek(download.offset); in.readFully(data); }
        String name = download.base.toPath().relativize(file.toPath()).toString();
        send.accept(reply("chunk", id).put("name", name).put("offset", download.offset).put("data", Base64.getEncoder().encodeToString(data)));
        download.offset += data.length;
        if (data.length == 0) download.index++;
    }

    private static void collect(File file, List<File> into) {
        File[] children = file.listFiles();
        if (children == null) { if (file.isFile()) into.add(file); return; }
        Arrays.sort(children);
        for (File child : children) collect(child, into);
    }

    private JSONArray page(String path, int offset) throws Exception {
        JSONArray entries = new JSONArray();
        List<JSONObject> all = entries(path);
        for (int i = offset; i < Math.min(all.size(), offset + PAGE); i++) entries.put(all.get(i));
        return entries;
    }

    private int next(String path, int offset) throws Exception {
        return offset + PAGE < entries(path).size() ? offset + PAGE : -1;
    }

    private List<JSONObject> entries(String path) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        if (path.isEmpty()) {
            entries.add(new JSONObject().put("name", SHARED).put("directory", true).put("size", 0));
            return entries;
        }
        File[] children = resolve(path).listFiles();
        if (children == null) throw new IOException("This folder can't be opened.");
        Arrays.sort(children);
        for (File child : children)
            entries.add(new JSONObject().put("name", child.getName()).put("directory", child.isDirectory()).put("size", child.isDirectory() ? 0 : child.length()));
        return entries;
    }

    /** "Shared/a/b" is a/b in the shared folder; nothing outside it can be named. */
    private File resolve(String path) throws IOException {
        if (!path.equals(SHARED) && !path.startsWith(SHARED + "/")) throw new IOException("Choose a folder under " + SHARED + ".");
        File base = root.getCanonicalFile();
        File file = new File(base, path.substring(SHARED.length())).getCanonicalFile();
        if (!file.equals(base) && !file.getPath().startsWith(base.getPath() + File.separator)) throw new IOException("Invalid path.");
        return file;
    }

    private static JSONObject reply(String op, String id) throws Exception {
        return new JSONObject().put("op", op).put("id", id);
    }
}
