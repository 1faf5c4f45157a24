// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

import android.graphics.Bitmap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The simulated phone: the start program and tests set these fields, and the stand-in reads them
 * live. Volatile (and a copy-on-write plane list) because the GL thread reads what the test thread writes.
 */
public final class ArDevice {
    public static volatile ArCoreApk.Availability availability;
    public static volatile boolean depthSupported;
    public static volatile String cameraId;
    /** The camera's pose in the world, reported by every later frame. */
    public static volatile Pose pose;
    public static volatile TrackingState tracking;
    public static volatile TrackingFailureReason failureReason;
    /** The camera picture as the sensor delivers it (before the turn R); null: no image yet. */
    public static volatile Bitmap picture;
    /** When set, Session.resume and Session.update throw CameraNotAvailableException. */
    public static volatile boolean cameraFault;
    public static final List<Plane> planes = new CopyOnWriteArrayList<>();

    static { reset(); }

    private ArDevice() {}

    public static void reset() {
        availability = ArCoreApk.Availability.SUPPORTED_INSTALLED; depthSupported = false; cameraId = "0";
        pose = Pose.IDENTITY; tracking = TrackingState.TRACKING; failureReason = TrackingFailureReason.NONE;
        picture = null; cameraFault = false; planes.clear();
    }

    /** Plane-local y is the normal, so a wall's centre pose turns y to horizontal; x,z span the wall. */
    public static Plane addVerticalPlane(Pose center, float extentX, float extentZ) {
        Plane plane = new Plane(Plane.Type.VERTICAL, center, extentX, extentZ);
        planes.add(plane);
        return plane;
    }
}
