// Replaces ML Kit barcode scanning, decoding with ZXing, so the app runs off a phone.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    final int formats; // mask of Barcode.FORMAT_* for the scanner

    private BarcodeScannerOptions(int formats) { this.formats = formats; }

    public static class Builder {
        private int formats = 0xFFFF; // ML Kit's default: all formats

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) formats |= more;
            return this;
        }

        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(formats); }
    }
}
