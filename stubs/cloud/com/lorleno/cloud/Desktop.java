// Part of the host stand-in (see Host): what its desktop shows. A few app windows and one display,
// small solid icons, and synthetic H.264 access units (parameter sets with each key frame).
package com.lorleno.cloud;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Desktop {
    private static final Object[][] WINDOWS = {
            {101L, "com.apple.Safari", "Safari", "LorleNo — Documentation", 501L, 0x3d7bf5},
            {102L, "com.apple.Terminal", "Terminal", "zsh — 120×40", 502L, 0x2f2f2f},
            {103L, "com.openai.chat", "ChatGPT", "ChatGPT", 503L, 0x10a37f},
            {104L, "com.apple.Notes", "Notes", "Shopping list", 504L, 0xf5c542}};
    private static int frame;

    private Desktop() {
    }

    static JSONArray windows() throws Exception {
        JSONArray list = new JSONArray();
        for (Object[] window : WINDOWS) {
            list.put(new JSONObject().put("id", window[0]).put("bundleID", window[1]).put("appName", window[2]).put("title", window[3])
                    .put("processID", window[4]).put("width", 1440).put("height", 900));
        }
        return list;
    }

    static JSONObject window(long id) throws Exception {
        JSONArray list = windows();
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getLong("id") == id) return list.getJSONObject(i);
        return null;
    }

    static JSONArray displays() throws Exception {
        return new JSONArray().put(new JSONObject().put("id", "1").put("name", "Built-in Display").put("width", 2560).put("height", 1600));
    }

    /** The app's icon: a 32-pixel square in its colour, as base64 PNG. */
    static String icon(int index) throws Exception {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D pen = image.createGraphics();
        pen.setColor(new Color((Integer) WINDOWS[index][5]));
        pen.fillRoundRect(0, 0, 32, 32, 8, 8);
        pen.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** A key frame carries SPS, PPS and an IDR slice; other frames one P slice. */
    static synchronized byte[] accessUnit(boolean key) {
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        if (key) {
            unit.writeBytes(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0x8c, 0x68, 0x0a, 0x03, (byte) 0xda});
            unit.writeBytes(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80});
        }
        unit.writeBytes(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) 0x88, (byte) (frame++ & 0x7f), 0x21, 0x42});
        return unit.toByteArray();
    }
}
