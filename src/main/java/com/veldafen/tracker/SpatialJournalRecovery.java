/*
 * Checks leftover journals of newline-delimited JSON rows and closes unfinished ones by appending
 * a synthetic session_end row. Both autoEligible and seal rely on completed, which parses only the
 * last row found in a file's final 2048 bytes. seal reads the whole file, checks the start row and
 * every later row, and counts track, barcode and capture_link rows. It then appends and syncs the
 * end marker, and for v7 journals hands the terminal state to SpatialOuting.remember. Any
 * exception makes each method return false.
 */
package com.veldafen.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class SpatialJournalRecovery {
    /**
     * Passes only a file that already ends in session_end and is at most 4,500,000 bytes. v3 and
     * v4 start rows pass without an owner check, v5 to v7 need a matching owner token, and any
     * other version fails.
     */
    static boolean autoEligible(File pending, String currentToken) {
        if (!completed(pending) || pending.length() > 4_500_000) return false;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pending), StandardCharsets.UTF_8))) {
            JSONObject start = new JSONObject(in.readLine());
            String version = start.optString("consentVersion");
            if ("spatial-pilot-android-v3".equals(version) || "spatial-pilot-android-v4".equals(version)) return true;
            if (!"spatial-pilot-android-v5".equals(version) && !"spatial-pilot-android-v6".equals(version)
                    && !"spatial-pilot-android-v7".equals(version)) return false;
            // The token must be exactly 32 lowercase hex characters and equal the start row's
            // ownerToken, so a null or uppercase token fails.
            return currentToken != null && currentToken.matches("[0-9a-f]{32}")
                    && currentToken.equals(start.optString("ownerToken"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs a file of 2 to 4,500,000 bytes whose first row is a v5, v6 or v7 session_start. Every
     * row is validated before anything is written, so a rejected file is left unchanged.
     */
    static boolean seal(File file, String endedAt) {
        if (!file.isFile() || file.length() < 2 || file.length() > 4_500_000) return false;
        try (FileInputStream in = new FileInputStream(file); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = in.read(buffer)) != -1; ) raw.write(buffer, 0, read);
            String content = new String(raw.toByteArray(), StandardCharsets.UTF_8);
            // A file not ending in a newline may have a torn last row, so it is rejected rather
            // than repaired.
            if (!content.endsWith("\n")) return false;
            // trim drops the final newline so split leaves no empty last element. A blank line in
            // the middle still yields an empty string, which fails to parse.
            String[] lines = content.trim().split("\n");
            JSONObject start = new JSONObject(lines[0]);
            if (!"session_start".equals(start.optString("type"))
                    || (!"spatial-pilot-android-v5".equals(start.optString("consentVersion"))
                    && !"spatial-pilot-android-v6".equals(start.optString("consentVersion"))
                    && !"spatial-pilot-android-v7".equals(start.optString("consentVersion")))) return false;
            String sessionId = start.getString("sessionId");
            // Starting previous at -1 lets the first row carry elapsedNs 0. lastNs stays 0 when
            // the start row is the only row.
            long previous = -1, lastNs = 0;
            int trackPoints = 0, barcodes = 0, linkedCaptures = 0;
            for (int i = 1; i < lines.length; i++) {
                JSONObject row = new JSONObject(lines[i]);
                if (!sessionId.equals(row.getString("sessionId"))) return false;
                long ns = row.getLong("elapsedNs");
                // Equal timestamps are allowed; only a decrease rejects the file.
                if (ns < previous) return false;
                previous = ns;
                lastNs = ns;
                String type = row.getString("type");
                switch (type) {
                    case "track":
                        trackPoints++;
                        // The seq of track rows must run 1, 2, 3 in file order. For example, rows
                        // with seq 1, 2, 4 fail on the third row. Barcode rows keep their own
                        // separate count.
                        if (row.getInt("seq") != trackPoints) return false;
                        break;
                    case "barcode":
                        barcodes++;
                        if (row.getInt("seq") != barcodes) return false;
                        break;
                    case "reference":
                        // Reference rows are accepted only in v6 and v7 journals.
                        if (!"spatial-pilot-android-v6".equals(start.optString("consentVersion"))
                                && !"spatial-pilot-android-v7".equals(start.optString("consentVersion"))) return false;
                        break;
                    case "capture_link":
                        linkedCaptures++;
                        break;
                    case "landmark":
                    case "error":
                    case "health":
                    case "camera_config":
                    case "gap":
                    case "plane":
                        break;
                    // session_end is not a listed type, so a journal that is already sealed fails
                    // here and is never given a second end row.
                    default: return false;
                }
            }
            // Clamps a negative last elapsedNs to 0, which the monotonic check would otherwise
            // allow through from the -1 start.
            long captureEnd = Math.max(0, lastNs);
            JSONObject marker = new JSONObject();
            marker.put("type", "session_end");
            marker.put("sessionId", sessionId);
            marker.put("elapsedNs", captureEnd);
            marker.put("endedAt", endedAt);
            marker.put("reason", "interrupted");
            marker.put("trackPoints", trackPoints);
            marker.put("barcodes", barcodes);
            marker.put("linkedCaptures", linkedCaptures);
            if ("spatial-pilot-android-v7".equals(start.optString("consentVersion"))) {
                // Converts the relative end into the capture clock: captureStartNs 5,000,000,000
                // plus captureEnd 1,200,000,000 gives 6,200,000,000. A missing captureStartNs
                // throws here, before anything is appended.
                marker.put("captureEndNs", start.getLong("captureStartNs") + captureEnd);
            }
            // The file is opened in append mode, and the sync forces the marker to storage before
            // true is returned.
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write((marker.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            // The cursor is written only after the marker is durable. remember swallows its own
            // failures, so the result still reports only the seal.
            if ("spatial-pilot-android-v7".equals(start.optString("consentVersion"))) {
                SpatialOuting.remember(file.getParentFile(), start, "interrupted",
                        marker.getLong("captureEndNs"), endedAt);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads at most the last 2048 bytes (a 500-byte file is read from offset 0) and parses the
     * text after the final newline. A last row longer than the window starts mid-row, fails to
     * parse and yields false.
     */
    static boolean completed(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            int read = (int) Math.min(file.length(), 2048);
            in.seek(file.length() - read);
            byte[] bytes = new byte[read];
            in.readFully(bytes);
            String tail = new String(bytes, StandardCharsets.UTF_8).trim();
            tail = tail.substring(tail.lastIndexOf('\n') + 1);
            return "session_end".equals(new JSONObject(tail).optString("type"));
        } catch (Exception e) {
            return false;
        }
    }
}
