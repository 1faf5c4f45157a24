// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

import android.graphics.Bitmap;
import android.media.Image;
import com.google.ar.core.exceptions.NotYetAvailableException;
import java.nio.FloatBuffer;

/**
 * One snapshot of ArDevice. The W x H sensor image is turned clockwise by turn degrees to stand
 * upright, and the upright image fills the whole view, stretched and uncropped.
 */
public class Frame {
    private final long timestamp; private final Bitmap picture;
    private final int width, height, turn; private final Camera camera;

    Frame(long timestamp, Bitmap picture, int turn) {
        this.timestamp = timestamp; this.picture = picture; this.turn = turn;
        width = picture == null ? 640 : picture.getWidth();
        height = picture == null ? 480 : picture.getHeight();
        camera = new Camera(ArDevice.pose, ArDevice.tracking, ArDevice.failureReason, new CameraIntrinsics(width, height));
    }

    public Camera getCamera() { return camera; }

    public long getTimestamp() { return timestamp; }

    public void transformCoordinates2d(Coordinates2d inputType, FloatBuffer input, Coordinates2d outputType, FloatBuffer output) {
        float[] in = new float[input.limit() & ~1], out = new float[in.length];
        for (int i = 0; i < in.length; i++) in[i] = input.get(i);
        map(inputType, in, outputType, out, width, height, turn);
        for (int i = 0; i < out.length; i++) output.put(i, out[i]);
    }

    public void transformCoordinates2d(Coordinates2d inputType, float[] input, Coordinates2d outputType, float[] output) {
        map(inputType, input, outputType, output, width, height, turn);
    }

    public Image acquireCameraImage() throws NotYetAvailableException {
        if (picture == null) throw new NotYetAvailableException("no picture");
        return new CameraImage(picture, timestamp);
    }

    /** Converts x,y pairs via sensor image pixels; package-private so it can be checked off Android. */
    static void map(Coordinates2d from, float[] in, Coordinates2d to, float[] out, int w, int h, int turn) {
        boolean sideways = turn == 90 || turn == 270;
        double uw = sideways ? h : w, uh = sideways ? w : h; // upright image size
        for (int i = 0; i + 1 < in.length; i += 2) {
            double x = in[i], y = in[i + 1], px, py;
            if (from == Coordinates2d.IMAGE_PIXELS) { px = x; py = y; }
            else if (from == Coordinates2d.TEXTURE_NORMALIZED) { px = x * w; py = y * h; }
            else {
                if (from == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES) { x = (x + 1) / 2; y = (1 - y) / 2; }
                // Upright pixels turned back to the sensor: the inverse of the clockwise turn.
                double ux = x * uw, uy = y * uh;
                if (turn == 90) { px = uy; py = h - ux; }
                else if (turn == 180) { px = w - ux; py = h - uy; }
                else if (turn == 270) { px = w - uy; py = ux; }
                else { px = ux; py = uy; }
            }
            if (to == Coordinates2d.IMAGE_PIXELS) { x = px; y = py; }
            else if (to == Coordinates2d.TEXTURE_NORMALIZED) { x = px / w; y = py / h; }
            else {
                if (turn == 90) { x = h - py; y = px; }
                else if (turn == 180) { x = w - px; y = h - py; }
                else if (turn == 270) { x = py; y = w - px; }
                else { x = px; y = py; }
                x /= uw; y /= uh;
                if (to == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES) { x = 2 * x - 1; y = 1 - 2 * y; }
            }
            out[i] = (float) x; out[i + 1] = (float) y;
        }
    }
}
