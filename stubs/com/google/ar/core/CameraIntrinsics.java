// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

/** A plain pinhole for the sensor image: focal length W pixels (about 53 degrees across), centred. */
public class CameraIntrinsics {
    private final int width, height;

    CameraIntrinsics(int width, int height) { this.width = width; this.height = height; }

    public float[] getFocalLength() { return new float[] {width, width}; }
    public float[] getPrincipalPoint() { return new float[] {width / 2f, height / 2f}; }
    public int[] getImageDimensions() { return new int[] {width, height}; }
}
