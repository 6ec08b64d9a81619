/*
 * Turns a JSON array of commits, listed with each commit ahead of its parents, into drawable rows
 * of a branch graph. The constructor does all the work in three passes. First it colors local
 * branch names, then it reserves a color for each commit hash from its refs and head flag, and
 * last it walks the commits once, keeping a list of lanes that each wait for a parent hash. Each
 * Row records the commit's column and color plus Edge segments for lanes that pass through, merge
 * in or leave toward parents, and columns holds the widest lane count seen.
 */
package com.lorleno.android.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GitGraph {
    /**
     * Indexed by the color numbers stored in rows and edges; the constructor only hands out values
     * 0 to 5, so the six entries cover them.
     */
    public static final int[] COLORS = {0xff0099ff, 0xfff4b43f, 0xffa864f2, 0xff2dd4bf, 0xfff472b6, 0xff84cc16};
    /**
     * Maps a local branch name to its color; it is filled at the start of the constructor and read
     * by referenceColor.
     */
    private final Map<String, Integer> refColors = new HashMap<>();
    public final List<Row> rows = new ArrayList<>();
    /**
     * Starts at 1 so an empty commit list still reports one column.
     */
    public int columns = 1;

    /**
     * Null entries in the array are skipped in every pass.
     */
    public GitGraph(JSONArray commits) {
        Set<String> heads = new HashSet<>();
        TreeSet<String> local = new TreeSet<>();
        for (int i = 0; i < commits.length(); i++) {
            JSONObject commit = commits.optJSONObject(i);
            if (commit == null) {
                continue;
            }
            for (String reference : strings(commit.optJSONArray("refs"))) {
                // Only refs without the origin/ prefix count as local, and a local ref on a commit
                // flagged isHead is treated as a head branch.
                if (!reference.startsWith("origin/")) {
                    local.add(reference);
                    if (commit.optBoolean("isHead")) {
                        heads.add(reference);
                    }
                }
            }
        }
        // Head branches are taken out so they use no slot in the 2..5 rotation, since they all get
        // color 0 below; locals {dev, main, topic} with main at head give dev 2 and topic 3.
        local.removeAll(heads);
        int branchIndex = 0;
        for (String branch : local) {
            refColors.put(branch, 2 + (branchIndex % 4));
            branchIndex += 1;
        }
        for (String head : heads) {
            refColors.put(head, 0);
        }
        // Reserves a color for each commit hash; the first local ref in the refs array decides
        // through referenceColor, so refColors must already be filled. A commit with no ref that
        // is not incoming gets no entry and falls back to the rotation.
        Map<String, Integer> reservedColors = new HashMap<>();
        for (int index = 0; index < commits.length(); index++) {
            JSONObject commit = commits.optJSONObject(index);
            if (commit == null) {
                continue;
            }
            List<String> references = strings(commit.optJSONArray("refs"));
            String localReference = references.stream().filter(value -> !value.startsWith("origin/")).findFirst().orElse(null);
            if (commit.optBoolean("isHead")) {
                reservedColors.put(commit.optString("hash"), 0);
            } else if (localReference != null) {
                reservedColors.put(commit.optString("hash"), referenceColor(localReference));
            } else if (commit.optString("syncState").equals("incoming") || references.stream().anyMatch(value -> value.startsWith("origin/"))) {
                reservedColors.put(commit.optString("hash"), 1);
            }
        }
        // Each slot holds the hash its lane waits for, or null when free, and its index is the
        // drawn column.
        List<Lane> lanes = new ArrayList<>();
        int nextColor = 2;
        for (int index = 0; index < commits.length(); index++) {
            JSONObject commit = commits.optJSONObject(index);
            if (commit == null) {
                continue;
            }
            String hash = commit.optString("hash");
            int existingColumn = -1;
            for (int item = 0; item < lanes.size(); item++) {
                if (lanes.get(item) != null && lanes.get(item).hash().equals(hash)) {
                    existingColumn = item;
                    break;
                }
            }
            // Reuses a lane that already awaits this commit; otherwise it takes the leftmost free
            // slot, or appends one.
            int commitColumn = existingColumn >= 0 ? existingColumn : lanes.indexOf(null);
            if (commitColumn < 0) {
                commitColumn = lanes.size();
            }
            if (existingColumn < 0) {
                // A commit no lane waits for starts a new line: it takes its reserved color, else
                // 0 for the very first row, else the next rotation color.
                int incomingColor = reservedColors.getOrDefault(hash, rows.isEmpty() ? 0 : nextColor);
                if (commitColumn == lanes.size()) {
                    lanes.add(null);
                }
                lanes.set(commitColumn, new Lane(hash, incomingColor));
                // Rotate through the branch colors 2..5.
                if (incomingColor >= 2) {
                    // For example 2 gives 3, 3 gives 4, 4 gives 5 and 5 gives 2, while colors 0
                    // and 1 leave nextColor as it was.
                    nextColor = 2 + ((incomingColor - 1) % 4);
                }
            }
            // The snapshot is taken before the clearing below, because the edges need the lanes as
            // they stood when entering this row.
            List<Lane> before = new ArrayList<>(lanes);
            int nodeColor = before.get(commitColumn).color();
            // Every lane waiting for this hash is freed, not just the first: several children can
            // each have opened a lane for the same parent, and they all converge here.
            for (int lane = 0; lane < lanes.size(); lane++) {
                if (lanes.get(lane) != null && lanes.get(lane).hash().equals(hash)) {
                    lanes.set(lane, null);
                }
            }
            List<int[]> parents = new ArrayList<>();
            int parentIndex = 0;
            for (String parent : strings(commit.optJSONArray("parents"))) {
                // The first parent continues the commit's lane and color, and merge parents get
                // their reserved color or the rotation color.
                int parentColor = parentIndex == 0 ? nodeColor : reservedColors.getOrDefault(parent, nextColor);
                int slot = commitColumn;
                // Merge parents prefer the first free slot right of the commit column, then any
                // free slot, then a new one.
                if (parentIndex > 0) {
                    slot = -1;
                    for (int lane = commitColumn + 1; lane < lanes.size(); lane++) {
                        if (lanes.get(lane) == null) {
                            slot = lane;
                            break;
                        }
                    }
                    if (slot < 0) {
                        slot = lanes.indexOf(null);
                    }
                    if (slot < 0) {
                        slot = lanes.size();
                    }
                }
                if (slot == lanes.size()) {
                    lanes.add(null);
                }
                lanes.set(slot, new Lane(parent, parentColor));
                parents.add(new int[] {slot, parentColor});
                // Because the increment comes after the test, only the second and later parents
                // advance nextColor, computed from that parent's color.
                if (parentIndex++ > 0) {
                    nextColor = 2 + ((parentColor - 1) % 4);
                }
            }
            List<Edge> edges = new ArrayList<>();
            List<Integer> parentColors = new ArrayList<>();
            for (int lane = 0; lane < before.size(); lane++) {
                Lane beforeLane = before.get(lane);
                if (beforeLane == null) {
                    continue;
                }
                // Lanes that awaited this commit converge into its column; a commit that opened
                // its own lane had no line above it, so it gets no edge.
                if (beforeLane.hash().equals(hash)) {
                    if (existingColumn >= 0) {
                        edges.add(new Edge(lane, commitColumn, 0, beforeLane.color()));
                    }
                } else {
                    // Other lanes pass straight through; half 0 edges follow the lanes as they
                    // stood before the commit, and half 1 edges follow them after it.
                    edges.add(new Edge(lane, lane, 0, beforeLane.color()));
                    edges.add(new Edge(lane, lane, 1, beforeLane.color()));
                }
            }
            // Each parent gets a half 1 edge from the commit's column to the lane that now awaits
            // it.
            for (int[] parent : parents) {
                edges.add(new Edge(commitColumn, parent[0], 1, parent[1]));
                parentColors.add(parent[1]);
            }
            rows.add(new Row(commitColumn, nodeColor, edges, parentColors));
            columns = Math.max(columns, lanes.size());
        }
    }

    /**
     * Refs with the origin/ prefix always get 1, and local names missing from refColors fall back
     * to 2, the first rotation color.
     */
    public int referenceColor(String reference) {
        if (reference.startsWith("origin/")) {
            return 1;
        }
        return refColors.getOrDefault(reference, 2);
    }

    /**
     * A null array gives an empty list, and each element is read with optString.
     */
    public static List<String> strings(JSONArray values) {
        List<String> result = new ArrayList<>();
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                result.add(values.optString(index));
            }
        }
        return result;
    }

    /**
     * One drawn commit: its column and node color, its segments, and the colors of the lines
     * leaving toward each parent in parent order.
     */
    public record Row(int column, int color, List<Edge> edges, List<Integer> parentColors) {
        @Override
        public List<Integer> parentColors() {
            return parentColors;
        }
    }

    /**
     * A segment within one row from column from to column to, in half 0 or 1, with color as an
     * index into COLORS.
     */
    public record Edge(int from, int to, int half, int color) {
    }

    /**
     * The hash a lane waits for and the color its line is drawn in.
     */
    private record Lane(String hash, int color) {
    }
}
