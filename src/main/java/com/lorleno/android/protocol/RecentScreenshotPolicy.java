/*
 * Decides when a new screenshot gets a timed preview: each identity is shown at most once while it
 * is recent, and a single expiry time tracks the preview on screen. All times are longs compared
 * in the same units as the two constants.
 */
package com.lorleno.android.protocol;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RecentScreenshotPolicy {
    public static final long MAXIMUM_AGE = 60_000L;
    public static final long PREVIEW_DURATION = 10_000L;

    /**
     * Maps an identity to the time it was presented; entries older than MAXIMUM_AGE are pruned on
     * each present call and then pass the duplicate check again.
     */
    private final Map<String, Long> presented = new HashMap<>();
    private long expires;

    /**
     * Rejects an identity already presented, a modifiedAt of zero or less, one later than now, or
     * one older than MAXIMUM_AGE. Example: modifiedAt 1_000 and now 50_000 pass with age 49_000,
     * and showedAt 50_000 sets expires to 60_000.
     */
    public boolean present(String identity, long modifiedAt, long now, long showedAt) {
        presented.entrySet().removeIf(entry -> now - entry.getValue() > MAXIMUM_AGE);
        if (presented.containsKey(identity) || modifiedAt <= 0 || now < modifiedAt ||
                now - modifiedAt > MAXIMUM_AGE) {
            return false;
        }
        presented.put(identity, now);
        expires = showedAt + PREVIEW_DURATION;
        return true;
    }

    public boolean visible(long now) {
        // An expires of 0, set by dismiss, means no preview.
        return expires != 0 && now < expires;
    }

    public void dismiss() {
        expires = 0;
    }

    /**
     * Joins the name and path, lowercases them with the root locale and looks for any listed
     * marker, without reading the file.
     */
    public static boolean isScreenshot(String displayName, String relativePath) {
        String value = (displayName + "/" + relativePath).toLowerCase(Locale.ROOT);
        return value.contains("screenshot") ||
                value.contains("screen_shot") ||
                value.contains("screen-shot") ||
                value.contains("截屏") ||
                value.contains("截图");
    }
}
