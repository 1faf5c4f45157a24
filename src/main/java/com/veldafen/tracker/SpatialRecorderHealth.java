/*
 * Records the monotonic times of the last camera frame, tracked pose and saved row, and reduces
 * them with caller flags to one state string and ages in milliseconds. resumed clears the times
 * but keeps the frame and pose counters. All access is synchronized.
 */
package com.veldafen.tracker;

final class SpatialRecorderHealth {
    static final long FRESH_NS = 2_000_000_000L;

    static final class Snapshot {
        final String state;
        final long frameAgeMs, poseAgeMs, savedAgeMs, frames, poses;

        Snapshot(String state, long frameAgeMs, long poseAgeMs, long savedAgeMs,
                 long frames, long poses) {
            this.state = state;
            this.frameAgeMs = frameAgeMs;
            this.poseAgeMs = poseAgeMs;
            this.savedAgeMs = savedAgeMs;
            this.frames = frames;
            this.poses = poses;
        }
    }

    /**
     * A zero time means the event has not been seen since the last resume.
     */
    private long cameraNs, poseNs, savedNs, startedNs, lastCameraTs;
    private long frames, poses;
    private boolean tracking;

    synchronized void resumed(long nowNs) {
        cameraNs = poseNs = savedNs = lastCameraTs = 0;
        tracking = false;
        startedNs = nowNs;
    }

    synchronized boolean frame(long timestamp, long nowNs, boolean tracked) {
        tracking = tracked;
        // The tracking flag updates even for a zero or repeated timestamp, but such a frame is not
        // counted.
        if (timestamp == 0 || timestamp == lastCameraTs) return false;
        lastCameraTs = timestamp;
        cameraNs = nowNs;
        frames++;
        if (tracked) {
            poseNs = nowNs;
            poses++;
        }
        return true;
    }

    synchronized void recorded(long nowNs) { savedNs = nowNs; }

    synchronized Snapshot snapshot(long nowNs, boolean stopped, boolean foreground,
                                   boolean renderer, boolean bridgeGate) {
        // The first matching check wins. For example, a frame and a pose 1 s old with the last
        // save 3 s old give recording_stalled. Without any frame, the first 2 s after resume
        // report starting.
        String state;
        if (stopped) state = "stopped";
        else if (!foreground) state = "background";
        else if (bridgeGate) state = "bridge_paused";
        else if (!renderer) state = "camera_paused";
        else if (cameraNs == 0) state = nowNs - startedNs <= FRESH_NS ? "starting" : "camera_stalled";
        else if (nowNs - cameraNs > FRESH_NS) state = "camera_stalled";
        else if (!tracking || poseNs == 0 || nowNs - poseNs > FRESH_NS)
            state = "tracking_lost";
        else if (savedNs == 0 || nowNs - savedNs > FRESH_NS) state = "recording_stalled";
        else state = "live";
        return new Snapshot(
                state,
                age(nowNs, cameraNs),
                age(nowNs, poseNs),
                age(nowNs, savedNs),
                frames,
                poses
        );
    }

    private static long age(long nowNs, long eventNs) {
        // Returns -1 when never seen and floors a negative difference to 0.
        return eventNs == 0 ? -1 : Math.max(0, (nowNs - eventNs) / 1_000_000);
    }
}
