// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.function.Consumer;

/** Answers from ArDevice.availability instead of asking Google Play Services for AR. */
public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        UNKNOWN_ERROR, UNKNOWN_CHECKING, UNKNOWN_TIMED_OUT, UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED, SUPPORTED_APK_TOO_OLD, SUPPORTED_INSTALLED;

        public boolean isSupported() { return name().startsWith("SUPPORTED_"); }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private ArCoreApk() {}

    public static ArCoreApk getInstance() { return INSTANCE; }

    public Availability checkAvailability(Context context) { return ArDevice.availability; }

    /** The real service answers on the UI thread later, never inside this call; so does this. */
    public void checkAvailabilityAsync(Context context, Consumer<Availability> callback) {
        Availability now = ArDevice.availability;
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(now));
    }

    /** The install "happens" at once: a later check reports SUPPORTED_INSTALLED. */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        Availability now = ArDevice.availability;
        if (now == Availability.SUPPORTED_NOT_INSTALLED || now == Availability.SUPPORTED_APK_TOO_OLD) {
            ArDevice.availability = Availability.SUPPORTED_INSTALLED;
            return InstallStatus.INSTALL_REQUESTED;
        }
        if (now == Availability.SUPPORTED_INSTALLED) return InstallStatus.INSTALLED;
        throw new UnsupportedOperationException("ARCore cannot be installed: " + now);
    }
}
