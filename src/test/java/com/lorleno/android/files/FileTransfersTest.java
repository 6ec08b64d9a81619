/*
 * Drives FileTransfers against a host simulated in the test. Messages that FileTransfers sends go
 * to Host.receive, which answers on its own single thread by calling FileTransfers.receive with
 * listing, ack, begin, chunk, end or result messages. The tests cover listing both sides,
 * uploading and downloading with byte-for-byte checks, holding a download while it is paused,
 * refusing local paths that leave the root, and dropping a download made with a stale connection
 * generation.
 */
package com.lorleno.android.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lorleno.android.Loopers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTransfersTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The host's side of the file messages, answering from its own thread as a link would. */
    private static final class Host {
        /**
         * A single thread handles every message in arrival order, so replies never overlap and
         * never run on the caller's thread.
         */
        final ExecutorService link = Executors.newSingleThreadExecutor();
        /**
         * Collects uploaded chunk bytes in order, and its size is the offset acknowledged after
         * each chunk.
         */
        final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        /**
         * 120,000 random bytes offered as report.bin, which at 50,000 bytes per chunk go out in
         * three chunks.
         */
        final byte[] document = new byte[120_000];
        /**
         * Recorded from the commit and download messages so tests can inspect them.
         */
        String uploadHash, downloadID;
        /**
         * Counts the download chunks sent, so a test can see whether a paused transfer moved on.
         */
        int sent;
        FileTransfers files;

        /**
         * The fixed seed makes the document the same on every run.
         */
        Host() { new Random(7).nextBytes(document); }

        /**
         * The file message is taken from the envelope on the caller's thread and answered later on
         * the link thread, where a failure is rethrown on that thread and is not passed back to
         * the sender.
         */
        void receive(JSONObject envelope) {
            JSONObject message = envelope.optJSONObject("file");
            link.execute(() -> {
                try { answer(message); } catch (Exception error) { throw new RuntimeException(error); }
            });
        }

        private void answer(JSONObject message) throws Exception {
            String id = message.getString("id");
            switch (message.getString("op")) {
                // Whatever path is asked for, the reply echoes it and lists one file, with next
                // set to -1.
                case "list" -> reply("listing", id, "path", message.getString("path"), "next", -1, "entries",
                        new JSONArray().put(new JSONObject().put("name", "report.bin").put("directory", false).put("size", document.length)));
                // Every upload is accepted from offset 0.
                case "upload" -> reply("ack", id, "offset", 0);
                // Each chunk is decoded and appended, and the ack carries the running total as the
                // next offset.
                case "chunk" -> {
                    uploaded.write(Base64.decode(message.getString("data"), Base64.DEFAULT));
                    reply("ack", id, "offset", uploaded.size());
                }
                // The hash is kept so the test can compare it with the SHA-256 of the file.
                case "commit" -> {
                    uploadHash = message.getString("hash");
                    reply("result", id, "status", "ok");
                }
                // Sends the name and full size, then the first chunk at once; later chunks wait
                // for the phone's acks.
                case "download" -> {
                    downloadID = id;
                    reply("begin", id, "name", message.getString("name"), "size", document.length);
                    next(id, 0);
                }
                // Each ack from the phone carries the offset to continue from, which leads to
                // either the next chunk or the end message.
                case "ack" -> next(id, message.getLong("offset"));
                default -> { }
            }
        }

        private void next(String id, long offset) throws Exception {
            // Once the offset reaches the end of the document, end is sent instead of a chunk.
            if (offset >= document.length) { reply("end", id); return; }
            // Offsets 0, 50,000 and 100,000 give lengths 50,000, 50,000 and 20,000, and offset
            // 120,000 then ends the transfer.
            int length = (int) Math.min(50_000, document.length - offset);
            sent++;
            reply("chunk", id, "name", "report.bin", "offset", offset, "data",
                    Base64.encodeToString(document, (int) offset, length, Base64.NO_WRAP));
        }

        /**
         * Builds the message from op, id and key-value pairs taken two at a time, then passes it
         * to FileTransfers on the link thread.
         */
        private void reply(String op, String id, Object... pairs) throws Exception {
            JSONObject message = new JSONObject().put("op", op).put("id", id);
            // pairs must alternate String keys and values; an odd count would fail on the missing
            // value.
            for (int i = 0; i < pairs.length; i += 2) message.put((String) pairs[i], pairs[i + 1]);
            files.receive(message);
        }
    }

    @Test public void aFileIsListedUploadedAndDownloaded() throws Exception {
        File root = folder.newFolder("LorleNo");
        byte[] photo = new byte[100_000];
        new Random(3).nextBytes(photo);
        Files.write(new File(root, "photo.png").toPath(), photo);
        Host host = new Host();
        FileTransfers files = host.files = new FileTransfers(root);
        files.connect(host::receive, true, "Studio");

        assertEquals("LorleNo", files.listLocal("").get(0).name);
        assertEquals("photo.png", files.listLocal("LorleNo").get(0).name);
        files.browse("Documents", 0);
        Loopers.until(() -> !files.snapshot().listing);
        assertEquals("report.bin", files.snapshot().entries.get(0).name);

        long generation = files.snapshot().generation;
        // The generation read from the snapshot ties this request to the current connection.
        files.upload(files.resolveLocal("LorleNo/photo.png"), "photo.png", () -> {}, generation, "Documents");
        Loopers.until(() -> !files.snapshot().items.get(0).active);
        assertEquals("已完成", files.snapshot().items.get(0).status);
        assertArrayEquals(photo, host.uploaded.toByteArray());
        // The committed hash must equal the lowercase hex SHA-256 of the whole file.
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(photo)), host.uploadHash);

        files.download(List.of("report.bin"), "LorleNo", generation);
        Loopers.until(() -> !files.snapshot().items.get(1).active);
        FileTransfers.Item item = files.snapshot().items.get(1);
        assertEquals("已完成", item.status);
        assertArrayEquals(host.document, Files.readAllBytes(item.saved.toPath()));
        // Saving the download into the local folder must raise the local revision.
        assertTrue(files.snapshot().localRevision > 0);
    }

    @Test public void aPausedDownloadWaitsUntilResumed() throws Exception {
        Host host = new Host();
        FileTransfers files = host.files = new FileTransfers(folder.newFolder("LorleNo"));
        files.connect(host::receive, true, "Studio");
        files.download(List.of("report.bin"), "LorleNo", files.snapshot().generation);
        String id = files.snapshot().items.get(0).id;
        files.setPaused(id, true);
        Thread.sleep(300);
        // Only the first chunk went out, since begin sends it without waiting; while paused, no
        // ack arrived to ask for the next one during the 300 ms wait.
        assertEquals(1, host.sent);
        assertTrue(files.snapshot().items.get(0).active);
        files.setPaused(id, false);
        Loopers.until(() -> !files.snapshot().items.get(0).active);
        // After resuming, the other two chunks follow, three in all for 120,000 bytes.
        assertEquals(3, host.sent);
    }

    @Test public void localPathsStayInsideTheFolderAndStaleRequestsAreDropped() throws Exception {
        FileTransfers files = new FileTransfers(folder.newFolder("LorleNo"));
        // An empty path and a path that climbs out through '..' must both be refused.
        assertThrows(Exception.class, () -> files.resolveLocal(""));
        assertThrows(Exception.class, () -> files.resolveLocal("LorleNo/../secret"));
        Host host = new Host();
        host.files = files;
        files.connect(host::receive, true, "Studio");
        long old = files.snapshot().generation;
        files.disconnect();
        files.connect(host::receive, true, "Studio");
        // Reconnecting moves to a new generation, so a download requested with the old one adds no
        // item.
        files.download(List.of("report.bin"), "LorleNo", old);
        assertTrue(files.snapshot().items.isEmpty());
    }

    /**
     * Two lowercase hex digits per byte; for a negative byte %02x prints the low eight bits, so -1
     * gives ff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }
}
