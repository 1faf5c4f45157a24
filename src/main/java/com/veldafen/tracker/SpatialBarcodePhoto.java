/*
 * Turns a YUV_420_888 camera frame into a rotated ARGB bitmap through SpatialPhotoPixels,
 * compresses it to JPEG at quality 85, and returns it as a base64 data URL. Returns null for other
 * formats, for failed compression, or when the JPEG exceeds 2,000,000 bytes.
 */
package com.veldafen.tracker;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

final class SpatialBarcodePhoto {
    static String encode(Image image, int rotation) {
        if (image.getFormat() != ImageFormat.YUV_420_888 || image.getPlanes().length != 3) return null;
        Image.Plane[] planes = image.getPlanes(); SpatialPhotoPixels.Pixels pixels = SpatialPhotoPixels.convert(image.getWidth(), image.getHeight(), rotation,
                plane(planes[0]), plane(planes[1]), plane(planes[2]));
        // Rotation is already applied in the pixel array, so the bitmap takes its rotated width
        // and height.
        Bitmap oriented = Bitmap.createBitmap(pixels.argb, pixels.width, pixels.height, Bitmap.Config.ARGB_8888);
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!oriented.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)) return null;
            // Reject photos above the 2 MB cap.
            if (jpeg.size() > 2_000_000) return null;
            return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        } finally { oriented.recycle(); }
    }

    private static SpatialPhotoPixels.Plane plane(Image.Plane plane) {
        // Row and pixel strides travel with each buffer, so padded rows and spaced chroma samples
        // can be read.
        return new SpatialPhotoPixels.Plane(plane.getBuffer(), plane.getRowStride(), plane.getPixelStride());
    }
}
