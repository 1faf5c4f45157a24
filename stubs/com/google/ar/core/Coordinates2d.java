// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

/** The 2-D spaces Frame.transformCoordinates2d converts between; see Frame for how they relate. */
public enum Coordinates2d { IMAGE_PIXELS, OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED, VIEW_NORMALIZED }
