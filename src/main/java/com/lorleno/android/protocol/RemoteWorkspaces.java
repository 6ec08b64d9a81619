/*
 * Reads desktop and window descriptions as JSON objects to decide which captured apps may be
 * combined and how they are grouped. It also checks a four-byte big-endian generation prefix on
 * binary frames. A desktop's mode comes from configuration.selection, and "display" or "appPanels"
 * desktops exclude every other desktop. Null entries or a missing configuration count as not
 * matching rather than throwing.
 */
package com.lorleno.android.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteWorkspaces {
    public static final String CAPABILITY = "multiAppV1";
    public static final String SIMULTANEOUS_CAPABILITY = "multiAppStreamingV1";
    public static final String FOUR_APP_CAPABILITY = "multiAppFourV1";
    public static final Set<String> SCOPED = Set.of(
            "pointer", "mouse", "scroll", "text", "key", "keyboard", "releaseInput",
            "focusedText", "appActions", "screenshot", "keyframe");
    public static final int LIMIT = 3;
    public static final int EXPANDED_LIMIT = 4;

    private RemoteWorkspaces() {}

    /**
     * A null desktop or a missing configuration gives false.
     */
    public static boolean isAppSplit(JSONObject desktop) {
        JSONObject configuration = desktop == null ? null : desktop.optJSONObject("configuration");
        return configuration != null
                && configuration.optString("selection").equals("appPanels");
    }

    public static boolean hasAppSplit(JSONArray desktops) {
        for (int index = 0; index < desktops.length(); index += 1)
            if (isAppSplit(desktops.optJSONObject(index))) return true;
        return false;
    }

    /**
     * Refuses as soon as any existing desktop is in display or appPanels mode. Otherwise an
     * appPanels or display selection is allowed only into an empty list, and any other selection
     * is allowed. Example: adding "window" beside one "application" desktop is true, while adding
     * "display" there is false.
     */
    public static boolean canAdd(String selection, JSONArray desktops) {
        for (int index = 0; index < desktops.length(); index += 1) {
            JSONObject configuration = desktops.optJSONObject(index) == null ? null
                    : desktops.optJSONObject(index).optJSONObject("configuration");
            if (configuration != null && Set.of("display", "appPanels")
                    .contains(configuration.optString("selection"))) return false;
        }
        if (selection.equals("appPanels") || selection.equals("display")) return desktops.length() == 0;
        return true;
    }

    /**
     * Every desktop must be in application mode, and a null entry or missing configuration fails.
     * An empty array yields true.
     */
    public static boolean canAddTabs(JSONArray desktops) {
        for (int index = 0; index < desktops.length(); index += 1) {
            JSONObject configuration = desktops.optJSONObject(index) == null ? null
                    : desktops.optJSONObject(index).optJSONObject("configuration");
            if (configuration == null
                    || !configuration.optString("selection").equals("application")) return false;
        }
        return true;
    }

    /**
     * Groups windows by a positive process ID, otherwise by window id, so windows without a
     * process each get their own key. Example: processID 412 gives "app:412", while processID 0
     * with id 7 gives "window:7".
     */
    public static String appKey(JSONObject window) {
        return (window.optLong("processID") > 0
                ? "app:" + window.optLong("processID")
                : "window:" + window.optLong("id"));
    }

    /**
     * Matches on the same positive processID, or on a desktop whose configuration windowID equals
     * the window's id. The -1 default keeps a desktop without windowID from matching a window
     * whose id is missing and read as 0.
     */
    public static boolean containsApp(JSONObject window, JSONArray desktops) {
        for (int index = 0; index < desktops.length(); index += 1) {
            JSONObject desktop = desktops.optJSONObject(index);
            if (desktop == null) continue;
            JSONObject configuration = desktop.optJSONObject("configuration");
            if ((window.optLong("processID") > 0
                    && desktop.optLong("processID") == window.optLong("processID"))
                    || (configuration != null && configuration.optLong("windowID", -1)
                            == window.optLong("id"))) return true;
        }
        return false;
    }

    /** Keeps the largest window of each app, in first-seen order. */
    public static List<JSONObject> appWindows(JSONArray windows) {
        // Ties in area keep the earlier window because the comparison is strict, and a missing
        // width or height counts as zero area.
        Map<String, JSONObject> best = new LinkedHashMap<>();
        for (int index = 0; index < windows.length(); index += 1) {
            JSONObject window = windows.optJSONObject(index);
            if (window == null) continue;
            String key = appKey(window);
            JSONObject current = best.get(key);
            if (current == null
                    || window.optDouble("width", 0) * window.optDouble("height", 0)
                            > current.optDouble("width", 0) * current.optDouble("height", 0))
                best.put(key, window);
        }
        return new ArrayList<>(best.values());
    }

    /**
     * Counts only appPanels desktops that share this desktop's groupID, in array order, and
     * returns the position of the one with the same id. Example: group members a, b, c give 1 for
     * b. Returns -1 for a non-appPanels desktop or when no member has that id.
     */
    public static int panelIndex(JSONObject desktop, JSONArray desktops) {
        if (!isAppSplit(desktop)) return -1;
        int index = 0;
        for (int item = 0; item < desktops.length(); item += 1) {
            JSONObject candidate = desktops.optJSONObject(item);
            if (isAppSplit(candidate)
                    && candidate.optString("groupID").equals(desktop.optString("groupID"))) {
                if (candidate.optString("id").equals(desktop.optString("id"))) return index;
                index += 1;
            }
        }
        return -1;
    }

    /**
     * Reads the first four bytes as an unsigned big-endian number, so 00 00 01 02 gives 258. A
     * payload of four bytes or fewer returns 0.
     */
    public static long generation(byte[] payload) {
        if (payload.length <= 4) return 0;
        long result = 0;
        for (int index = 0; index < 4; index += 1)
            result = (result << 8) | (payload[index] & 0xFFL);
        return result;
    }

    /**
     * Returns the bytes after the four-byte prefix only when that prefix equals
     * expectedGeneration, and returns null otherwise. The range check rejects 0 and any value a
     * four-byte prefix cannot hold.
     */
    public static byte[] payload(byte[] frame, long expectedGeneration) {
        if (frame.length <= 4 || expectedGeneration <= 0
                || expectedGeneration > 0xFFFFFFFFL) return null;
        long generation = 0;
        for (int index = 0; index < 4; index += 1)
            generation = (generation << 8) | (frame[index] & 0xFFL);
        return generation == expectedGeneration
                ? Arrays.copyOfRange(frame, 4, frame.length) : null;
    }
}
