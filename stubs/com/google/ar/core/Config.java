// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

/** Keeps only the focus and flash settings, which the app reads back; the stand-in camera has nothing to drive. */
public class Config {
    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
    public enum FocusMode { FIXED, AUTO }
    public enum DepthMode { DISABLED, AUTOMATIC }
    public enum FlashMode { OFF, TORCH }

    private FocusMode focusMode = FocusMode.FIXED;
    private FlashMode flashMode = FlashMode.OFF;

    public Config(Session session) {}

    // Session keeps its own copy, as the real one does, so later edits need configure() to apply.
    Config copy() {
        return new Config(null).setFocusMode(focusMode).setFlashMode(flashMode);
    }

    public Config setUpdateMode(UpdateMode mode) { return this; }
    public Config setFocusMode(FocusMode mode) { focusMode = mode; return this; }
    public FocusMode getFocusMode() { return focusMode; }
    public Config setDepthMode(DepthMode mode) { return this; }
    public Config setFlashMode(FlashMode mode) { flashMode = mode; return this; }
    public FlashMode getFlashMode() { return flashMode; }
}
