/*
 * Stores capture sizes per key in a private SharedPreferences file as small JSON strings holding
 * width and height. Only two keys pass the checks: 'application' sizes are validated by
 * SessionConfig.validSize and 'appPanels' sizes by SessionConfig.panelSize, so any other key is
 * refused on save and always falls back when read.
 */
package com.lorleno.android.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorleno.android.protocol.ResolutionPresets;
import com.lorleno.android.protocol.SessionConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class CaptureSizePreferences {
    private final SharedPreferences preferences;

    public CaptureSizePreferences(Context context) {
        this(context.getSharedPreferences("capture-sizes", Context.MODE_PRIVATE));
    }

    public CaptureSizePreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public ResolutionPresets.Size size(String key, int defaultWidth, int defaultHeight) {
        try {
            // A missing entry or a missing or non-integer field throws JSONException and drops
            // through to the defaults below.
            JSONObject value = new JSONObject(preferences.getString(key, ""));
            int width = value.getInt("width");
            int height = value.getInt("height");
            if (accepts(key, width, height))
                return new ResolutionPresets.Size(width, height);
        } catch (JSONException ignored) {
        }
        // No usable stored size: fall back to the caller's default, then to a fixed preset.
        if (accepts(key, defaultWidth, defaultHeight))
            return new ResolutionPresets.Size(defaultWidth, defaultHeight);
        // Reached when both the stored and the default sizes fail accepts; an unknown key always
        // ends here and gets 800x640 without validation.
        return new ResolutionPresets.Size(key.equals("appPanels") ? 2400 : 800,
                key.equals("appPanels") ? 1280 : 640);
    }

    public void save(String key, int width, int height) {
        // An invalid size is dropped silently and leaves any earlier stored value in place.
        if (!accepts(key, width, height)) return;
        try {
            preferences.edit().putString(key, new JSONObject()
                    .put("width", width).put("height", height).toString()).apply();
        } catch (JSONException impossible) {
            // Putting int values into a new JSONObject is not expected to throw, so this wrap only
            // satisfies the checked exception.
            throw new IllegalStateException(impossible);
        }
    }

    private boolean accepts(String key, int width, int height) {
        if (key.equals("application")) return SessionConfig.validSize(width, height);
        return key.equals("appPanels") && SessionConfig.panelSize(width, height);
    }
}
