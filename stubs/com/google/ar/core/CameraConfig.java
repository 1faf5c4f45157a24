// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

public class CameraConfig {
    private final String cameraId;

    CameraConfig(String cameraId) { this.cameraId = cameraId; }

    /** The camera2 id, which the app looks up in CameraManager for orientation, flash and focus. */
    public String getCameraId() { return cameraId; }
}
