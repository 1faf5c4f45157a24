// Replaces ML Kit barcode scanning, decoding with ZXing, so the app runs off a phone.
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.media.Image;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.ForkJoinPool;

public class BarcodeScanner {
    // Paired by index.
    private static final int[] MLKIT = {
        Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E};
    private static final BarcodeFormat[] ZXING = {
        BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E};

    private final int formats;

    BarcodeScanner(BarcodeScannerOptions options) { formats = options.formats; }

    // On the common pool so a host can wait with ForkJoinPool.commonPool().awaitQuiescence.
    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        ForkJoinPool.commonPool().execute(() -> {
            try {
                source.setResult(decode(image));
            } catch (Exception e) {
                source.setException(e);
            } catch (Throwable t) { // still completes, or the caller never closes the image
                source.setException(new RuntimeException(t));
            }
        });
        return source.getTask();
    }

    public void close() {} // nothing held; readers are made per frame

    private List<Barcode> decode(InputImage input) {
        Image image = input.getMediaImage();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer luma = plane.getBuffer();
        int w = image.getWidth(), h = image.getHeight(), rot = input.getRotationDegrees();
        int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
        // Turned clockwise upright, so values and corners are in the upright image's space.
        int uw = rot % 180 == 0 ? w : h, uh = rot % 180 == 0 ? h : w;
        byte[] grey = new byte[w * h];
        for (int y = 0; y < uh; y++) {
            for (int x = 0; x < uw; x++) {
                int sx = rot == 90 ? y : rot == 180 ? w - 1 - x : rot == 270 ? w - 1 - y : x;
                int sy = rot == 90 ? h - 1 - x : rot == 180 ? h - 1 - y : rot == 270 ? x : y;
                // Absolute reads keep the buffer position intact for the caller.
                grey[y * uw + x] = luma.get(sy * rowStride + sx * pixelStride);
            }
        }
        List<BarcodeFormat> wanted = new ArrayList<>();
        for (int i = 0; i < MLKIT.length; i++) {
            if ((formats & MLKIT[i]) != 0) wanted.add(ZXING[i]);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Barcode> found = new ArrayList<>();
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(
                new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(grey, uw, uh, 0, 0, uw, uh, false))), hints);
        } catch (NotFoundException none) {
            return found; // ML Kit gives an empty list, not an error
        }
        for (Result result : results) {
            int i = Arrays.asList(ZXING).indexOf(result.getBarcodeFormat());
            int format = i < 0 ? 0 : MLKIT[i];
            if ((formats & format) != 0) {
                found.add(new Barcode(result.getText(), format, corners(result)));
            }
        }
        return found;
    }

    // ML Kit's four corners (TL, TR, BR, BL) from the bounding box of ZXing's points.
    private static Point[] corners(Result result) {
        float l = Float.MAX_VALUE, t = l, r = -l, b = -l;
        for (ResultPoint p : result.getResultPoints()) {
            if (p == null) continue;
            l = Math.min(l, p.getX()); r = Math.max(r, p.getX());
            t = Math.min(t, p.getY()); b = Math.max(b, p.getY());
        }
        if (l > r) return null;
        int x0 = Math.round(l), y0 = Math.round(t), x1 = Math.round(r), y1 = Math.round(b);
        return new Point[] {
            new Point(x0, y0), new Point(x1, y0), new Point(x1, y1), new Point(x0, y1)};
    }
}
