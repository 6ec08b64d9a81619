/*
 * Describes an app kept in the recent list together with the session configuration used to open
 * it. It is built either from a live window or from its saved JSON, and it can be pointed again at
 * a window that is open now. Both constructors end in validate, so only app selections with a name
 * or bundle ID exist, and json writes the keys the JSON constructor reads.
 */
package com.lorleno.android.protocol;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecentApp {
    public final String name;
    public final String bundleID;
    public final String windowTitle;
    public final SessionConfig configuration;
    public final long usedAt;

    public RecentApp(SessionConfig configuration, JSONObject window) {
        this.configuration = new SessionConfig(configuration);
        this.name = window.optString("appName");
        this.bundleID = window.optString("bundleID");
        this.windowTitle = window.optString("title");
        // Stamps the time of creation; an entry read back from JSON keeps its saved usedAt.
        this.usedAt = System.currentTimeMillis();
        validate();
    }

    public RecentApp(JSONObject value) throws JSONException {
        // name, bundleID, configuration and usedAt are required and throw JSONException when
        // missing, while windowTitle defaults to empty.
        this.name = value.getString("name");
        this.bundleID = value.getString("bundleID");
        this.windowTitle = value.optString("windowTitle");
        this.configuration = SessionConfig.fromJson(value.getJSONObject("configuration"));
        this.usedAt = value.getLong("usedAt");
        validate();
    }

    private void validate() {
        configuration.validate();
        // A bundle ID or a name must identify the app, and only the application and appPanels
        // selections pass.
        if ((bundleID.isBlank() && name.isBlank()) ||
                (!configuration.selection.equals("application")
                        && !configuration.selection.equals("appPanels"))) {
            throw new IllegalArgumentException("Only apps can be saved in Recent apps.");
        }
    }

    /**
     * The key is the selection plus the bundle ID, and without a bundle ID the lowercased name
     * stands in; for example, application with a blank bundleID and the name Notes gives
     * application:app-name:notes.
     */
    public String id() {
        return configuration.selection + ":" + (bundleID.isBlank() ? "app-name:" + name.toLowerCase(Locale.ROOT) : bundleID);
    }

    public JSONObject json() throws JSONException {
        return new JSONObject()
                .put("name", name)
                .put("bundleID", bundleID)
                .put("windowTitle", windowTitle)
                .put("configuration", configuration.json())
                .put("usedAt", usedAt);
    }

    /**
     * Prefers a window of the same app whose title equals the saved one, else the first window of
     * that app, and skips windows without an id. Returns null when nothing matches, otherwise a
     * configuration built from the saved one with windowID set.
     */
    public SessionConfig resolve(JSONArray liveWindows) {
        JSONObject exact = null;
        JSONObject sameApp = null;
        for (int index = 0; index < liveWindows.length(); index++) {
            JSONObject window = liveWindows.optJSONObject(index);
            // With no bundle ID, only windows that also lack one and carry the same name, ignoring
            // case, match.
            boolean sameBundle = window != null && (bundleID.isBlank()
                    ? window.optString("bundleID").isBlank() && name.equalsIgnoreCase(window.optString("appName"))
                    : bundleID.equals(window.optString("bundleID")));
            if (sameBundle && window.has("id")) {
                if (sameApp == null) {
                    sameApp = window;
                }
                if (windowTitle.equals(window.optString("title"))) {
                    exact = window;
                    break;
                }
            }
        }
        JSONObject selected = exact != null ? exact : sameApp;
        if (selected == null) {
            return null;
        }
        SessionConfig result = new SessionConfig(configuration);
        result.windowID = selected.optLong("id");
        return result;
    }
}
