// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

/** The camera as it was when its Frame was taken. */
public class Camera {
    private final Pose pose; private final TrackingState tracking;
    private final TrackingFailureReason failureReason; private final CameraIntrinsics intrinsics;

    Camera(Pose pose, TrackingState tracking, TrackingFailureReason failureReason, CameraIntrinsics intrinsics) {
        this.pose = pose; this.tracking = tracking; this.failureReason = failureReason; this.intrinsics = intrinsics;
    }

    public Pose getPose() { return pose; }
    public TrackingState getTrackingState() { return tracking; }
    public TrackingFailureReason getTrackingFailureReason() { return failureReason; }
    public CameraIntrinsics getImageIntrinsics() { return intrinsics; }
}
