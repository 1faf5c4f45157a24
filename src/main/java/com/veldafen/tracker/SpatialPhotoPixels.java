/*
 * Converts a camera image given as separate Y, U and V planes into opaque ARGB pixels. The image
 * is scaled so the longer side is at most 1600 and rotated by a quarter-turn multiple. Each output
 * pixel samples the nearest source pixel, with chroma read at half resolution in both axes, and
 * converts through fixed-point integer arithmetic.
 */
package com.veldafen.tracker;

import java.nio.ByteBuffer;

final class SpatialPhotoPixels {
    static final class Plane {
        final ByteBuffer bytes;
        final int rowStride;
        final int pixelStride;

        Plane(ByteBuffer bytes, int rowStride, int pixelStride) {
            if (rowStride < 1 || pixelStride < 1) throw new IllegalArgumentException("stride");
            // slice makes index 0 the buffer's current position.
            this.bytes = bytes.slice();
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        int at(int x, int y) {
            // Offset is y*rowStride + x*pixelStride, so with strides 640 and 2, (3, 1) reads byte
            // 646, masked to 0..255.
            return bytes.get(y * rowStride + x * pixelStride) & 0xff;
        }
    }

    static final class Pixels {
        final int width, height;
        final int[] argb;

        Pixels(int width, int height) {
            this.width = width;
            this.height = height;
            argb = new int[width * height];
        }
    }

    static Pixels convert(int sourceWidth, int sourceHeight, int rotation, Plane y, Plane u, Plane v) {
        if (sourceWidth < 1 || sourceHeight < 1 || sourceWidth > 8192 || sourceHeight > 8192
                || (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270))
            throw new IllegalArgumentException("image dimensions or rotation");
        // A 4000x3000 source gives scale 0.4 and 1600x1200; smaller images keep scale 1.
        double scale = Math.min(1.0, 1600.0 / Math.max(sourceWidth, sourceHeight));
        int scaledWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
        int scaledHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
        int outputWidth = rotation % 180 == 0 ? scaledWidth : scaledHeight;
        int outputHeight = rotation % 180 == 0 ? scaledHeight : scaledWidth;
        Pixels out = new Pixels(outputWidth, outputHeight);
        for (int oy = 0; oy < scaledHeight; oy++) {
            int sy = Math.min(sourceHeight - 1, (int) (oy / scale));
            for (int ox = 0; ox < scaledWidth; ox++) {
                int sx = Math.min(sourceWidth - 1, (int) (ox / scale));
                // Luma below 16 is clamped to 0, and chroma is centred on 128.
                int yy = Math.max(0, y.at(sx, sy) - 16), uu = u.at(sx / 2, sy / 2) - 128, vv = v.at(sx / 2, sy / 2) - 128;
                // The +128 rounds the shift: Y 235 with neutral chroma gives (298*219+128)>>8 =
                // 255.
                int red = clamp((298 * yy + 409 * vv + 128) >> 8);
                int green = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
                int blue = clamp((298 * yy + 516 * uu + 128) >> 8);
                int rx = ox, ry = oy;
                // A 90-degree turn sends scaled pixel (ox, oy) to column scaledHeight-1-oy, row
                // ox, so the top-left corner lands top-right.
                if (rotation == 90) { rx = scaledHeight - 1 - oy; ry = ox; }
                if (rotation == 180) { rx = scaledWidth - 1 - ox; ry = scaledHeight - 1 - oy; }
                if (rotation == 270) { rx = oy; ry = scaledWidth - 1 - ox; }
                out.argb[ry * out.width + rx] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
        return out;
    }

    private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }
}
