// Replaces ML Kit barcode scanning, decoding with ZXing, so the app runs off a phone.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;

public class Barcode {
    // ML Kit's own values, since the app journals getFormat().
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;

    private final String rawValue;
    private final int format;
    private final Point[] cornerPoints;

    // Public because the scanner lives in another package.
    public Barcode(String rawValue, int format, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.format = format;
        this.cornerPoints = cornerPoints;
    }

    public String getRawValue() { return rawValue; }
    public int getFormat() { return format; }
    public Point[] getCornerPoints() { return cornerPoints; }
}
