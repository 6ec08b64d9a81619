package com.lorleno.android.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Desktop sizes offered for an app's own desktop: the phone's screen shape at a few scales, so the
 * video fills the phone. A smaller desktop makes the host's controls larger.
 */
public final class ResolutionPresets {
    public record Size(int width, int height) {}

    public record Preset(String label, Size size) {}

    public enum DeviceType {
        PHONE(19.5 / 9, new int[]{720, 900, 1080}),
        TABLET(4.0 / 3, new int[]{1080, 1440, 1800});

        /** Long side over short side when the screen can't be measured. */
        private final double aspect;
        private final int[] shortSides;

        DeviceType(double aspect, int[] shortSides) {
            this.aspect = aspect;
            this.shortSides = shortSides;
        }

        /** Android's usual line: a smallest width of 600 dp or more is a tablet. */
        public static DeviceType forSmallestWidth(float smallestWidthDp) {
            return smallestWidthDp >= 600 ? TABLET : PHONE;
        }
    }

    private static final String[] NAMES = {"Larger controls", "Balanced", "More space"};

    private ResolutionPresets() {
    }

    /** The same arguments always give the same sizes, each passing SessionConfig.validSize. */
    public static List<Preset> mobile(DeviceType type, Size currentScreen, boolean landscape) {
        double aspect = type.aspect;
        if (currentScreen != null && currentScreen.width() > 0 && currentScreen.height() > 0) {
            aspect = (double) Math.max(currentScreen.width(), currentScreen.height())
                    / Math.min(currentScreen.width(), currentScreen.height());
        }
        List<Preset> presets = new ArrayList<>();
        for (int i = 0; i < type.shortSides.length; i++) {
            int shortSide = type.shortSides[i];
            int longSide = Math.min(SessionConfig.MAX_DIMENSION, 2 * (int) Math.round(shortSide * aspect / 2));
            Size size = landscape ? new Size(longSide, shortSide) : new Size(shortSide, longSide);
            presets.add(new Preset(NAMES[i] + " · " + size.width() + " × " + size.height(), size));
        }
        return presets;
    }
}
