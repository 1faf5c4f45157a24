/*
 * Turns per-frame ARCore camera poses into a map frame that stays continuous across anchors. It
 * anchors at the camera position and re-anchors once the camera is more than RANGE_METRES away
 * horizontally. The transform from each new anchor is folded into anchorToMap, so map coordinates
 * carry on unchanged. update() returns a map pose only after SETTLE_NS of uninterrupted tracking
 * and while no reset is latched. Tracking loss, a stopped anchor or a pose jump calls
 * interrupted(), which restarts settling. A stopped anchor or a pose jump also latches resetNeeded
 * until reset(). takeChange() reports each new anchor once.
 */
package com.veldafen.tracker;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

final class SpatialAnchorFrame {
    static final long SETTLE_NS = 2_000_000_000L; static final double RANGE_METRES = 6.0;
    private Anchor anchor; private Pose anchorToMap = Pose.IDENTITY; private int sequence;
    private long lastTimestamp,lastNs,stableFrom; private double distance;
    private Pose lastCamera; private Change change; private boolean resetNeeded;
    private String resetReason = "anchor_unavailable";

    Pose update(Session session, Camera camera, long timestamp, long nowNs) {
        if (camera.getTrackingState() != TrackingState.TRACKING || timestamp <= 0) { interrupted(); return null; }
        // A repeated frame timestamp must not count toward stability.
        if (timestamp == lastTimestamp) return null; lastTimestamp = timestamp;
        // A stopped anchor cannot recover, so a reset is latched.
        if (anchor != null && anchor.getTrackingState() == TrackingState.STOPPED) { resetNeeded = true; resetReason = "anchor_unavailable"; interrupted(); return null; }
        if (anchor == null) {
            // Anchor at the camera position, without its rotation.
            anchor = session.createAnchor(Pose.makeTranslation(camera.getPose().getTranslation()));
            // The first anchor defines the map frame; its Change has no previous id.
            anchorToMap = Pose.IDENTITY; change = new Change("anchor-" + (++sequence), null, Pose.IDENTITY);
        }
        if (anchor.getTrackingState() != TrackingState.TRACKING) { interrupted(); return null; }
        // The camera pose is expressed relative to the anchor, for the range check.
        Pose localCamera = anchor.getPose().inverse().compose(camera.getPose());
        Pose mapCamera = mapPose(anchorToMap, anchor.getPose(), camera.getPose());
        float[] translation = mapCamera.getTranslation();
        // Jumps are checked only against a sample taken less than SETTLE_NS ago.
        if (lastCamera != null && lastNs > 0 && nowNs > lastNs && nowNs - lastNs < SETTLE_NS) {
            float[] previous = lastCamera.getTranslation();
            // Horizontal distance only, from x and z; vertical motion is ignored.
            double jump = Math.hypot(translation[0] - previous[0], translation[2] - previous[2]);
            // Allow a 0.75 m floor and motion up to 3 m/s.
            double elapsed = (nowNs - lastNs) / 1_000_000_000.0;
            // For example, 0.1 s gives a limit of max(0.75, 0.3) = 0.75 m, and 0.5 s gives 1.5 m.
            if (jump > Math.max(0.75, elapsed * 3.0)) {
                resetNeeded = true; resetReason = "pose_jump"; interrupted(); return null;
            }
        }
        lastCamera = mapCamera;
        lastNs = nowNs;
        float[] local = localCamera.getTranslation(); distance = Math.hypot(local[0], local[2]);
        if (distance > RANGE_METRES) {
            // Re-anchor at the camera position once it leaves range, carrying the map transform over.
            Anchor previous = anchor; Anchor replacement = session.createAnchor(Pose.makeTranslation(camera.getPose().getTranslation()));
            // If the new anchor is not tracking, it is detached and the old anchor is kept.
            if (replacement.getTrackingState() != TrackingState.TRACKING) { replacement.detach(); interrupted(); return null; }
            Pose transition = previous.getPose().inverse().compose(replacement.getPose()); String oldId = id();
            // Composing the transition keeps the map pose of every point unchanged under the new
            // anchor.
            anchorToMap = anchorToMap.compose(transition); anchor = replacement;
            change = new Change("anchor-" + (++sequence), oldId, transition);
            // The map pose is recomputed against the new anchor.
            previous.detach(); distance = 0; mapCamera = anchorToMap.compose(anchor.getPose().inverse().compose(camera.getPose()));
        }
        // Returns null while resetNeeded is latched, even once settled.
        return settled(nowNs) && !resetNeeded ? mapCamera : null;
    }

    static Pose mapPose(Pose anchorToMap, Pose anchor, Pose camera) {
        return anchorToMap.compose(anchor.inverse().compose(camera));
    }

    /**
     * The first call after an interruption starts the clock. nowNs >= stableFrom rejects a clock
     * that runs backwards.
     */
    boolean settled(long nowNs) { if (stableFrom == 0) stableFrom = nowNs; return nowNs >= stableFrom && nowNs - stableFrom >= SETTLE_NS; }
    String id() { return sequence > 0 ? "anchor-" + sequence : null; }
    double distance() { return distance; }
    boolean resetNeeded() { return resetNeeded; }
    String resetReason() { return resetReason; }
    Change takeChange() { Change emitted = change; change = null; return emitted; }

    /**
     * The input is composed with the inverse anchor pose and then anchorToMap, so it is read as a
     * point in session coordinates. Returns null without a tracking anchor.
     */
    float[] toMapPoint(float[] local) {
        return anchor != null && anchor.getTrackingState() == TrackingState.TRACKING ?
                anchorToMap.compose(anchor.getPose().inverse()).transformPoint(local) : null;
    }

    void interrupted() { stableFrom = 0; lastCamera = null; lastNs = 0; }
    /**
     * Detach errors are ignored. The sequence restarts, so the next anchor is anchor-1 again.
     */
    void reset() { if (anchor != null) try { anchor.detach(); } catch (Exception ignored) {} anchor = null; anchorToMap = Pose.IDENTITY;
        sequence = 0; change = null; resetNeeded = false; lastTimestamp = 0; distance = 0; interrupted(); }

    /**
     * relative is the new anchor's pose in the previous anchor's frame, or identity for the first
     * anchor.
     */
    static final class Change {
        final String id, previousId; final Pose relative;
        Change(String id, String previousId, Pose relative) {
            this.id = id; this.previousId = previousId; this.relative = relative;
        }
    }
}
