// Part of the host stand-in (see Host): Git Repositories. It answers the phone's git requests by
// running the real git in the repositories found in the folder given with --git (and those the
// phone adds), keeping every reply under the phone's control-message limit.
package com.lorleno.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostGit {
    private static final int LIMIT = 120_000;
    /** Asks the phone's user for what git asks for (a user name, a password); throws when cancelled. */
    interface Asker { String ask(String prompt) throws IOException; }
    /** Ops that may reach a remote that asks for credentials. */
    private static final java.util.Set<String> REMOTE = java.util.Set.of("clone", "fetch", "pull", "push");
    private Asker asker;
    private final Map<String, File> repositories = new LinkedHashMap<>();
    private final File root;

    HostGit(File root) {
        this.root = root;
    }

    /** Repositories in the folder are found each time the list is read; deleted ones go. */
    private void scan() {
        repositories.values().removeIf(folder -> !new File(folder, ".git").exists());
        File[] folders = root == null ? null : root.listFiles();
        if (folders == null) return;
        Arrays.sort(folders);
        for (File folder : folders) if (new File(folder, ".git").exists()) add(folder);
    }

    private String add(File folder) {
        try {
            String id = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(folder.getCanonicalPath().getBytes(StandardCharsets.UTF_8))).substring(0, 16);
            repositories.put(id, folder.getCanonicalFile());
            return id;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The reply to one request: its keys, or "error" with git's own message. */
    synchronized JSONObject handle(JSONObject request, Asker ask) throws Exception {
        JSONObject reply = new JSONObject().put("requestID", request.optString("requestID"));
        String op = request.optString("op");
        // Only a request the phone can answer prompts for gets them; others fail as git would alone.
        asker = request.optBoolean("authentication") && REMOTE.contains(op) ? ask : null;
        try {
            File repository = repositories.get(request.optString("repositoryID"));
            switch (op) {
                case "list" -> { return reply.put("repositories", list()); }
                case "browse" -> { return browse(reply, request.optString("path")); }
                case "clone" -> {
                    String url = request.optString("remoteURL");
                    String name = url.replaceAll("/+$", "").replaceAll("\\.git$", "");
                    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(':')) + 1);
                    if (name.isEmpty()) throw new IOException("Enter the repository's URL.");
                    File target = new File(expand(request.optString("path")), name);
                    run(target.getParentFile(), "clone", "--", url, target.getPath());
                    Host.quiet("git clone " + url + " into " + target);
                    String id = add(target);
                    return reply.put("repositories", list()).put("repositoryID", id);
                }
                case "add" -> {
                    String top = run(new File(expand(request.optString("path"))), "rev-parse", "--show-toplevel").strip();
                    String id = add(new File(top));
                    return reply.put("repositories", list()).put("repositoryID", id);
                }
                default -> { }
            }
            if (repository == null) throw new IOException("Choose a repository.");
            switch (op) {
                case "remove" -> { repositories.remove(request.optString("repositoryID")); return reply.put("repositories", list()); }
                case "status" -> { }
                case "history" -> { return reply.put("commits", history(repository, request.optBoolean("allBranches"))); }
                case "diff" -> { return reply.put("text", diff(repository, request.optString("path"), request.optBoolean("staged"))); }
                case "stage" -> run(repository, with(List.of("add", "-A", "--"), request.optJSONArray("files")));
                case "unstage" -> {
                    if (head(repository)) run(repository, with(List.of("restore", "--staged", "--"), request.optJSONArray("files")));
                    else run(repository, with(List.of("rm", "--cached", "-r", "-q", "--"), request.optJSONArray("files")));
                }
                case "commit" -> run(repository, "-c", "user.name=LorleNo host", "-c", "user.email=host@lorleno.example", "commit", "-m", request.optString("text"));
                case "fetch" -> run(repository, "fetch", "--prune", "origin");
                case "pull" -> run(repository, "pull", "--ff-only");
                case "push" -> {
                    if (upstream(repository).isEmpty()) run(repository, "push", "-u", "origin", branch(repository));
                    else run(repository, "push");
                }
                case "switch" -> run(repository, "switch", request.optString("branch"));
                case "checkout" -> run(repository, "switch", "--track", request.optString("branch"));
                case "create" -> run(repository, "switch", "-c", request.optString("branch"));
                case "delete" -> run(repository, "branch", "-d", request.optString("branch"));
                default -> throw new IOException("This computer does not support \"" + op + "\".");
            }
            Host.quiet("git " + op + " in " + repository.getName());
            return reply.put("snapshot", snapshot(repository));
        } catch (IOException error) {
            return reply.put("error", error.getMessage());
        }
    }

    private JSONArray list() throws Exception {
        scan();
        JSONArray list = new JSONArray();
        for (Map.Entry<String, File> entry : repositories.entrySet())
            list.put(new JSONObject().put("id", entry.getKey()).put("name", entry.getValue().getName()).put("path", entry.getValue().getPath()));
        return list;
    }

    private static List<String> with(List<String> command, JSONArray files) {
        List<String> all = new ArrayList<>(command);
        for (int i = 0; files != null && i < files.length(); i++) all.add(files.optString(i));
        return all;
    }

    private static String expand(String path) {
        return path.equals("~") || path.isEmpty() ? System.getProperty("user.home")
                : path.startsWith("~/") ? System.getProperty("user.home") + path.substring(1) : path;
    }

    private JSONObject browse(JSONObject reply, String path) throws Exception {
        File folder = new File(expand(path)).getCanonicalFile();
        File[] children = folder.listFiles(File::isDirectory);
        if (children == null) throw new IOException("This folder can't be opened.");
        Arrays.sort(children);
        JSONArray folders = new JSONArray();
        for (File child : children) if (!child.getName().startsWith(".") && folders.length() < 500)
            folders.put(new JSONObject().put("name", child.getName()).put("path", child.getPath()));
        reply.put("path", folder.getPath()).put("folders", folders);
        if (folder.getParentFile() != null) reply.put("parent", folder.getParent());
        return reply;
    }

    private boolean head(File repository) {
        try { run(repository, "rev-parse", "--verify", "-q", "HEAD"); return true; } catch (IOException none) { return false; }
    }

    private String branch(File repository) throws IOException {
        return run(repository, "symbolic-ref", "--short", "-q", "HEAD").strip();
    }

    private String upstream(File repository) {
        try { return run(repository, "rev-parse", "--abbrev-ref", "@{u}").strip(); } catch (IOException none) { return ""; }
    }

    private JSONObject snapshot(File repository) throws Exception {
        JSONObject snapshot = new JSONObject();
        String branch;
        try { branch = branch(repository); } catch (IOException detached) { branch = "HEAD"; }
        snapshot.put("branch", branch);
        JSONArray changes = new JSONArray();
        String[] entries = run(repository, "status", "--porcelain=v1", "-z").split("\0");
        for (int i = 0; i < entries.length && changes.length() < 1000; i++) {
            String entry = entries[i];
            if (entry.length() < 4 || entry.startsWith("!!")) continue;
            changes.put(new JSONObject().put("path", entry.substring(3)).put("index", entry.substring(0, 1)).put("worktree", entry.substring(1, 2)));
            if (entry.charAt(0) == 'R' || entry.charAt(0) == 'C') i++;
        }
        snapshot.put("changes", changes);
        JSONArray branches = new JSONArray();
        for (String line : run(repository, "for-each-ref", "--format=%(refname:short)%00%(upstream:short)%00%(upstream:track,nobracket)%00%(HEAD)",
                "refs/heads", "refs/remotes/origin").split("\n")) {
            String[] parts = line.split("\0", -1);
            if (parts.length < 4 || parts[0].isEmpty() || parts[0].equals("origin/HEAD") || parts[0].equals("origin")) continue;
            boolean remote = parts[0].startsWith("origin/");
            JSONObject item = new JSONObject().put("name", parts[0]).put("remote", remote);
            if (!remote) item.put("current", parts[3].equals("*")).put("upstream", parts[1]).put("tracking", parts[2]);
            branches.put(item);
        }
        snapshot.put("branches", branches);
        JSONObject sync = new JSONObject();
        File fetched = new File(repository, ".git/FETCH_HEAD");
        sync.put("fetchedAt", fetched.exists() ? fetched.lastModified() / 1000 : 0);
        String upstream = upstream(repository);
        if (run(repository, "remote").lines().noneMatch("origin"::equals)) sync.put("status", "noOrigin");
        else if (upstream.isEmpty()) sync.put("status", "noUpstream");
        else {
            String[] counts = run(repository, "rev-list", "--left-right", "--count", "HEAD...@{u}").strip().split("\\s+");
            sync.put("status", "ready").put("upstream", upstream).put("ahead", Integer.parseInt(counts[0])).put("behind", Integer.parseInt(counts[1]));
        }
        return snapshot.put("sync", sync);
    }

    /** Children before their parents, as the graph needs; trimmed to fit one message. */
    private JSONArray history(File repository, boolean all) throws Exception {
        JSONArray commits = new JSONArray();
        if (!head(repository)) return commits;
        String headHash = run(repository, "rev-parse", "HEAD").strip();
        String upstream = upstream(repository);
        Set<String> outgoing = upstream.isEmpty() ? Set.of() : Set.copyOf(run(repository, "rev-list", "@{u}..HEAD").lines().toList());
        Set<String> incoming = upstream.isEmpty() ? Set.of() : Set.copyOf(run(repository, "rev-list", "HEAD..@{u}").lines().toList());
        List<String> command = new ArrayList<>(List.of("log", "--topo-order", "-n", "200", "--format=%H%x00%h%x00%P%x00%an%x00%at%x00%D%x00%s"));
        if (all) command.add("--all");
        else { command.add("HEAD"); if (!upstream.isEmpty()) command.add("@{u}"); }
        int size = 0;
        for (String line : run(repository, command).split("\n")) {
            String[] parts = line.split("\0", -1);
            if (parts.length < 7) continue;
            JSONArray refs = new JSONArray();
            for (String ref : parts[5].split(", ")) {
                String name = ref.replace("HEAD -> ", "").replace("tag: ", "").strip();
                if (!name.isEmpty() && !name.equals("HEAD") && !name.equals("origin/HEAD")) refs.put(name);
            }
            JSONArray parents = new JSONArray();
            for (String parent : parts[2].split(" ")) if (!parent.isEmpty()) parents.put(parent);
            JSONObject commit = new JSONObject().put("hash", parts[0]).put("shortHash", parts[1]).put("parents", parents)
                    .put("author", parts[3]).put("timestamp", Long.parseLong(parts[4])).put("refs", refs).put("subject", parts[6])
                    .put("isHead", parts[0].equals(headHash))
                    .put("syncState", outgoing.contains(parts[0]) ? "outgoing" : incoming.contains(parts[0]) ? "incoming" : "");
            size += commit.toString().length();
            if (size > LIMIT) break;
            commits.put(commit);
        }
        return commits;
    }

    private String diff(File repository, String path, boolean staged) throws Exception {
        String text;
        if (staged) text = run(repository, "diff", "--cached", "--no-color", "--", path);
        else {
            text = run(repository, "diff", "--no-color", "--", path);
            boolean untracked = run(repository, "ls-files", "--others", "--exclude-standard", "--", path).strip().equals(path);
            if (text.isEmpty() && untracked) text = run(repository, List.of("diff", "--no-index", "--no-color", "--", "/dev/null", path), true);
        }
        return text.length() > 100_000 ? text.substring(0, 100_000) + "\n… (diff trimmed)" : text;
    }

    private String run(File directory, String... arguments) throws IOException {
        return run(directory, List.of(arguments));
    }

    private String run(File directory, List<String> arguments) throws IOException {
        return run(directory, arguments, false);
    }

    /**
     * git asks through GIT_ASKPASS: a small script that leaves the prompt in a folder and waits for
     * the answer (or a cancel) the host writes beside it.
     */
    private static File askpass(ProcessBuilder builder) throws IOException {
        File folder = java.nio.file.Files.createTempDirectory("lorleno-askpass").toFile();
        File script = new File(folder, "askpass.sh");
        java.nio.file.Files.writeString(script.toPath(), String.join("\n", "#!/bin/sh",
                "d=\"$LORLENO_ASKPASS\"; id=$$",
                "printf '%s' \"$1\" > \"$d/p.$id\" && mv \"$d/p.$id\" \"$d/prompt.$id\"",
                "i=0; while [ $i -lt 6100 ]; do",
                "  if [ -f \"$d/answer.$id\" ]; then cat \"$d/answer.$id\"; rm -f \"$d/answer.$id\"; exit 0; fi",
                "  if [ -f \"$d/cancel.$id\" ]; then exit 1; fi",
                "  sleep 0.1; i=$((i+1)); done", "exit 1", ""));
        script.setExecutable(true);
        builder.environment().put("LORLENO_ASKPASS", folder.getPath());
        builder.environment().put("GIT_ASKPASS", script.getPath());
        builder.environment().put("SSH_ASKPASS", script.getPath());
        builder.environment().put("SSH_ASKPASS_REQUIRE", "force");
        return folder;
    }

    /** While git runs, each prompt it leaves goes to the phone, and the answer back to git. */
    private void relay(Process process, File folder) {
        Asker ask = asker;
        Thread watcher = new Thread(() -> {
            while (process.isAlive()) {
                File[] asked = folder.listFiles((dir, name) -> name.startsWith("prompt."));
                for (File prompt : asked == null ? new File[0] : asked) {
                    String id = prompt.getName().substring("prompt.".length());
                    try {
                        String text = java.nio.file.Files.readString(prompt.toPath());
                        prompt.delete();
                        String secret = ask.ask(text);
                        File answer = new File(folder, "a." + id);
                        java.nio.file.Files.writeString(answer.toPath(), secret + "\n");
                        answer.renameTo(new File(folder, "answer." + id));
                    } catch (IOException cancelled) {
                        try { new File(folder, "cancel." + id).createNewFile(); } catch (IOException ignored) { }
                    }
                }
                try { Thread.sleep(50); } catch (InterruptedException stopped) { return; }
            }
        }, "git-askpass");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** git in the folder; a failure throws git's message. A diff's exit 1 only means "differs". */
    private String run(File directory, List<String> arguments, boolean differs) throws IOException {
        List<String> command = new ArrayList<>(List.of("git", "-C", directory.getPath()));
        command.addAll(arguments);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("GIT_TERMINAL_PROMPT", "0");
        File prompts = asker == null ? null : askpass(builder);
        Process process = builder.start();
        if (prompts != null) relay(process, prompts);
        CompletableFuture<byte[]> errors = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
        String output = new String(read(process.getInputStream()), StandardCharsets.UTF_8);
        try {
            int code = process.waitFor();
            if (code != 0 && !(differs && code == 1)) {
                String message = new String(errors.join(), StandardCharsets.UTF_8).strip();
                throw new IOException(message.isEmpty() ? "git " + arguments.get(0) + " failed." : message);
            }
        } catch (InterruptedException stopped) {
            throw new IOException("git was stopped.");
        }
        return output;
    }

    private static byte[] read(InputStream in) {
        try (in) { return in.readAllBytes(); } catch (IOException error) { return new byte[0]; }
    }
}
