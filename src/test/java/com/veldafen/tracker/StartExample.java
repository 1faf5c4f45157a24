/*
 * Drives the app from a script: main stores the input path in a system property and runs the run
 * test through JUnit under Robolectric, exiting 0 only if it passes. run reads the file line by
 * line, each non-blank line a JSON object of actions for the Host. The camera and pose helpers
 * write the simulated ArDevice fields that later frames read. data fills "$name" strings from the
 * host's latest values before a call.
 */
package com.veldafen.tracker;

import android.graphics.BitmapFactory;

import com.getcapacitor.JSObject;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.ArDevice;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric and plays one host action per line of the
 * JSON file named on the command line, printing what comes back. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    public static void main(String[] args) {
        // A system property carries the path because JUnitCore creates the test instance itself
        // and hands it no arguments; with no argument, args[0] throws
        // ArrayIndexOutOfBoundsException.
        System.setProperty("start.input", args[0]);
        Result result = new JUnitCore().run(StartExample.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.input")))) {
            if (line.isBlank()) continue;
            JSONObject action = new JSONObject(line);
            // Keys in one line are handled in this fixed order, not the order written: call,
            // permission, camera, frames, tap, back, wait. So {"frames":2,"camera":{...}} still
            // sets the camera before the frames run.
            if (action.has("call")) host.call(action.getString("call"), data(host, action.optJSONObject("data")));
            if (action.has("permission")) host.answerPermission("grant".equals(action.getString("permission")));
            if (action.has("camera")) camera(action.getJSONObject("camera"));
            if (action.has("frames")) host.frames(action.getInt("frames"));
            if (action.has("tap")) {
                // An array taps at x, y; a string names a control, and a false return prints a
                // note instead of failing the run.
                if (action.get("tap") instanceof JSONArray at) host.tapAt((float) at.getDouble(0), (float) at.getDouble(1));
                else if (!host.tap(action.getString("tap"))) System.out.println("no control: " + action.get("tap"));
            }
            if (action.has("back")) host.back();
            if (action.has("wait")) host.waitMs(action.getLong("wait"));
        }
    }

    /** The page fills "$name" from the latest value under name in any event or call result it received. */
    private static JSObject data(Host host, JSONObject given) throws Exception {
        JSObject data = new JSObject(given == null ? "{}" : given.toString());
        // Keys are read from given, and a null given yields a null iterator, so the loop does not
        // run.
        for (Iterator<String> keys = given == null ? null : given.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            // For example, if latest maps id to 7, {"target":"$id"} becomes {"target":7}.
            if (data.opt(key) instanceof String value && value.startsWith("$"))
                data.put(key, host.latest.get(value.substring(1)));
        }
        return data;
    }

    /** What the camera sees: pose [x, y, z] or with a quaternion [x, y, z, qx, qy, qz, qw]. */
    private static void camera(JSONObject camera) throws Exception {
        if (camera.has("pose")) ArDevice.pose = pose(camera.getJSONArray("pose"));
        // Upper-casing lets "paused" select PAUSED; an unknown name throws
        // IllegalArgumentException.
        if (camera.has("tracking")) ArDevice.tracking = TrackingState.valueOf(camera.getString("tracking").toUpperCase(Locale.ROOT));
        if (camera.has("failure"))
            ArDevice.failureReason = TrackingFailureReason.valueOf(camera.getString("failure").toUpperCase(Locale.ROOT));
        if (camera.has("picture"))
            ArDevice.picture = camera.isNull("picture") ? null : BitmapFactory.decodeFile(camera.getString("picture"));
        if (camera.has("arcore"))
            ArDevice.availability = ArCoreApk.Availability.valueOf(camera.getString("arcore").toUpperCase(Locale.ROOT));
        if (camera.has("depth")) ArDevice.depthSupported = camera.getBoolean("depth");
        if (camera.has("fault")) ArDevice.cameraFault = camera.getBoolean("fault");
        if (camera.has("walls")) {
            ArDevice.planes.clear();
            JSONArray walls = camera.getJSONArray("walls");
            for (int i = 0; i < walls.length(); i++) {
                JSONArray wall = walls.getJSONArray(i);
                // Each wall is [x, y, z, qx, qy, qz, qw, extentX, extentZ], so it needs all nine
                // numbers.
                ArDevice.addVerticalPlane(pose(wall), (float) wall.getDouble(7), (float) wall.getDouble(8));
            }
        }
    }

    /** [x, y, z] or with a quaternion [x, y, z, qx, qy, qz, qw, ...]. */
    private static Pose pose(JSONArray p) throws Exception {
        // Fewer than seven numbers give the identity rotation (0, 0, 0, 1). Numbers past the
        // seventh are ignored, which lets a wall array serve as its own pose.
        float[] q = p.length() >= 7 ? new float[] {(float) p.getDouble(3), (float) p.getDouble(4),
                (float) p.getDouble(5), (float) p.getDouble(6)} : new float[] {0, 0, 0, 1};
        return new Pose(new float[] {(float) p.getDouble(0), (float) p.getDouble(1), (float) p.getDouble(2)}, q);
    }
}
