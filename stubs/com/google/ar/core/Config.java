// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

/** Only records the settings: the stand-in camera has no focus, depth or torch to drive. */
public class Config {
    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
    public enum FocusMode { FIXED, AUTO }
    public enum DepthMode { DISABLED, AUTOMATIC }
    public enum FlashMode { OFF, TORCH }

    private UpdateMode updateMode = UpdateMode.BLOCKING;
    private FocusMode focusMode = FocusMode.FIXED;
    private DepthMode depthMode = DepthMode.DISABLED;
    private FlashMode flashMode = FlashMode.OFF;

    public Config(Session session) {}

    // Session keeps its own copy, as the real one does, so later edits need configure() to apply.
    Config copy() {
        return new Config(null).setUpdateMode(updateMode).setFocusMode(focusMode).setDepthMode(depthMode).setFlashMode(flashMode);
    }

    public Config setUpdateMode(UpdateMode mode) { updateMode = mode; return this; }
    public Config setFocusMode(FocusMode mode) { focusMode = mode; return this; }
    public FocusMode getFocusMode() { return focusMode; }
    public Config setDepthMode(DepthMode mode) { depthMode = mode; return this; }
    public Config setFlashMode(FlashMode mode) { flashMode = mode; return this; }
    public FlashMode getFlashMode() { return flashMode; }
}
