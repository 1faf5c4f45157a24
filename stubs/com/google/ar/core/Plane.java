// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

import java.nio.FloatBuffer;

/** A fixed rectangle made by ArDevice; it never grows, merges or moves. */
public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private final Type type; private final Pose center; private final float extentX, extentZ;

    Plane(Type type, Pose center, float extentX, float extentZ) {
        this.type = type; this.center = center; this.extentX = extentX; this.extentZ = extentZ;
    }

    public Type getType() { return type; }
    public TrackingState getTrackingState() { return ArDevice.tracking; }
    public Plane getSubsumedBy() { return null; }
    public float getExtentX() { return extentX; }
    public Pose getCenterPose() { return center; }

    /** The rectangle's corners as x,z pairs in the plane's own frame, going round it. */
    public FloatBuffer getPolygon() {
        float x = extentX / 2, z = extentZ / 2;
        return FloatBuffer.wrap(new float[] {x, z, x, -z, -x, -z, -x, z});
    }
}
