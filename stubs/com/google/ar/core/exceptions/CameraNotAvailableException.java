// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException(String message) { super(message); }
}
