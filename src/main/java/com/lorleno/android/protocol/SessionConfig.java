/*
 * Holds capture session settings (size, frame rate, capture mode, target window or display,
 * quality, scale, bitrate and codec preference) and converts them to and from JSON. fromJson
 * validates what it reads, and json() validates again before writing. An out-of-range config
 * therefore throws IllegalArgumentException in either direction rather than being accepted or
 * sent. The copy constructor copies every field.
 */
package com.lorleno.android.protocol;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionConfig {
    public static final int MAX_DIMENSION = 5120;
    /**
     * Equals 4480 × 2520, the total quoted in validate's size message.
     */
    public static final int MAX_PIXELS = 11_289_600;
    public static final String DISPLAY_CAPABILITY = "displayMirrorV1";
    public static final String PANELS_CAPABILITY = "appPanelsV1";

    public int width = 800;
    public int height = 640;
    public int fps = 30;
    public String selection = "desktop";
    public String quality = "balanced";
    public String scale = "full";
    public double bitRate = 4.0;
    public boolean preferHEVC = true;
    public Long windowID;
    public String displayID;

    public SessionConfig() {}

    public SessionConfig(SessionConfig other) {
        width = other.width;
        height = other.height;
        fps = other.fps;
        selection = other.selection;
        quality = other.quality;
        scale = other.scale;
        windowID = other.windowID;
        displayID = other.displayID;
        bitRate = other.bitRate;
        preferHEVC = other.preferHEVC;
    }

    /**
     * Matches either of two exact bundle IDs, any bundle ID containing the lowercase app name, or
     * an app name equal to it ignoring case. Missing fields read as empty strings and match
     * nothing.
     */
    public static boolean chatGPT(JSONObject target) {
        String bundle = target.optString("bundleID");
        String name = target.optString("appName");
        return bundle.equals("com.openai.codex") || bundle.equals("com.openai.chat")
                || bundle.toLowerCase(Locale.ROOT).contains("chatgpt")
                || name.equalsIgnoreCase("ChatGPT");
    }

    public static SessionConfig fromJson(JSONObject value) throws JSONException {
        SessionConfig config = new SessionConfig();
        // size.width, size.height and selection are required and throw JSONException when absent;
        // the remaining keys fall back to the field defaults.
        JSONObject size = value.getJSONObject("size");
        config.width = size.getInt("width");
        config.height = size.getInt("height");
        config.selection = value.getString("selection");
        // isNull is true for both an absent key and JSON null, so either leaves windowID and
        // displayID null.
        config.windowID = value.isNull("windowID") ? null : value.getLong("windowID");
        config.displayID = value.isNull("displayID") ? null : value.getString("displayID");
        config.fps = value.optInt("framesPerSecond", 30);
        config.quality = value.optString("quality", "balanced");
        config.scale = value.optString("videoScale", "full");
        config.bitRate = value.optDouble("customBitRateMbps", 4.0);
        config.preferHEVC = value.optBoolean("preferHEVC", true);
        config.validate();
        return config;
    }

    public void validate() {
        if (!validSize(width, height))
            throw new IllegalArgumentException("Width and height must be 480–5120, with no more than 4480 × 2520 total pixels.");
        // Only these five exact rates pass, so 25 or 24 is rejected.
        if (fps != 10 && fps != 15 && fps != 20 && fps != 30 && fps != 60)
            throw new IllegalArgumentException("Unsupported frame rate.");
        // Comparisons with NaN are false, so isFinite is what rejects NaN as well as infinity.
        if (!Double.isFinite(bitRate) || bitRate < 0.25 || bitRate > 24)
            throw new IllegalArgumentException("Target bitrate must be 0.25–24 Mbps.");
        if (!selection.equals("desktop") && !selection.equals("application")
                && !selection.equals("window") && !selection.equals("display")
                && !selection.equals("appPanels"))
            throw new IllegalArgumentException("Unsupported capture mode.");
        // Every mode except desktop and display needs a windowID. Display mode does not require
        // displayID.
        if (!selection.equals("desktop") && !selection.equals("display") && windowID == null)
            throw new IllegalArgumentException("Choose an app or window first.");
        // appPanels narrows the size further to two values, both of which also pass validSize.
        if (selection.equals("appPanels") && !panelSize(width, height))
            throw new IllegalArgumentException("App multi-window supports only 2400 × 1280 or 2000 × 1280.");
    }

    public JSONObject json() throws JSONException {
        validate();
        // A null windowID or displayID leaves that key out, because org.json's put removes a key
        // given null. fromJson then reads it back as null through isNull.
        return new JSONObject()
                .put("size", new JSONObject().put("width", width).put("height", height))
                .put("selection", selection).put("windowID", windowID)
                .put("displayID", displayID).put("framesPerSecond", fps)
                .put("quality", quality).put("customBitRateMbps", bitRate)
                .put("videoScale", scale).put("preferHEVC", preferHEVC);
    }

    public static boolean validSize(int width, int height) {
        // Each side must be 480–5120 and the area within MAX_PIXELS. Example: 3840 × 2160 =
        // 8,294,400 passes, while 5120 × 2880 = 14,745,600 fails even though both sides are in
        // range.
        return width >= 480 && width <= MAX_DIMENSION && height >= 480
                && height <= MAX_DIMENSION && (long) width * height <= MAX_PIXELS;
    }

    public static boolean panelSize(int width, int height) {
        // Only 2400 × 1280 and 2000 × 1280 pass.
        return height == 1280 && (width == 2400 || width == 2000);
    }
}
