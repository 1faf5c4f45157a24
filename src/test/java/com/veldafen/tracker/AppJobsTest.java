/*
 * Exercises the app's startup housekeeping and its page-facing plugin calls under Robolectric:
 * expiry and recovery of stored journals, device and storage reports, camera preparation, reading
 * and deleting local journals, and the personal-screen blackout. Helpers write newline-delimited
 * JSON journals into the no-backup spatial-mapping directory and back-date their modification
 * times before a Host is built. That order matters because the Host constructor launches
 * MainActivity, and the launch runs the sweep the first test checks. Each test then reaches the
 * plugin only through Host calls, simulated taps and clock advances, and reads results from the
 * returned answers and from the files.
 */
package com.veldafen.tracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.google.ar.core.ArCoreApk.Availability;
import com.google.ar.core.ArDevice;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Four distinct session ids in UUID form, each naming one journal file as the id plus .jsonl.
     */
    static final String A = "11111111-1111-4111-8111-111111111111", B = "22222222-2222-4222-8222-222222222222",
            C = "33333333-3333-4333-9333-333333333333", D = "44444444-4444-4444-a444-444444444444";
    /**
     * A 32-character lowercase hex owner token written into every header that start builds; tests
     * derive other owners from it by replacing or upper-casing characters.
     */
    static final String OWNER = "0123456789abcdef0123456789abcdef";
    /**
     * One day in milliseconds. Journals aged 8 * DAY (192 hours) are past the 168-hour retention
     * the availability report states, so the app treats them as expired.
     */
    static final long DAY = 86_400_000L;

    /**
     * The directory the app keeps journals in, as the recovery and deletion asserts show;
     * MappingJobsTest reads session files from here too.
     */
    static File dir() { return new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "spatial-mapping"); }

    /**
     * Writes exactly the bytes given, with no newline added, so a caller can produce a torn last
     * line. The expiry sweep reads the back-dated modification time, and the assertion makes a
     * failed setLastModified fail here rather than surface later as a puzzling expiry miss.
     */
    static File write(String id, long ageMs, String content) throws Exception {
        File file = new File(dir(), id + ".jsonl");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(UTF_8));
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageMs));
        return file;
    }

    /**
     * Joins the rows and ends the last one with a newline, so every line of the journal is
     * complete.
     */
    static File journal(String id, long ageMs, String... rows) throws Exception {
        return write(id, ageMs, String.join("\n", rows) + "\n");
    }

    /**
     * Builds a session_start header. v becomes the suffix of consentVersion, and more is spliced
     * in raw before the closing brace, so it must be empty or begin with a comma.
     */
    static String start(int v, String id, String more) {
        return "{\"type\":\"session_start\",\"sessionId\":\"" + id + "\",\"consentVersion\":\"spatial-pilot-android-v" + v
                + "\",\"startedAt\":\"2026-01-01T00:00:00.000Z\",\"ownerToken\":\"" + OWNER + "\"" + more + "}";
    }

    /**
     * Builds a body row of the given type; ns fills elapsedNs, and more follows the same
     * comma-first rule as in start.
     */
    static String row(String type, String id, long ns, String more) {
        return "{\"type\":\"" + type + "\",\"sessionId\":\"" + id + "\",\"elapsedNs\":" + ns + more + "}";
    }

    /**
     * A closing row at elapsedNs 9, used wherever a test needs a finished journal.
     */
    static String end(String id) { return row("session_end", id, 9, ""); }

    static String text(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), UTF_8); }

    /**
     * Locates the blackout overlay in MainActivity's window by its accessibility description; the
     * first test asserts it exists right after launch.
     */
    static View cover(Host host) { return find(host.main.get().getWindow().getDecorView()); }

    /**
     * Depth-first search that returns the first match. A view without a description becomes the
     * string null through String.valueOf and never matches.
     */
    static View find(View view) {
        if ("Double tap to return".contentEquals(String.valueOf(view.getContentDescription()))) return view;
        View found = null;
        if (view instanceof ViewGroup group) for (int i = 0; found == null && i < group.getChildCount(); i++) found = find(group.getChildAt(i));
        return found;
    }

    /**
     * The screen counts as blacked out only while the overlay is VISIBLE.
     */
    static boolean black(Host host) { return cover(host).getVisibility() == View.VISIBLE; }

    @Test
    public void startLoadsCoverPurgesExpiredAndSealsInterruptedJournals() throws Exception {
        // Seeds four journals before launch: an expired one, a v7 learning journal cut off after
        // two tracks, a v5 journal cut off after a barcode, and one whose last line lacks its
        // newline.
        File old = journal(A, 8 * DAY, start(3, A, ""), end(A));
        File v7 = journal(B, 0, start(7, B, ",\"captureStartNs\":5000000000"),
                row("track", B, 1_000_000_000L, ",\"seq\":1"), row("track", B, 2_000_000_000L, ",\"seq\":2"));
        File v5 = journal(C, 0, start(5, C, ""), row("barcode", C, 3, ",\"seq\":1"));
        // The missing trailing newline makes the final line look torn, and the last assertion
        // requires this file to come back byte for byte unchanged.
        String cut = start(7, D, ",\"captureStartNs\":1") + "\n" + row("track", D, 1, ",\"seq\":1");
        File torn = write(D, 0, cut);
        // Building the Host launches MainActivity, which runs the purge and sealing pass before
        // any assertion below.
        Host host = new Host(line -> {});
        assertNotNull(cover(host));
        assertFalse(black(host));
        assertFalse(old.exists());
        // The sealing marker is appended as the new last line.
        String[] lines = text(v7).split("\n");
        JSONObject marker = new JSONObject(lines[lines.length - 1]);
        assertEquals("interrupted", marker.getString("reason"));
        assertEquals(2, marker.getInt("trackPoints"));
        // captureEndNs is the header's captureStartNs plus the last track's elapsedNs:
        // 5,000,000,000 + 2,000,000,000 = 7,000,000,000.
        assertEquals(7_000_000_000L, marker.getLong("captureEndNs"));
        // Sealing the v7 journal also writes the outing cursor next to the mapping directory,
        // naming that session and why it ended.
        JSONObject cursor = new JSONObject(text(new File(host.app.getNoBackupFilesDir(), "spatial-outing.json")));
        assertEquals(B, cursor.getString("sessionId"));
        assertEquals("interrupted", cursor.getString("terminalReason"));
        // The v5 journal is sealed as well, with its single barcode row counted.
        assertTrue(SpatialJournalRecovery.completed(v5));
        assertTrue(text(v5).contains("\"barcodes\":1"));
        assertEquals(cut, text(torn));
    }

    @Test
    public void availabilityReportsDeviceAndLocalCounts() throws Exception {
        // Sums the sizes of the two fresh journals before launch; one is completed and one is
        // still open, and both count.
        long bytes = journal(A, 0, start(3, A, ""), end(A)).length() + journal(B, 0, start(3, B, "")).length();
        Host host = new Host(line -> {});
        // Written after launch, so only the availability call itself can keep this expired journal
        // out of the count and the byte total.
        journal(C, 8 * DAY, start(3, C, ""));
        JSObject report = host.call("availability", new JSObject()).last();
        assertEquals("android", report.getString("platform"));
        assertEquals("supported_installed", report.getString("arCoreAvailability"));
        assertTrue(report.getBoolean("arCoreSupported"));
        assertEquals(SpatialPilotPlugin.CONSENT_VERSION, report.getString("consentVersion"));
        assertEquals(2, report.getInt("localSessionCount"));
        assertEquals(bytes, report.getLong("localSessionBytes"));
        // 168 hours is seven days, below the eight-day age given to expired journals.
        assertEquals(168, report.getInt("localRetentionHours"));
    }

    @Test
    public void prepareIsReadyWithDepthOnceCameraIsGranted() throws Exception {
        Host host = new Host(line -> {});
        ArDevice.depthSupported = true;
        Host.Answer answer = host.call("prepare", new JSObject());
        // The call stays unresolved while the camera permission dialog is open; its result arrives
        // only after answerPermission.
        assertNull(answer.last());
        host.answerPermission(true);
        assertEquals("ready", answer.last().getString("status"));
        assertTrue(answer.last().getBoolean("ready"));
        assertTrue(answer.last().getBoolean("depthSupported"));
        assertEquals("granted", answer.last().getString("cameraPermission"));
    }

    @Test
    public void prepareReportsUnsupportedCheckingInstallAndDeniedCamera() throws Exception {
        Host host = new Host(line -> {});
        // Each availability maps to a page status, none of them ready, and each resolves at once,
        // before any permission answer.
        Object[][] cases = {{Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE, "unsupported"},
                {Availability.UNKNOWN_CHECKING, "checking"}, {Availability.SUPPORTED_NOT_INSTALLED, "arcore_install_requested"}};
        for (Object[] c : cases) {
            ArDevice.availability = (Availability) c[0];
            JSObject result = host.call("prepare", new JSObject()).last();
            assertEquals(c[1], result.getString("status"));
            assertFalse(result.getBoolean("ready"));
        }
        assertEquals(Availability.SUPPORTED_INSTALLED, ArDevice.availability);
        Host.Answer answer = host.call("prepare", new JSObject());
        host.answerPermission(false);
        assertEquals("camera_permission_denied", answer.last().getString("status"));
        assertFalse(answer.last().getBoolean("ready"));
    }

    @Test
    public void localJournalIsReadAndDeletedWithItsReceipt() throws Exception {
        // A completed journal written before launch survives; the expired one is written after
        // launch so that localStatus reports deleting it.
        File file = journal(A, 0, start(3, A, ""), end(A));
        Host host = new Host(line -> {});
        journal(B, 8 * DAY, start(3, B, ""));
        JSObject status = host.call("localStatus", new JSObject()).last();
        assertEquals(1, status.getInt("sessionCount"));
        assertEquals(1, status.getInt("expiredDeleted"));
        assertEquals(file.length(), status.getLong("bytes"));
        JSObject read = host.call("readLocalSession", Host.data("sessionId", A)).last();
        assertTrue(read.getBoolean("available"));
        assertEquals(text(file), read.getString("journal"));
        // The sha256 from the read acts as a receipt: delete must be given the digest of what the
        // page actually read.
        JSObject deleted = host.call("deleteLocalSession", Host.data("sessionId", A, "sha256", read.getString("sha256"))).last();
        assertTrue(deleted.getBoolean("deleted"));
        assertEquals(read.getInt("bytes"), deleted.getInt("deletedBytes"));
        assertFalse(file.exists());
    }

    @Test
    public void readLocalSessionPicksCompletedThenOldestAndAutomaticEligible() throws Exception {
        // Ages run from A, the oldest, to D, the newest; A is never completed and D belongs to
        // another owner.
        journal(A, 3 * DAY, start(3, A, ""));
        journal(B, 2 * DAY, start(5, B, ""), end(B));
        journal(C, DAY, start(3, C, ""), end(C));
        journal(D, 0, start(5, D, "").replace(OWNER, OWNER.replace('0', 'f')), end(D));
        Host host = new Host(line -> {});
        // Without arguments the oldest completed journal wins, so B beats C and the incomplete A
        // is skipped.
        assertEquals(B, host.call("readLocalSession", new JSObject()).last().getString("sessionId"));
        JSObject auto = Host.data("automatic", true, "ownerToken", OWNER);
        assertEquals(B, host.call("readLocalSession", auto).last().getString("sessionId"));
        auto.put("excludeSessionIds", new JSONArray().put(B));
        // With B excluded, the next oldest completed match is C.
        assertEquals(C, host.call("readLocalSession", auto).last().getString("sessionId"));
        auto.put("excludeSessionIds", new JSONArray().put(B).put(C));
        // With B and C excluded only D remains, and its owner token differs, so nothing is
        // available.
        assertFalse(host.call("readLocalSession", auto).last().getBoolean("available"));
        // Owner tokens compare case-sensitively, so the upper-cased token no longer matches B.
        auto.put("ownerToken", OWNER.toUpperCase());
        auto.put("excludeSessionIds", new JSONArray().put(C));
        assertFalse(host.call("readLocalSession", auto).last().getBoolean("available"));
    }

    @Test
    public void localJournalErrorPaths() throws Exception {
        File file = journal(A, 0, start(3, A, ""), end(A));
        write(B, 0, "");
        Host host = new Host(line -> {});
        // An id with a parent-directory prefix is rejected rather than resolved against the
        // directory.
        assertNotNull(host.call("readLocalSession", Host.data("sessionId", "../" + A)).rejection);
        // An empty file exists but is rejected, unlike a missing id, which resolves as
        // unavailable.
        assertNotNull(host.call("readLocalSession", Host.data("sessionId", B)).rejection);
        assertFalse(host.call("readLocalSession", Host.data("sessionId", C)).last().getBoolean("available"));
        // A digest of 64 zeros does not match A's content, so the delete is rejected and the file
        // stays.
        assertNotNull(host.call("deleteLocalSession", Host.data("sessionId", A, "sha256", "0".repeat(64))).rejection);
        assertTrue(file.exists());
        JSObject gone = host.call("deleteLocalSession", Host.data("sessionId", C, "sha256", "0".repeat(64))).last();
        assertTrue(gone.getBoolean("missing"));
        assertFalse(gone.getBoolean("deleted"));
        File cursor = new File(host.app.getNoBackupFilesDir(), "spatial-outing.json");
        // An outing cursor is planted so that the bulk delete can be seen removing it along with
        // both journals, the empty one included.
        Files.write(cursor.toPath(), "{}".getBytes(UTF_8));
        JSObject all = host.call("deleteLocalSessions", new JSObject()).last();
        assertEquals(2, all.getInt("deleted"));
        assertEquals(0, all.getInt("sessionCount"));
        assertFalse(cursor.exists() || file.exists());
    }

    @Test
    public void personalScreenBlacksOutSwallowsTouchesAndWakesOnDoubleTap() {
        Host host = new Host(line -> {});
        int[] touches = {0};
        // The listener counts every MotionEvent it receives, so each tap that gets through adds
        // two, one for ACTION_DOWN and one for ACTION_UP.
        host.main.get().findViewById(android.R.id.content).setOnTouchListener((view, event) -> ++touches[0] > 0);
        host.call("configurePersonalScreen", Host.data("enabled", true, "revision", 1));
        // Five seconds of idle time with the feature enabled blacks out the screen.
        host.waitMs(5_000);
        assertTrue(black(host));
        host.tapAt(100, 200);
        assertEquals(0, touches[0]);
        assertTrue(black(host));
        // The second tap completes a double tap and wakes the screen. Its own events are swallowed
        // too, since the final count of 2 comes only from the third tap.
        host.tapAt(100, 200);
        assertFalse(black(host));
        host.tapAt(100, 200);
        assertEquals(2, touches[0]);
    }

    @Test
    public void personalScreenClockRestartsOnInputAndIgnoresStaleRevisions() {
        Host host = new Host(line -> {});
        host.call("configurePersonalScreen", Host.data("enabled", true, "revision", 2));
        // A revision-1 disable arriving after revision 2 is ignored, so the feature stays enabled
        // and its idle clock keeps running.
        host.call("configurePersonalScreen", Host.data("enabled", false, "revision", 1));
        host.waitMs(4_000);
        // Page input at 4 s restarts the 5 s clock, so 4,999 ms later the screen is still lit.
        host.call("personalScreenInput", new JSObject());
        host.waitMs(4_999);
        assertFalse(black(host));
        // A tap restarts the clock again, and blackout lands exactly 5,000 ms after it.
        host.tapAt(100, 200);
        host.waitMs(4_999);
        assertFalse(black(host));
        host.waitMs(1);
        assertTrue(black(host));
        // Page input while the screen is black does not wake it.
        host.call("personalScreenInput", new JSObject());
        assertTrue(black(host));
        // A disable with the same revision as the enable is accepted and lifts the blackout at
        // once.
        host.call("configurePersonalScreen", Host.data("enabled", false, "revision", 2));
        assertFalse(black(host));
    }
}
