// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

/** What Session.getAllTrackables can list; only planes exist here. */
public interface Trackable {
    TrackingState getTrackingState();
}
