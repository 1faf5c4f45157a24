// Replaces ML Kit barcode scanning, decoding with ZXing, so the app runs off a phone.
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private final Image image; // not copied: the caller closes it after the scan
    private final int rotationDegrees;

    private InputImage(Image image, int rotationDegrees) {
        this.image = image;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        // Refused up front, as ML Kit does, instead of scanning unturned.
        if (rotationDegrees % 90 != 0 || rotationDegrees < 0 || rotationDegrees > 270)
            throw new IllegalArgumentException("rotationDegrees: " + rotationDegrees);
        return new InputImage(image, rotationDegrees);
    }

    public Image getMediaImage() { return image; }
    public int getRotationDegrees() { return rotationDegrees; }
}
