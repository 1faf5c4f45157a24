/*
 * Unit tests, run under Robolectric, pin down the rules of the mapping classes: read confirmation
 * and rotation limits in the scan policy, the one-capture handoff and its tokens, the journal
 * writer, recorder health and its decode and track gates, photo pixel conversion, and anchor
 * tracking. Each test drives one fresh object through a fixed order of calls, so later assertions
 * depend on the state earlier calls leave behind. Timestamps are nanosecond counts built from S.
 * The anchor test sets ArDevice's static pose before each Session update, so every camera it reads
 * comes from that pose.
 */
package com.veldafen.tracker;

import static org.junit.Assert.*;

import com.google.ar.core.ArDevice;
import com.google.ar.core.Camera;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the mapping screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MappingRulesTest {
    /**
     * Nanoseconds in one second, so 2 * S is a timestamp two seconds in.
     */
    private static final long S = 1_000_000_000L;

    @Test
    public void scanPolicyConfirmsTwoCloseReadsAndRotatesOnTheFirstLimit() {
        SpatialScanPolicy policy = new SpatialScanPolicy();
        // One read alone never confirms; the same value read again one second later does.
        assertFalse(policy.confirm("A", S));
        assertTrue(policy.confirm("A", 2 * S));
        assertFalse(policy.confirm("B", 3 * S));
        assertFalse(policy.confirm("B", 5 * S)); // more than 1.5 s apart
        // The 5 s read at 3 s is refused, and a repeat at the same 5 s is refused too, so only the
        // 5 s to 6 s pair, one second apart, confirms B.
        assertFalse(policy.confirm("B", 5 * S)); // the clock did not advance
        assertTrue(policy.confirm("B", 6 * S));
        // After B is confirmed, a null read follows and then B at 7 s is not confirmed.
        assertFalse(policy.confirm(null, 6 * S + 1));
        assertFalse(policy.confirm("B", 7 * S));
        // Each of the first three arguments alone reaches its limit at 360 s, 1_500_000 and 4_000;
        // one unit below all three returns false, and either flag set to true blocks rotation even
        // past the time limit.
        assertTrue(SpatialScanPolicy.rotate(360 * S, 0, 0, false, false));
        assertTrue(SpatialScanPolicy.rotate(0, 1_500_000, 0, false, false));
        assertTrue(SpatialScanPolicy.rotate(0, 0, 4_000, false, false));
        assertFalse(SpatialScanPolicy.rotate(359 * S, 1_499_999, 3_999, false, false));
        assertFalse(SpatialScanPolicy.rotate(360 * S, 0, 0, true, false));
        assertFalse(SpatialScanPolicy.rotate(360 * S, 0, 0, false, true));
        // The expected points follow from a 200 by 100 frame: at 180 degrees (10, 20) maps to (200
        // - 10, 100 - 20), at 90 to (20, 100 - 10), at 270 to (200 - 20, 10).
        assertArrayEquals(new double[] {20, 90}, SpatialScanPolicy.unrotate(10, 20, 200, 100, 90), 0);
        assertArrayEquals(new double[] {190, 80}, SpatialScanPolicy.unrotate(10, 20, 200, 100, 180), 0);
        assertArrayEquals(new double[] {180, 10}, SpatialScanPolicy.unrotate(10, 20, 200, 100, 270), 0);
    }

    @Test
    public void handoffHoldsOneCaptureUntilItsTokenCompletesOrCancelsIt() throws Exception {
        SpatialCaptureHandoff handoff = new SpatialCaptureHandoff();
        // This value is refused outright, so no capture starts.
        assertNull(handoff.accept("12345", () -> 1));
        SpatialCaptureHandoff.Capture capture = handoff.accept("4006381333931", () -> 7, true);
        assertEquals(7, capture.barcodeSeq);
        // While a capture is held a second accept returns null, and its supplier's 8 never shows
        // up.
        assertNull(handoff.accept("4006381333931", () -> 8));
        // The capture from the three-argument accept is not offered for delivery until
        // finishPreparation receives its token.
        assertNull(handoff.pendingForDelivery());
        handoff.finishPreparation(capture.token);
        assertSame(capture, handoff.pendingForDelivery());
        // A wrong token gives INVALID and leaves the capture held for the real token below.
        assertEquals(SpatialCaptureHandoff.Completion.INVALID, handoff.complete("other", "id", (seq, id) -> true));
        String[] linked = new String[1];
        assertEquals(SpatialCaptureHandoff.Completion.LINKED,
                handoff.complete(capture.token, "client", (seq, id) -> { linked[0] = seq + id; return true; }));
        assertEquals("7client", linked[0]);
        assertNull(handoff.pending());
        // A supplier that throws still yields a capture, with sequence 0, and completing it gives
        // UNLINKED without calling the linker.
        SpatialCaptureHandoff.Capture unproven = handoff.accept("4006381333931", () -> { throw new IOException(); });
        assertEquals(0, unproven.barcodeSeq);
        assertEquals(SpatialCaptureHandoff.Completion.UNLINKED,
                handoff.complete(unproven.token, "client", (seq, id) -> { throw new AssertionError("no evidence to link"); }));
        SpatialCaptureHandoff.Capture cancelled = handoff.accept("4006381333931", null);
        // The token of a capture that was already completed no longer cancels anything; only the
        // current capture's token does.
        assertFalse(handoff.cancel(capture.token));
        assertTrue(handoff.cancel(cancelled.token));
        assertNull(handoff.pending());
    }

    @Test
    public void journalWriterRefusesOlderRowsAndEverythingAfterAFailure() throws Exception {
        SpatialJournalWriter writer = new SpatialJournalWriter(new StringWriter());
        assertTrue(writer.append("{\"a\":\"é\"}", 5));
        // A row stamped 4 after one stamped 5 is refused, while an equal stamp is accepted, so
        // only two rows count.
        assertFalse(writer.append("{}", 4));
        assertTrue(writer.append("{}", 5));
        assertEquals(2, writer.rows());
        // The first row is 9 characters but é takes two bytes in UTF-8, and the expected 11 and 3
        // each run one byte past the row's UTF-8 text.
        assertEquals(11 + 3, writer.bytes());
        SpatialJournalWriter broken = new SpatialJournalWriter(new Writer() {
            @Override public void write(char[] b, int o, int l) throws IOException { throw new IOException(); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        // A writer whose every write throws reports failure rather than raising the exception.
        assertFalse(broken.append("{}", 1));
        writer.close();
        assertFalse(writer.append("{}", 9));
    }

    @Test
    public void healthNamesTheFirstFailingSignal() {
        SpatialRecorderHealth health = new SpatialRecorderHealth();
        health.resumed(10 * S);
        // One second after resume is still starting; at three seconds with no frame the camera
        // counts as stalled.
        assertEquals("starting", health.snapshot(11 * S, false, true, true, false).state);
        assertEquals("camera_stalled", health.snapshot(13 * S, false, true, true, false).state);
        assertTrue(health.frame(1, 13 * S, true));
        // Frame 1 again is refused as a repeat.
        assertFalse(health.frame(1, 13 * S, true));
        // Frames are arriving but nothing has been recorded yet.
        assertEquals("recording_stalled", health.snapshot(13 * S, false, true, true, false).state);
        health.recorded(13 * S);
        SpatialRecorderHealth.Snapshot live = health.snapshot(14 * S, false, true, true, false);
        assertEquals("live", live.state);
        // 14 s minus the 13 s frame time gives 1000 ms.
        assertEquals(1000, live.frameAgeMs);
        assertEquals(1, live.frames);
        health.frame(2, 14 * S, false);
        // The snapshot flags are checked in order: the second argument true gives stopped, the
        // third false gives background, the fourth false gives camera_paused or, with the fifth
        // true, bridge_paused, and only then does the lost tracking of frame 2 show.
        assertEquals("tracking_lost", health.snapshot(14 * S, false, true, true, false).state);
        assertEquals("camera_paused", health.snapshot(14 * S, false, true, false, false).state);
        assertEquals("bridge_paused", health.snapshot(14 * S, false, true, false, true).state);
        assertEquals("background", health.snapshot(14 * S, false, false, false, true).state);
        assertEquals("stopped", health.snapshot(14 * S, true, false, false, true).state);
        assertTrue(SpatialRecorderPolicy.decode(false, false, false));
        assertFalse(SpatialRecorderPolicy.decode(true, false, false));
        assertTrue(SpatialRecorderPolicy.decode(true, true, false));
        assertFalse(SpatialRecorderPolicy.decode(false, true, true));
        assertTrue(SpatialRecorderPolicy.track(false, true, true, true, true));
        assertFalse(SpatialRecorderPolicy.track(false, true, true, false, true));
        assertFalse(SpatialRecorderPolicy.track(false, true, false, true, false));
    }

    @Test
    public void photoPixelsTurnClockwiseAndCapTheLongestSide() {
        // A 2x1 frame, black then white, turned 90 degrees: black on top.
        SpatialPhotoPixels.Pixels turned = SpatialPhotoPixels.convert(2, 1, 90,
                plane(16, 235), plane(128), plane(128));
        assertEquals(1, turned.width);
        assertEquals(0xff000000, turned.argb[0]);
        assertEquals(0xffffffff, turned.argb[1]);
        // Zeroed buffers suffice here, since only the output size is checked: 4000 by 3000 shrinks
        // to 1600 by 1200 and keeps its 4:3 shape.
        SpatialPhotoPixels.Pixels big = SpatialPhotoPixels.convert(4000, 3000, 0,
                new SpatialPhotoPixels.Plane(ByteBuffer.allocate(4000 * 3000), 4000, 1),
                new SpatialPhotoPixels.Plane(ByteBuffer.allocate(2000 * 1500), 2000, 1),
                new SpatialPhotoPixels.Plane(ByteBuffer.allocate(2000 * 1500), 2000, 1));
        assertEquals(1600, big.width);
        assertEquals(1200, big.height);
        // Only quarter turns are accepted.
        assertThrows(IllegalArgumentException.class,
                () -> SpatialPhotoPixels.convert(2, 1, 45, plane(0, 0), plane(0), plane(0)));
    }

    private static SpatialPhotoPixels.Plane plane(int... bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        for (int value : bytes) buffer.put((byte) value);
        // flip sets the limit to the bytes written and the position to zero, so the converter
        // reads them from the start.
        buffer.flip();
        return new SpatialPhotoPixels.Plane(buffer, bytes.length, 1);
    }

    @Test
    public void anchorFrameSettlesKeepsMapCoordinatesAcrossAnchorsAndStopsOnAJump() {
        // ArDevice's static state carries over between tests, so it is cleared before the session
        // is built.
        ArDevice.reset();
        Session session = new Session(RuntimeEnvironment.getApplication());
        SpatialAnchorFrame frame = new SpatialAnchorFrame();
        float x = 2f;
        Pose mapped = null;
        // Twenty-one updates at x = 2, 0.1 s apart, let the first anchor settle; it sits at the
        // map origin, so the mapped pose is zero.
        for (int i = 0; i <= 20; i++) mapped = frame.update(session, at(x), i + 1, (i + 1) * S / 10);
        assertArrayEquals(new float[] {0, 0, 0}, mapped.getTranslation(), 1e-5f);
        assertEquals("anchor-1", frame.takeChange().id);
        // A change is handed out once and then cleared.
        assertNull(frame.takeChange());
        int tick = 22;
        // Walking from x = 2 to 9 in half-metre steps makes a second anchor, yet x = 9 still maps
        // to 9 - 2 = 7, because map coordinates stay tied to the first anchor.
        for (; x < 9.5f; x += 0.5f, tick++) mapped = frame.update(session, at(x), tick, tick * S / 10);
        SpatialAnchorFrame.Change change = frame.takeChange();
        assertEquals("anchor-2", change.id);
        assertEquals("anchor-1", change.previousId);
        assertEquals(7f, mapped.getTranslation()[0], 1e-4f);
        // A two-metre jump returns null, once at the same tick and again one tick later, and then
        // a reset is requested.
        assertNull(frame.update(session, at(x + 2), tick, tick * S / 10 + 1));
        assertNull(frame.update(session, at(x + 2), tick + 1, tick * S / 10 + S / 10));
        assertTrue(frame.resetNeeded());
        assertEquals("pose_jump", frame.resetReason());
    }

    private static Camera at(float x) {
        // Position x, a height of 1.5 and a fixed turn about the y axis; a new Session's update
        // reads this pose back as its camera.
        ArDevice.pose = new Pose(new float[] {x, 1.5f, 0}, new float[] {0, 0.38268343f, 0, 0.9238795f});
        try {
            return new Session(RuntimeEnvironment.getApplication()).update().getCamera();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
