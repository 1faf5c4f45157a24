package com.veldafen.tracker;

final class SpatialScanPolicy {
    static boolean rotate(long elapsedNs, long bytes, int rows, boolean orientationLocked,
                          boolean gestureActive) {
        // Rotates at 360 seconds, 1,500,000 bytes or 4,000 rows, whichever comes first, but never
        // while orientation is locked or a gesture is active.
        return !orientationLocked && !gestureActive
                && (elapsedNs >= 360L * 1_000_000_000L || bytes >= 1_500_000L
                || rows >= 4_000);
    }


    /** Maps a point in a rotated frame back to the unrotated frame. */
    static double[] unrotate(double x, double y, int width, int height, int rotation) {
        // E.g. with rotation 90 and height 100, the point (10, 20) maps to (20, 90).
        if (rotation == 90) return new double[]{y, height - x};
        if (rotation == 180) return new double[]{width - x, height - y};
        if (rotation == 270) return new double[]{width - y, x};
        return new double[]{x, y};
    }

    private String candidate;
    private long lastNs;
    private int reads;

    /**
     * Requires two consecutive reads of the same code at most one and a half seconds apart.
     */
    synchronized boolean confirm(String value, long nowNs) {
        // A null read clears the candidate but keeps lastNs.
        if (value == null) {
            candidate = null;
            reads = 0;
            return false;
        }
        // A timestamp that fails to advance also resets the count. Every further matching read
        // after the second still returns true.
        if (!value.equals(candidate) || nowNs - lastNs > 1_500_000_000L || nowNs <= lastNs) reads = 0;
        candidate = value;
        lastNs = nowNs;
        return ++reads >= 2;
    }

    synchronized void reset() {
        candidate = null;
        reads = 0;
        lastNs = 0;
    }
}
