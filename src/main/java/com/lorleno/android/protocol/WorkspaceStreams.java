/*
 * Keeps the current set of per-workspace video streams, keyed by workspace id and identified by a
 * numeric generation. apply() replaces the whole set only after the incoming JSON list validates
 * in full. packet() routes an incoming packet to a stream by matching the generation read from its
 * bytes. A stream whose generation, codec and size are unchanged keeps its existing object across
 * updates, so its presented flag survives.
 */
package com.lorleno.android.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Authoritative, acknowledged App → video epoch state. */
public final class WorkspaceStreams {
    /** One acknowledged per-App encoded stream. */
    public static final class Stream {
        public final String id;
        public final long generation;
        public final String codec;
        public final int width;
        public final int height;
        /**
         * This flag is mutable and not compared by matches(), so it carries over when apply()
         * reuses an unchanged stream.
         */
        public boolean presented;

        Stream(String id, long generation, String codec, int width, int height) {
            this.id = id;
            this.generation = generation;
            this.codec = codec;
            this.width = width;
            this.height = height;
        }

        /**
         * The id is not compared, because apply() only calls this against the stream already
         * stored under the same id.
         */
        boolean matches(Stream other) {
            return generation == other.generation && codec.equals(other.codec)
                    && width == other.width && height == other.height;
        }
    }

    /**
     * The map is insertion-ordered, so all() and packet() walk streams in the order the last
     * accepted list gave them.
     */
    private final Map<String, Stream> streams = new LinkedHashMap<>();

    public Stream get(String workspaceId) {
        return streams.get(workspaceId);
    }

    public Collection<Stream> all() {
        // Returns a snapshot copy, so callers can keep iterating after apply() or clear() replaces
        // the map.
        return new ArrayList<>(streams.values());
    }

    /** Finds the live epoch whose generation matches this packet, if any. */
    public Stream packet(byte[] bytes) {
        long packetGeneration = RemoteWorkspaces.generation(bytes);
        // Zero means no match; apply() never stores it because generations below 1 are rejected.
        if (packetGeneration == 0) return null;
        // apply() rejects duplicate generations, so the first hit is the only one.
        for (Stream stream : streams.values()) if (stream.generation == packetGeneration) return stream;
        return null;
    }

    public void clear() {
        streams.clear();
    }

    /** Atomically accepts only a valid complete workspace list and unique epochs within this message. */
    public void apply(JSONArray workspaces, int maximumOpenApps) throws JSONException {
        if (workspaces.length() > maximumOpenApps) throw new JSONException("Too many App streams");
        // The new map is built aside and swapped in at the end, so any exception leaves the
        // previous streams untouched.
        Map<String, Stream> next = new LinkedHashMap<>();
        Set<String> workspaceIds = new HashSet<>();
        Set<Long> generations = new HashSet<>();
        for (int index = 0; index < workspaces.length(); index++) {
            JSONObject workspace = workspaces.getJSONObject(index);
            String id = workspace.getString("id");
            if (id.isBlank() || !workspaceIds.add(id)) throw new JSONException("Invalid App ID");
            // A workspace whose streamGeneration is null is still checked for a valid unique id
            // but gets no stream, so it drops out of the map.
            if (workspace.isNull("streamGeneration")) continue;
            long generation = workspace.getLong("streamGeneration");
            // The allowed range is 1 to 0xffffffff. A generation repeated anywhere in the list
            // fails the whole call.
            if (generation <= 0 || generation > 0xffff_ffffL || !generations.add(generation)) {
                throw new JSONException("Invalid video epoch");
            }
            JSONObject encoding = workspace.getJSONObject("encoding");
            int width = encoding.getInt("width");
            int height = encoding.getInt("height");
            // A missing codec defaults to h264; for example {"width":1920,"height":1080} is
            // accepted as h264 at 1920x1080.
            String codec = encoding.optString("codec", "h264");
            if (width < 1 || height < 1 || width > 8192 || height > 8192
                    || (!codec.equals("h264") && !codec.equals("hevc"))) {
                throw new JSONException("Invalid video encoding");
            }
            Stream stream = new Stream(id, generation, codec, width, height);
            Stream existing = streams.get(id);
            // Reusing the stored object keeps its presented flag. Any change to generation, codec,
            // width or height yields a new Stream with presented false.
            next.put(id, existing != null && existing.matches(stream) ? existing : stream);
        }
        streams.clear();
        streams.putAll(next);
    }
}
