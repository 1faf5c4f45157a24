// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

/** Holds still in the world: its pose never changes, only whether it is tracked. */
public class Anchor {
    private final Pose pose;
    private volatile boolean detached;

    Anchor(Pose pose) { this.pose = pose; }

    public Pose getPose() { return pose; }

    public TrackingState getTrackingState() {
        if (detached) return TrackingState.STOPPED;
        return ArDevice.tracking == TrackingState.TRACKING ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    public void detach() { detached = true; }
}
