package com.lorleno.android.protocol;

public final class VideoGeometry {
    private VideoGeometry() {}

    /** Returns { x, y, width, height } of the fitted video within bounds. */
    public static double[] fit(double boundsWidth, double boundsHeight,
            double videoWidth, double videoHeight) {
        // Degenerate sizes give a zero rectangle, which point() then rejects.
        if (boundsWidth <= 0 || boundsHeight <= 0 || videoWidth <= 0 || videoHeight <= 0)
            return new double[] { 0, 0, 0, 0 };
        // Letterbox: a 1920×1080 video in 1000×500 bounds scales by 0.463 to 888.9×500, placed at
        // x 55.6, y 0.
        double scale = Math.min(boundsWidth / videoWidth,
                boundsHeight / videoHeight);
        double width = videoWidth * scale;
        double height = videoHeight * scale;
        return new double[] {
            (boundsWidth - width) / 2, (boundsHeight - height) / 2,
            width, height
        };
    }

    /** Maps a point to normalized video coordinates; outside points are null unless clampEdges is set. */
    public static double[] point(double x, double y, double[] video,
            boolean clampEdges) {
        // NaN or infinite input and an empty video rectangle give null.
        if (!Double.isFinite(x) || !Double.isFinite(y)
                || video[2] <= 0 || video[3] <= 0) return null;
        double nx = (x - video[0]) / video[2];
        double ny = (y - video[1]) / video[3];
        if (!clampEdges && (nx < 0 || ny < 0 || nx > 1 || ny > 1)) return null;
        // With clampEdges, points outside the video snap to the nearest edge in the range 0–1.
        return new double[] { Math.max(0, Math.min(1, nx)),
            Math.max(0, Math.min(1, ny)) };
    }
}
