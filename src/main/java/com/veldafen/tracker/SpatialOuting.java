/*
 * Carries continuity fields across consecutive journal sessions of one outing: visit id, chunk
 * sequence, reference generation, predecessor session and break reason. header stamps these onto a
 * session_start row, and next advances them when a session ends. remember persists a session's
 * terminal state to a cursor file through a synced temporary file and a rename. resume reads that
 * cursor back and continues the visit only when owner, location, store and timing all match;
 * otherwise it returns a fresh outing.
 */
package com.veldafen.tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

final class SpatialOuting {
    /**
     * A new outing gets a random visit id, chunk 0 and reference generation 1.
     */
    String visitId = UUID.randomUUID().toString();
    int chunkSeq = 0, generation = 1;
    String predecessorId = null, breakReason = "outing_start";

    /**
     * Matches only the exact listed strings; null or any other reason returns false.
     */
    static boolean breaksReference(String reason) {
        return Arrays.asList("tracking_lost", "frame_gap", "background", "bridge_pause",
                "camera_restarting", "reference_reset", "pose_jump", "anchor_unavailable").contains(reason);
    }

    /**
     * From chunk 2 and generation 3, next(id, "frame_gap") gives chunk 3 and generation 4, while
     * "checkpoint" gives chunk 3 and generation 3.
     */
    void next(String previousSession, String reason) {
        predecessorId = previousSession;
        chunkSeq++;
        breakReason = reason;
        // A checkpoint keeps the current reference generation.
        if (!"checkpoint".equals(reason)) generation++;
    }

    /**
     * Mutates start in place. A null predecessor is written as JSON null so the key is always
     * present, but storeId is omitted when null.
     */
    void header(JSONObject start, long captureStartNs, String activeStoreId) throws Exception {
        start.put("continuityVersion", "outing-v1");
        start.put("chunkSeq", chunkSeq);
        start.put("predecessorId", predecessorId == null ? JSONObject.NULL : predecessorId);
        start.put("captureStartNs", captureStartNs);
        start.put("referenceGeneration", generation);
        start.put("breakReason", breakReason);
        if (activeStoreId != null) start.put("storeId", activeStoreId);
    }

    /**
     * Accepts only UTC timestamps ending in Z, with or without three fractional digits.
     * Non-lenient parsing rejects out-of-range fields instead of rolling them over.
     */
    private static long millis(String isoTime) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(
                isoTime.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'",
                Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format.parse(isoTime).getTime();
    }

    private static String read(File file) throws Exception {
        // The 10,000-byte cap bounds memory before the whole cursor is read.
        if (file.length() > 10_000) throw new IOException("oversized continuity cursor");
        try (FileInputStream in = new FileInputStream(file); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) != -1; ) raw.write(buffer, 0, read);
            return new String(raw.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The cursor sits in the parent of dir, beside the journal directory, not inside it.
     */
    static File cursor(File dir) { return new File(dir.getParentFile(), "spatial-outing.json"); }

    /**
     * Static synchronization serialises cursor writes within this process. A cursor with a later
     * startedAt is kept, while an unreadable one is overwritten. The temporary file is synced,
     * then renamed over the cursor, so readers see either the old or the new content. All errors
     * are swallowed, and the finally block removes any leftover temporary file.
     */
    static synchronized void remember(File dir, JSONObject start, String reason, long captureEndNs, String endedAt) {
        File tmp = new File(cursor(dir).getPath() + ".tmp");
        try {
            File current = cursor(dir);
            try {
                // An equal startedAt does not return here, so the same session may rewrite its own
                // cursor.
                if (current.isFile() && millis(new JSONObject(read(current)).getString("startedAt")) > millis(start.getString("startedAt"))) return;
            } catch (Exception ignored) {}
            // Copying through toString leaves the caller's start row unmodified.
            JSONObject row = new JSONObject(start.toString());
            row.put("terminalReason", reason);
            row.put("captureEndNs", captureEndNs);
            row.put("endedAt", endedAt);
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(row.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            if (!tmp.renameTo(current)) tmp.delete();
        } catch (Exception e) {
            if (tmp.exists()) tmp.delete();
        } finally {
            if (tmp.exists()) tmp.delete();
        }
    }

    /**
     * Continues the previous visit only for a v7 cursor with matching owner, location and store
     * that ended as interrupted or activity_destroyed. Any missing field or parse failure leaves
     * the fresh outing.
     */
    static SpatialOuting resume(File dir, String owner, String testLocationId, String expectedStoreId,
                                long regionCaptureStartNs, long regionStartedAtMs) {
        SpatialOuting outing = new SpatialOuting();
        try {
            JSONObject cursor = new JSONObject(read(cursor(dir)));
            String reason = cursor.optString("terminalReason");
            // Compares wall-clock minus monotonic offsets. Starting at 1,000,000 ms with capture
            // at 400,000 ms gives 600,000; a cursor with 900,000 ms and 300,000 ms also gives
            // 600,000, so the skew is 0.
            long startSkewMs = Math.abs(regionStartedAtMs - regionCaptureStartNs / 1_000_000
                    - (millis(cursor.getString("startedAt")) - cursor.getLong("captureStartNs") / 1_000_000));
            // Must be between 0 and 30 minutes on the wall clock; the monotonic gap below must be
            // non-negative and at most 1.8e12 ns, also 30 minutes.
            long ageMs = regionStartedAtMs - millis(cursor.getString("endedAt"));
            if ("spatial-pilot-android-v7".equals(cursor.optString("consentVersion"))
                    && Objects.equals(owner, cursor.optString("ownerToken", null))
                    && Objects.equals(testLocationId, cursor.optString("testLocationId", null))
                    && Objects.equals(expectedStoreId, cursor.optString("storeId", null))
                    && ("interrupted".equals(reason) || "activity_destroyed".equals(reason))
                    && startSkewMs <= 60_000 && ageMs >= 0 && ageMs <= 30 * 60_000
                    && regionCaptureStartNs >= cursor.getLong("captureEndNs")
                    && regionCaptureStartNs - cursor.getLong("captureEndNs") <= 30L * 60_000_000_000L) {
                outing.visitId = cursor.getString("visitId");
                outing.chunkSeq = cursor.getInt("chunkSeq");
                outing.generation = cursor.getInt("referenceGeneration");
                // Advancing with app_restart bumps the chunk and the generation and records the
                // old session as predecessor.
                outing.next(cursor.getString("sessionId"), "app_restart");
            }
        } catch (Exception ignored) {}
        return outing;
    }
}
