/*
 * Caches small PNG icons sent by the remote side, keyed by bundle ID, and accepts them only for
 * bundles in the latest window catalog. catalog must run before receive, since an icon for a
 * bundle outside the allowed set is dropped. Each bundle keeps the first icon that decodes until a
 * catalog without that bundle, or clear, removes it.
 */
package com.lorleno.android.protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteAppIcons {
    public static final String CAPABILITY = "appIcons";

    private static final int MAX_COUNT = 256;
    private static final int MAX_BYTES = 32_768;
    private static final int MAX_PIXELS = 128;
    private static final byte[] PNG_SIGNATURE = {
        (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,
    };

    private final Set<String> allowed = new HashSet<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    public void catalog(JSONArray windows) {
        // Sorted and free of duplicates, so when more than MAX_COUNT bundles appear the
        // alphabetically first ones are kept, the same set each time.
        TreeSet<String> bundles = new TreeSet<>();
        for (int index = 0; index < windows.length(); index += 1) {
            JSONObject window = windows.optJSONObject(index);
            String bundle = window == null ? "" : window.optString("bundleID", "");
            if (!bundle.isEmpty()) {
                bundles.add(bundle);
            }
        }
        allowed.clear();
        for (String bundle : bundles) {
            if (allowed.size() == MAX_COUNT) {
                break;
            }
            allowed.add(bundle);
        }
        // Drops cached icons for bundles that left the catalog, while icons for bundles still
        // listed stay.
        images.keySet().retainAll(allowed);
    }

    public Bitmap get(String bundleID) {
        return images.get(bundleID);
    }

    /**
     * Returns true only when a new icon was stored; a bundle that already has one keeps it.
     */
    public boolean receive(JSONObject message) {
        String bundle = message.optString("iconBundleID", "");
        if (!allowed.contains(bundle) || images.containsKey(bundle)) {
            return false;
        }
        Bitmap icon = decode(message.optString("iconPNG", ""));
        if (icon == null) {
            return false;
        }
        images.put(bundle, icon);
        return true;
    }

    public void clear() {
        allowed.clear();
        images.clear();
    }

    private static Bitmap decode(String encoded) {
        // The encoded text is capped so oversized input is never decoded.
        if (encoded.length() > 43_692) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which the catch
            // below turns into a rejection.
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            // The decoded size must not exceed MAX_BYTES, and the data must begin with the
            // signature bytes.
            if (data.length > MAX_BYTES || data.length < PNG_SIGNATURE.length ||
                    !Arrays.equals(Arrays.copyOf(data, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
                return null;
            }
            // The bounds-only decode reads the dimensions without allocating pixels; on unreadable
            // data they stay below 1 and the image is rejected.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                    bounds.outWidth > MAX_PIXELS || bounds.outHeight > MAX_PIXELS) {
                return null;
            }
            // The full decode can still return null, which receive treats as a rejection.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
