// Replaces ML Kit barcode scanning, decoding with ZXing, so the app runs off a phone.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
