/*
 * Tests the Tools screen and file transfers, with each test first connected and running Terminal.
 * Git tests build real repositories under target/stubs with the git command line. They then drive
 * them through the screen or straight through the client's git requests, which return futures of
 * JSON replies. One test serves a git remote from MockWebServer to see credential prompts answered
 * by the phone. The tasks test creates tasks through the Tasks store and drags the list to check
 * pull-to-refresh. The files test moves random bytes both ways and compares them.
 */
package com.lorleno.android;

import static com.lorleno.android.Flows.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.lorleno.android.files.FileTransfers;
import com.lorleno.android.tasks.Tasks;
import com.lorleno.cloud.Cloud;
import com.lorleno.device.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Tools screen (Git, Tasks, computer audio) and Files, with the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends WithHost {
    /**
     * Runs before each test, so every test starts in a session with Terminal shown and input
     * allowed.
     */
    @Before public void connect() throws Exception {
        Flows.connected(cloud);
        Flows.startApps("Terminal");
        until(() -> hostSaw("shows video") && Flows.client().canInput());
    }

    /**
     * Runs git in folder with a fixed name and email passed by -c, so commits work without any git
     * identity on the machine. Errors are merged into the output, and the output is read to its
     * end before waitFor, so a full pipe cannot stall the process. A non-zero exit throws
     * AssertionError carrying that output.
     */
    private static String git(File folder, String... arguments) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("git", "-C", folder.getPath(), "-c", "user.name=Test", "-c", "user.email=test@example.com"));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new AssertionError(output);
        return output;
    }

    /**
     * Sends one drag: DOWN at from, then a MOVE every 10 px and 16 ms while below to, then UP at
     * to. For example, 100 to 130 gives moves at 110 and 120 and the UP at 130, 48 ms after DOWN.
     */
    private static void drag(View view, float x, float from, float to) {
        long start = SystemClock.uptimeMillis(), time = start;
        view.dispatchTouchEvent(MotionEvent.obtain(start, time, MotionEvent.ACTION_DOWN, x, from, 0));
        for (float y = from + 10; y < to; y += 10) view.dispatchTouchEvent(MotionEvent.obtain(start, time += 16, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, time + 16, MotionEvent.ACTION_UP, x, to, 0));
    }

    /**
     * Opens a tool from the quick-actions ball. pump lets the Tools screen build before its entry
     * is tapped.
     */
    private static void openTool(String name) {
        Phone.tap("Open quick actions");
        Phone.tap("Tools");
        Phone.pump();
        Phone.tap(name);
    }

    @Test public void aChangeIsStagedAndCommittedInARealRepository() throws Exception {
        // Wipes target/stubs/repositories, with paths sorted in reverse so each file is deleted
        // before its folder. The webapp test below creates its repository again when it is
        // missing.
        File repositories = new File("target/stubs/repositories");
        if (repositories.exists()) try (var old = Files.walk(repositories.toPath())) {
            old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        File repository = new File(repositories, "notebook");
        repository.mkdirs();
        // Makes a repository with one commit, then edits README.md, so exactly one file has
        // changed.
        git(repository, "init", "-q", "-b", "main");
        Files.writeString(new File(repository, "README.md").toPath(), "Notebook\n");
        git(repository, "add", "README.md");
        git(repository, "commit", "-q", "-m", "Start");
        Files.writeString(new File(repository, "README.md").toPath(), "Notebook\nWith a second line\n");
        openTool("Git Repositories");
        until(() -> Phone.find("README.md") != null);
        Phone.tap("Stage all");
        // Accepts the singular or the plural label; the tap below uses whichever is on screen.
        until(() -> Phone.find("Commit · 1 file") != null || Phone.find("Commit · 1 files") != null);
        Phone.type("Commit message Add a second line");
        Phone.tap(Phone.find("Commit · 1 file") != null ? "Commit · 1 file" : "Commit · 1 files");
        // Polls git log, whose first line is the newest subject. A git failure counts as not yet.
        until(() -> { try { return git(repository, "log", "--format=%s").startsWith("Add a second line"); } catch (Exception e) { return false; } });
    }

    @Test public void aRepositoryIsClonedAndListed() throws Exception {
        // The origin is made once and reused on later runs. Each clone gets a fresh folder named
        // by System.nanoTime(), so clones never collide.
        File origin = new File("target/stubs/origins/recipes");
        if (!new File(origin, ".git").exists()) {
            origin.mkdirs();
            git(origin, "init", "-q", "-b", "main");
            Files.writeString(new File(origin, "soup.md").toPath(), "Soup\n");
            git(origin, "add", "soup.md");
            git(origin, "commit", "-q", "-m", "Soup");
        }
        File into = new File("target/stubs/clones-" + System.nanoTime());
        into.mkdirs();
        // Sends a clone request straight through the client's git channel. The returned future
        // completes with the host's JSON reply.
        var answer = Flows.client().git.request(new org.json.JSONObject().put("op", "clone")
                .put("path", into.getAbsolutePath()).put("remoteURL", origin.getAbsolutePath()));
        until(answer::isDone);
        org.json.JSONObject reply = answer.get();
        // An empty error field means success; on failure, the whole reply is the message.
        assertTrue(reply.toString(), reply.optString("error").isEmpty());
        // The clone lands in a subfolder of into named after the origin.
        assertTrue(new File(into, "recipes/soup.md").exists());
        boolean listed = false;
        for (int i = 0; i < reply.getJSONArray("repositories").length(); i++)
            listed |= reply.getJSONArray("repositories").getJSONObject(i).getString("id").equals(reply.getString("repositoryID"));
        assertTrue(listed);
        // Off the host's list again, so other tests see only their own repositories.
        var removed = Flows.client().git.request(new org.json.JSONObject().put("op", "remove").put("repositoryID", reply.getString("repositoryID")));
        until(removed::isDone);
    }

    @Test public void aRemoteThatAsksForAPasswordGetsItFromThePhone() throws Exception {
        // A thread-safe list, since the server's dispatcher adds to it on its own thread while the
        // test polls it.
        List<String> authorizations = new java.util.concurrent.CopyOnWriteArrayList<>();
        try (okhttp3.mockwebserver.MockWebServer remote = new okhttp3.mockwebserver.MockWebServer()) {
            // A request without Authorization gets 401 with a Basic challenge, so git asks for a
            // username and password. A request that carries one is recorded and gets 404, which
            // ends the fetch.
            remote.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
                @Override public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                    String authorization = request.getHeader("Authorization");
                    if (authorization == null) return new okhttp3.mockwebserver.MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"git\"");
                    authorizations.add(authorization);
                    return new okhttp3.mockwebserver.MockResponse().setResponseCode(404);
                }
            });
            // Port 0 takes a free port, read back with getPort below.
            remote.start(java.net.InetAddress.getLoopbackAddress(), 0);
            File repository = new File("target/stubs/repositories/webapp");
            if (!new File(repository, ".git").exists()) {
                repository.mkdirs();
                git(repository, "init", "-q", "-b", "main");
            }
            // Removes any origin left from an earlier run. git fails when there is none, and that
            // AssertionError is ignored.
            try { git(repository, "remote", "remove", "origin"); } catch (AssertionError none) { }
            git(repository, "remote", "add", "origin", "http://127.0.0.1:" + remote.getPort() + "/webapp.git");
            // Lists the host's repositories to find webapp's id by name.
            var list = Flows.client().git.request(new org.json.JSONObject().put("op", "list"));
            until(list::isDone);
            String id = null;
            for (int i = 0; i < list.get().getJSONArray("repositories").length(); i++)
                if (list.get().getJSONArray("repositories").getJSONObject(i).getString("name").equals("webapp"))
                    id = list.get().getJSONArray("repositories").getJSONObject(i).getString("id");
            var fetch = Flows.client().git.request(new org.json.JSONObject().put("op", "fetch").put("repositoryID", id),
                    prompt -> java.util.concurrent.CompletableFuture.completedFuture(prompt.optString("prompt").startsWith("Username") ? "ada" : "s3cret"));
            until(() -> fetch.isDone() && !authorizations.isEmpty());
            // Git sends the pair as Basic base64 of "ada:s3cret", so both answers reached the
            // remote.
            assertTrue(authorizations.contains("Basic " + java.util.Base64.getEncoder().encodeToString("ada:s3cret".getBytes())));
            // The host logged the password prompt it passed on.
            assertTrue(hostSaw("git asks: Password for"));
        }
    }

    @Test public void aTaskMadeOnTheToolsScreenIsSynced() throws Exception {
        openTool("Tasks");
        Tasks tasks = Tasks.get(RuntimeEnvironment.getApplication());
        // Creates the task through the store rather than by typing; pending turning false means it
        // has synced.
        tasks.edit(store -> store.createTask("Review the slides", null, store.defaultStatus(false), "medium", ""));
        until(() -> Phone.find("Review the slides") != null && !tasks.pending());

        // A pull from a task's title refreshes and a short drag does not: the title takes the down
        // event, so the list first sees the gesture once it drags.
        tasks.edit(store -> store.createTask("Plan the demo", null, store.defaultStatus(false), "low", ""));
        // Waiting for pulling to be false keeps a refresh already under way from being counted
        // below.
        until(() -> Phone.find("Plan the demo") != null && !tasks.pending() && !tasks.pulling);
        // Walks up from the title to the ScrollView that holds the list.
        View title = Phone.find("Plan the demo"), list = title;
        while (!(list instanceof ScrollView)) list = (View) list.getParent();
        int[] at = new int[2], origin = new int[2];
        title.getLocationInWindow(at); list.getLocationInWindow(origin);
        // x is 10 px inside the title's left edge and y is its bottom edge, both relative to the
        // list, since drag sends events to the list directly.
        float dp = list.getResources().getDisplayMetrics().density, x = at[0] - origin[0] + 10, y = at[1] - origin[1] + title.getHeight();
        long pulls = tasks.pullRequests;
        drag(list, x, y, y + 50 * dp);
        // A 50 dp drag adds no pull request.
        assertEquals(pulls, tasks.pullRequests);
        drag(list, x, y, y + 150 * dp);
        // A 150 dp drag adds exactly one.
        assertEquals(pulls + 1, tasks.pullRequests);
    }

    @Test public void aFileGoesUpAndAnotherComesDown() throws Exception {
        byte[] photo = new byte[150_000];
        // Fixed seeds make the random bytes the same on every run: 150,000 for the photo going up
        // and, below, 70,000 for the report coming down.
        new Random(5).nextBytes(photo);
        File phoneFolder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "LorleNo");
        phoneFolder.mkdirs();
        Files.write(new File(phoneFolder, "photo.png").toPath(), photo);
        byte[] report = new byte[70_000];
        new Random(6).nextBytes(report);
        Files.write(new File("target/stubs/shared/report.bin").toPath(), report);
        FileTransfers files = Flows.client().files;
        files.browse("Shared", 0);
        // Waits until the listing has finished and shows report.bin.
        until(() -> !files.snapshot().listing && files.snapshot().entries.stream().anyMatch(entry -> entry.name.equals("report.bin")));
        // Both transfers are tied to the generation of that listing.
        long generation = files.snapshot().generation;
        files.upload(files.resolveLocal("LorleNo/photo.png"), "photo.png", () -> {}, generation, "Shared");
        files.download(List.of("report.bin"), "LorleNo", generation);
        // Done when both transfers are listed and neither is still active.
        until(() -> files.snapshot().items.size() == 2 && files.snapshot().items.stream().noneMatch(item -> item.active));
        assertArrayEquals(photo, Files.readAllBytes(new File("target/stubs/shared/photo.png").toPath()));
        assertArrayEquals(report, Files.readAllBytes(new File(phoneFolder, "report.bin").toPath()));
    }

    @Test public void computerAudioCanBeSwitchedOffFromTools() throws Exception {
        // Waits for audio to play first, so switching it off has a channel to close.
        until(() -> Flows.client().audio.status.equals("Playing computer audio"));
        Phone.tap("Open quick actions");
        Phone.tap("Tools");
        Phone.pump();
        Phone.tap("Computer audio");
        until(() -> hostSaw("audio channel closed"));
        assertTrue(Flows.client().audio.status.equals("Computer audio off"));
    }
}
