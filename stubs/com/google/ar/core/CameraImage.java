// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

/** The picture as a YUV_420_888 camera image: full-size Y, half-size U and V, BT.601 limited range. */
final class CameraImage extends Image {
    private final int width, height; private final long timestamp; private final Image.Plane[] planes;

    CameraImage(Bitmap picture, long timestamp) {
        width = picture.getWidth(); height = picture.getHeight(); this.timestamp = timestamp;
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        byte[] y = new byte[width * height], u = new byte[cw * ch], v = new byte[cw * ch];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col], r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                y[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is sampled at the even pixel of each 2x2 block, not averaged.
                if (((row | col) & 1) != 0) continue;
                int c = (row / 2) * cw + col / 2;
                u[c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                v[c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
        planes = new Image.Plane[] {new Bytes(y, width), new Bytes(u, cw), new Bytes(v, cw)};
        mIsImageValid = true;
    }

    @Override public int getFormat() { throwISEIfImageIsInvalid(); return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { throwISEIfImageIsInvalid(); return width; }
    @Override public int getHeight() { throwISEIfImageIsInvalid(); return height; }
    @Override public long getTimestamp() { throwISEIfImageIsInvalid(); return timestamp; }
    @Override public Image.Plane[] getPlanes() { throwISEIfImageIsInvalid(); return planes.clone(); }
    @Override public void close() { mIsImageValid = false; }

    // Hidden abstract members of Image: no @Override, because the public SDK does not show them.
    public int getTransform() { return 0; }
    public int getScalingMode() { return 0; }

    // Direct buffers as on a phone, so code relying on array() fails here too.
    private static final class Bytes extends Image.Plane {
        private final ByteBuffer buffer; private final int rowStride;

        Bytes(byte[] data, int rowStride) {
            buffer = ByteBuffer.allocateDirect(data.length); buffer.put(data); buffer.rewind();
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        // A fresh view each call, so one reader's position does not move another's.
        @Override public ByteBuffer getBuffer() { return buffer.duplicate(); }
    }
}
