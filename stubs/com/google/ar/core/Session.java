// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** Each update() snapshots ArDevice; there is no camera, texture or tracker behind it. */
public class Session {
    private final Context context;
    private volatile Config config;
    private volatile int displayRotation;

    public Session(Context context) { this.context = context; config = new Config(this); }

    public void configure(Config config) { this.config = config.copy(); }

    public Config getConfig() { return config.copy(); }

    public CameraConfig getCameraConfig() { return new CameraConfig(ArDevice.cameraId); }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return mode == Config.DepthMode.DISABLED || ArDevice.depthSupported;
    }

    public void resume() throws CameraNotAvailableException { checkCamera(); }

    public void pause() {}

    public void close() {}

    // Nothing is drawn into the texture: the stand-in has no camera stream to feed it.
    public void setCameraTextureNames(int[] textureIds) {}

    // Only the rotation matters, because the upright image is stretched over the whole view.
    public void setDisplayGeometry(int rotation, int widthPx, int heightPx) { displayRotation = rotation; }

    public Frame update() throws CameraNotAvailableException {
        checkCamera();
        // Surface.ROTATION_0..270 are the constants 0..3.
        int turn = (sensorOrientation() - 90 * (displayRotation & 3) + 360) % 360;
        return new Frame(SystemClock.elapsedRealtimeNanos(), ArDevice.picture, turn);
    }

    public Anchor createAnchor(Pose pose) { return new Anchor(pose); }

    // The same Plane objects every call: the app keys plane ids by identity.
    @SuppressWarnings("unchecked")
    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> type) {
        return type == Plane.class ? (Collection<T>) new ArrayList<>(ArDevice.planes) : Collections.<T>emptyList();
    }

    private static void checkCamera() throws CameraNotAvailableException {
        if (ArDevice.cameraFault) throw new CameraNotAvailableException("camera fault");
    }

    // Read the way the app reads it, so the app's image rotation and ours agree; 0 when unknown.
    private int sensorOrientation() {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            Integer degrees = manager.getCameraCharacteristics(ArDevice.cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
            return degrees == null ? 0 : degrees;
        } catch (Exception unreadable) {
            return 0;
        }
    }
}
