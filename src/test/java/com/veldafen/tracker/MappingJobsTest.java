package com.veldafen.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.google.ar.core.ArDevice;
import com.google.ar.core.Config;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MappingJobsTest {
    private static final String OWNER = AppJobsTest.OWNER;
    private static final String CLIENT = "3f0c2b1e-8d4a-4c6b-9e2f-1a2b3c4d5e6f";
    private static final String EAN = "4006381333931";
    /**
     * Start arguments for learning mode; a learning start without an owner token is rejected.
     */
    private static final Object[] LEARNING = {"learning", true, "ownerToken", OWNER};
    private Host host;
    private Host.Answer session;

    /**
     * Builds a fresh Host, asks to start with consent v3 and grants the camera. The header's
     * recorded consentVersion then depends on the mode: v3, v4 or v7 in the tests below.
     */
    private void start(Object... extra) {
        host = new Host(line -> {});
        session = host.call("startSession", Host.data(extra).put("consentVersion", "spatial-pilot-android-v3"));
        host.answerPermission(true);
    }

    /**
     * The result of the call, or null when it was rejected.
     */
    private JSObject call(String method, Object... pairs) { return host.call(method, Host.data(pairs)).last(); }

    private String rejection(String method, Object... pairs) { return host.call(method, Host.data(pairs)).rejection; }

    /**
     * Null once a visit has ended and no chunk is recording.
     */
    private String current() { return host.mapping.get().activeSessionId(); }

    /**
     * All rows of one journal, or only those of one type; a missing file gives an empty list
     * rather than an error.
     */
    private List<JSONObject> rows(String sessionId, String type) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        File file = new File(AppJobsTest.dir(), sessionId + ".jsonl");
        if (file.isFile())
            for (String line : Files.readAllLines(file.toPath())) {
                JSONObject row = new JSONObject(line);
                if (type == null || type.equals(row.getString("type"))) rows.add(row);
            }
        return rows;
    }

    /**
     * The first session_start row; fails with an index error if the journal has none.
     */
    private JSONObject header(String sessionId) throws Exception { return rows(sessionId, "session_start").get(0); }

    private double x(JSONObject row, String key) throws Exception { return row.getJSONArray(key).getDouble(0); }

    /**
     * Row types in file order, each followed by a comma, so a whole journal can be matched by one
     * regular expression.
     */
    private String types(String sessionId) throws Exception {
        StringBuilder types = new StringBuilder();
        for (JSONObject row : rows(sessionId, null)) types.append(row.getString("type")).append(',');
        return types.toString();
    }

    /**
     * Asserts that exactly count events of this name arrived and returns the latest, or null when
     * count is 0.
     */
    private JSONObject event(String name, int count) {
        List<JSObject> events = host.events.getOrDefault(name, List.of());
        assertEquals(name, count, events.size());
        return count == 0 ? null : events.get(count - 1);
    }

    /**
     * A pose at height 1.4, turned 45° about the vertical axis, since the quaternion holds sin
     * 22.5° and cos 22.5°.
     */
    private static Pose at(float x, float z) { return new Pose(new float[] {x, 1.4f, z}, new float[] {0, 0.38268343f, 0, 0.9238795f}); }

    /** A white 640x480 picture with the barcode drawn horizontally, centred unless left is given. */
    private static Bitmap picture(BarcodeFormat format, String value) throws Exception { return picture(format, value, -1); }

    private static Bitmap picture(BarcodeFormat format, String value, int left) throws Exception {
        return picture(format, value, 640, 480, left, 170);
    }

    /** A white picture of this size with the barcode drawn horizontally from row top. */
    private static Bitmap picture(BarcodeFormat format, String value, int pictureWidth, int pictureHeight, int left, int top)
            throws Exception {
        Bitmap picture = Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        if (format == null) return picture;
        // Encoding at size 0 by 0 gives the barcode's minimal matrix.
        BitMatrix bars = new MultiFormatWriter().encode(value, format, 0, 0);
        // Each matrix column becomes 3 px wide, and the bars are 140 px tall.
        int width = bars.getWidth() * 3, height = 140;
        int[] pixels = new int[width * height];
        // Only row 0 of the matrix is read, because one-dimensional bars are the same in every
        // row. i % width picks the pixel column, and dividing by 3 maps it back to a matrix
        // column.
        for (int i = 0; i < pixels.length; i++) pixels[i] = bars.get(i % width / 3, 0) ? Color.BLACK : Color.WHITE;
        // A negative left centres the bars horizontally.
        picture.setPixels(pixels, 0, width, left < 0 ? (pictureWidth - width) / 2 : left, top, width, height);
        return picture;
    }

    private boolean shows(String text) { return Host.find(host.front().getWindow().getDecorView(), text) != null; }

    /**
     * Reads a private field of the live mapping activity by reflection.
     */
    private Object field(String name) throws Exception {
        Field field = SpatialPilotActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host.mapping.get());
    }

    @Test
    public void recordsASessionAndReturnsItsResult() throws Exception {
        start();
        ArDevice.pose = at(1, 2);
        // Ten frames at 100 ms each are pumped at one pose before stopping with the on-screen
        // button.
        host.frames(10);
        assertTrue(shows("Tracking · autofocus · point at product barcodes"));
        String id = current();
        assertTrue(host.tap("Stop mapping"));
        JSObject result = session.last();
        assertEquals(id, result.getString("sessionId"));
        assertTrue(result.getBoolean("completed"));
        assertEquals("user_stop", result.getString("terminalReason"));
        // The journal opens with its header and camera configuration, holds at least four track
        // rows, and ends with one session_end.
        assertTrue(types(id).matches("session_start,camera_config,(track,){4,}session_end,"));
        assertEquals(rows(id, "track").size(), result.getInt("trackPoints"));
        assertEquals(0, result.getInt("barcodes"));
        JSONObject track = rows(id, "track").get(0);
        assertEquals(1f, track.getJSONArray("position").getDouble(0), 1e-6);
        assertEquals("spatial-pilot-android-v3", header(id).getString("consentVersion"));
        assertEquals("user_stop", rows(id, "session_end").get(0).getString("reason"));
    }

    @Test
    public void sessionStartsOnlyWithCurrentConsentAndCameraAndStopsOnRequest() throws Exception {
        host = new Host(line -> {});
        // An out-of-date consent version is refused before any camera permission is asked for.
        assertNotNull(rejection("startSession", "consentVersion", "spatial-pilot-android-v2"));
        assertNull(shadowOf(host.main.get()).getLastRequestedPermission());
        session = host.call("startSession", Host.data("consentVersion", "spatial-pilot-android-v3"));
        host.answerPermission(true);
        host.frames(3);
        String id = current();
        // stopSession closes the screen and resolves the original startSession answer with the
        // session id.
        assertTrue(call("stopSession", "userStop", true).getBoolean("stopped"));
        assertNull(host.mapping);
        assertEquals(id, session.last().getString("sessionId"));
        assertEquals("user_stop", session.last().getString("terminalReason"));
        assertEquals("user_stop", rows(id, "session_end").get(0).getString("reason"));
        // Revoking the grant makes the next start ask again; denying it resolves with a status and
        // opens no screen.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        Host.Answer denied = host.call("startSession", Host.data("consentVersion", "spatial-pilot-android-v3"));
        host.answerPermission(false);
        assertEquals("camera_permission_denied", denied.last().getString("status"));
        assertNull(host.mapping);
    }

    @Test
    public void barcodeBecomesACaptureThatCompletesAndMappingResumes() throws Exception {
        start();
        ArDevice.picture = picture(BarcodeFormat.EAN_13, EAN);
        // As on a phone, the decode ends after the next track row: held off by the activity's lock.
        synchronized (host.mapping.get()) {
            for (int i = 0; i < 2; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                host.mapping.get().onDrawFrame(null);
            }
        }
        // Once the lock is released, two more frames let the decode finish and raise captureReady.
        host.frames(2);
        JSONObject ready = event("captureReady", 1);
        assertEquals(EAN, ready.getString("barcode"));
        // pendingCapture reports the same token the event carried.
        JSObject pending = call("pendingCapture");
        assertEquals(ready.getString("token"), pending.getString("token"));
        String id = current();
        JSONObject barcode = rows(id, "barcode").get(0);
        assertEquals(EAN, barcode.getString("barcode"));
        // Clearing the picture keeps the next frames from producing a second capture.
        ArDevice.picture = null;
        // The client id is a UUID. Completing writes a capture_link row that points at barcode seq
        // 1.
        assertTrue(call("completeCapture", "token", ready.getString("token"), "clientId", CLIENT).getBoolean("completed"));
        JSONObject link = rows(id, "capture_link").get(0);
        assertEquals(1, link.getInt("barcodeSeq"));
        assertEquals(CLIENT, link.getString("clientId"));
        int tracks = rows(id, "track").size();
        host.frames(4);
        // More track rows after completion show that recording resumed.
        assertTrue(rows(id, "track").size() > tracks);
        assertTrue(host.tap("Stop mapping"));
        assertEquals(1, session.last().getInt("linkedCaptures"));
        assertEquals(1, session.last().getInt("barcodes"));
    }

    @Test
    public void captureIsCancelledOnlyWithItsTokenAndBackIsLeftToThePage() throws Exception {
        start();
        ArDevice.picture = picture(BarcodeFormat.EAN_13, EAN);
        host.frames(5);
        String token = event("captureReady", 1).getString("token");
        ArDevice.picture = null;
        // Malformed tokens and a non-UUID client id are rejected outright, while well-formed but
        // unknown tokens resolve false.
        assertNotNull(rejection("completeCapture", "token", "not-a-token", "clientId", CLIENT));
        assertNotNull(rejection("completeCapture", "token", token, "clientId", "client"));
        assertNotNull(rejection("cancelCapture", "token", "not-a-token"));
        assertFalse(call("cancelCapture", "token", UUID.randomUUID().toString()).getBoolean("cancelled"));
        assertFalse(call("completeCapture", "token", UUID.randomUUID().toString(), "clientId", CLIENT).getBoolean("completed"));
        // Stopping is refused while a capture is pending.
        assertFalse(call("stopSession", "userStop", true).getBoolean("stopped"));
        // Back only emits mappingBackRequested; the capture stays active until the page cancels
        // it.
        host.back();
        event("mappingBackRequested", 1);
        assertTrue(call("pendingCapture").getBoolean("active"));
        assertTrue(call("cancelCapture", "token", token).getBoolean("cancelled"));
        assertFalse(call("pendingCapture").getBoolean("active"));
        String id = current();
        int tracks = rows(id, "track").size();
        host.frames(4);
        assertTrue(rows(id, "track").size() > tracks);
        // A cancelled capture leaves no capture_link row.
        assertEquals(0, rows(id, "capture_link").size());
    }

    @Test
    public void readsEan13AndUpcEAndNothingFromAPlainPicture() throws Exception {
        start();
        // Each case gives the ZXing format, the encoded value, the expected stored barcode, and
        // the format code recorded in the row. The UPC-E value is stored expanded.
        Object[][] cases = {{BarcodeFormat.EAN_13, EAN, EAN, 32}, {BarcodeFormat.UPC_E, "01234565", "0012345000065", 1024}};
        for (int i = 0; i < cases.length; i++) {
            ArDevice.picture = picture((BarcodeFormat) cases[i][0], (String) cases[i][1]);
            host.frames(5);
            // Cancelling each capture frees the screen for the next one.
            assertTrue(call("cancelCapture", "token", event("captureReady", i + 1).getString("token")).getBoolean("cancelled"));
            JSONObject row = rows(current(), "barcode").get(i);
            assertEquals(cases[i][2], row.getString("barcode"));
            assertEquals(cases[i][3], row.getInt("format"));
        }
        // A blank white picture over eight frames yields no third event and no new row.
        ArDevice.picture = picture(null, null);
        host.frames(8);
        event("captureReady", 2);
        assertEquals(2, rows(current(), "barcode").size());
        // Held upright, the sensor turns 90°: corners are fractions of the upright picture.
        shadowOf(host.app.getSystemService(CameraManager.class).getCameraCharacteristics("0"))
                .set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // The upright picture is 480 wide and 640 tall with bars from row 250 to 390, so their
        // centre sits at 320 of 640, a fraction of 0.5.
        Bitmap upright = picture(BarcodeFormat.EAN_13, EAN, 480, 640, -1, 250);
        int[] turned = new int[480 * 640];
        // Rotates into the 640×480 sensor buffer: buffer row r, column c takes the upright pixel
        // at (479 - r, c).
        for (int i = 0; i < turned.length; i++) turned[i] = upright.getPixel(479 - i / 640, i % 640);
        ArDevice.picture = Bitmap.createBitmap(turned, 640, 480, Bitmap.Config.ARGB_8888);
        host.frames(5);
        event("captureReady", 3);
        JSONArray corners = rows(current(), "barcode").get(2).getJSONArray("corners");
        // Both expected fractions are 0.5, because the bars are centred across the picture and
        // their midline is halfway down.
        assertEquals(0.5, (corners.getJSONArray(0).getDouble(0) + corners.getJSONArray(1).getDouble(0)) / 2, 0.05);
        assertEquals(0.5, corners.getJSONArray(0).getDouble(1), 0.1);
    }

    @Test
    public void ordinaryBarcodePhotoTravelsWithTheCapture() throws Exception {
        // Ordinary-photo mode. A 40×40 red block covering pixels 20 to 59 is painted into the
        // white area.
        start("ordinaryBarcodePhoto", true);
        Bitmap source = picture(BarcodeFormat.EAN_13, EAN);
        for (int i = 0; i < 1600; i++) source.setPixel(20 + i % 40, 20 + i / 40, Color.rgb(200, 40, 40));
        ArDevice.picture = source;
        host.frames(5);
        String url = call("pendingCapture").getString("barcodePhoto");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        // The 23-character data-URL prefix is cut off before Base64 decoding.
        byte[] jpeg = Base64.decode(url.substring(23), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // Sums absolute channel differences over every fourth pixel in each direction: 160×120
        // samples, three channels each.
        long difference = 0;
        for (int y = 0; y < 480; y += 4) for (int x = 0; x < 640; x += 4)
            for (int shift = 0; shift < 24; shift += 8)
                difference += Math.abs((source.getPixel(x, y) >> shift & 255) - (photo.getPixel(x, y) >> shift & 255));
        // An average below 8 per channel means the photo is the whole frame at full size,
        // differing from the source only by compression.
        assertTrue(difference / (120 * 160 * 3) < 8);
        // (40, 40) lies inside the red block, whose colour must survive compression.
        int red = photo.getPixel(40, 40);
        assertTrue(Color.red(red) > 180 && Color.green(red) < 70 && Color.blue(red) < 70);
        // Ordinary-photo mode records consent v4.
        assertEquals("spatial-pilot-android-v4", header(current()).getString("consentVersion"));
    }

    @Test
    public void learningRecordsAnchorRelativePosesOnceSettled() throws Exception {
        start(LEARNING);
        ArDevice.pose = at(3, -2);
        // Learning mode writes no track rows during these first 1.5 s of frames while the
        // reference settles.
        host.frames(15);
        String id = current();
        assertEquals(0, rows(id, "track").size());
        host.frames(10);
        JSONObject track = rows(id, "track").get(0);
        JSONArray position = track.getJSONArray("position");
        // The first track sits at the anchor itself, so all three coordinates are zero.
        assertEquals(0, Math.abs(position.getDouble(0)) + Math.abs(position.getDouble(1)) + Math.abs(position.getDouble(2)), 1e-5);
        assertEquals("anchor-1", track.getString("referenceId"));
        assertEquals("spatial-pilot-android-v7", header(id).getString("consentVersion"));
        assertEquals(OWNER, header(id).getString("ownerToken"));
        assertEquals("anchor-relative-v1", header(id).getString("coordinateSpace"));
    }

    @Test
    public void learningNeedsAnOwnerReanchorsOnALongWalkAndStartsAChunkWhenTrackingIsLost() throws Exception {
        start("learning", true);
        // Without an owner token the learning start is rejected. The retry reuses the same Host
        // and needs no new permission answer.
        assertNotNull(session.rejection);
        session = host.call("startSession", Host.data(LEARNING).put("consentVersion", "spatial-pilot-android-v3"));
        ArDevice.pose = at(3, -2);
        // 25 frames settle the first reference at x = 3.
        host.frames(25);
        for (int step = 1; step <= 16; step++) {
            // Sixteen frames walk 0.5 m each, ending at x = 11.
            ArDevice.pose = at(3 + step / 2f, -2);
            host.frames(1);
        }
        String id = current();
        List<JSONObject> references = rows(id, "reference");
        assertEquals(2, references.size());
        assertEquals("anchor-1", references.get(1).getString("previousId"));
        // The second reference was placed 6.5 m along x from the first.
        assertEquals(6.5, x(references.get(1), "relativePosition"), 0.01);
        List<JSONObject> tracks = rows(id, "track");
        JSONObject last = tracks.get(tracks.size() - 1);
        assertEquals("anchor-2", last.getString("referenceId"));
        // The last track, taken at x = 11, reads 8 along x within half a metre.
        assertEquals(8, x(last, "position"), 0.51);
        // Two paused frames lose tracking. When tracking returns, the chunk ends with
        // reference_reset and a new chunk starts in the same visit with the next chunk and
        // reference numbers.
        ArDevice.tracking = TrackingState.PAUSED;
        host.frames(2);
        ArDevice.tracking = TrackingState.TRACKING;
        host.frames(2);
        assertEquals("tracking_lost", rows(id, "gap").get(rows(id, "gap").size() - 1).getString("reason"));
        assertEquals("reference_reset", rows(id, "session_end").get(0).getString("reason"));
        JSONObject next = header(current());
        assertEquals(id, next.getString("predecessorId"));
        assertEquals(1, next.getInt("chunkSeq"));
        assertEquals(2, next.getInt("referenceGeneration"));
        assertEquals("tracking_lost", next.getString("breakReason"));
        assertEquals(header(id).getString("visitId"), next.getString("visitId"));
    }

    @Test
    public void learningSamplesWallsMarksLandmarksSealsCheckpointsAndRestartsAfterTheVisit() throws Exception {
        start(LEARNING);
        ArDevice.pose = at(3, -2);
        // A wall plane 4 m along z, turned 90° about x, 3 by 2.5 in size.
        ArDevice.addVerticalPlane(new Pose(new float[] {4, 1.4f, -4}, new float[] {0.70710677f, 0, 0, 0.70710677f}), 3, 2.5f);
        // 220 frames are 22 s, enough for two plane samples about 10 s apart.
        host.frames(220);
        String id = current();
        List<JSONObject> planes = rows(id, "plane");
        assertEquals(2, planes.size());
        assertEquals("plane-1", planes.get(1).getString("planeId"));
        assertEquals(10e9, planes.get(1).getLong("elapsedNs") - planes.get(0).getLong("elapsedNs"), 0.2e9);
        JSONArray ends = planes.get(0).getJSONArray("endpoints");
        // The x values of the endpoints differ by the plane's 3 m extent.
        assertEquals(3, Math.abs(ends.getJSONArray(0).getDouble(0) - ends.getJSONArray(1).getDouble(0)), 1e-4);
        // A blank landmark name is rejected.
        assertNotNull(rejection("markLandmark", "name", " "));
        assertTrue(call("markLandmark", "name", "Door").getBoolean("marked"));
        assertEquals("Door", rows(id, "landmark").get(0).getString("name"));
        // A checkpoint seals the chunk, tells the page, and starts the next chunk with reference
        // generation 1.
        assertTrue(call("checkpoint").getBoolean("sealed"));
        event("mappingCheckpoint", 1);
        String next = current();
        assertEquals("checkpoint", rows(id, "session_end").get(0).getString("reason"));
        assertEquals("checkpoint", header(next).getString("breakReason"));
        assertEquals(1, header(next).getInt("referenceGeneration"));
        // Ending the visit seals its chunk; afterwards checkpoint is refused and no session is
        // active.
        assertTrue(call("endVisit").getBoolean("ended"));
        event("mappingCheckpoint", 2);
        assertEquals("visit_ended", rows(next, "session_end").get(0).getString("reason"));
        assertFalse(call("checkpoint").getBoolean("sealed"));
        assertNull(current());
        // Restarting resolves at once with started and embedded, and records under a new visit id.
        JSObject restarted = host.call("startSession", Host.data(LEARNING).put("consentVersion", "spatial-pilot-android-v3")).last();
        assertTrue(restarted.getBoolean("started"));
        assertTrue(restarted.getBoolean("embedded"));
        host.frames(25);
        assertNotEquals(header(id).getString("visitId"), header(current()).getString("visitId"));
        assertFalse(rows(current(), "track").isEmpty());
    }

    @Test
    public void learningKeepsItsChunkWhileTheReferenceSettlesAfterACapture() throws Exception {
        start(LEARNING);
        ArDevice.pose = at(3, -2);
        host.frames(25);
        ArDevice.picture = picture(BarcodeFormat.EAN_13, EAN);
        // The barcode is captured after the reference has settled.
        host.frames(6);
        String id = current(), token = event("captureReady", 1).getString("token");
        ArDevice.picture = null;
        // Five seconds pass with the capture open before it is completed.
        host.waitMs(5_000);
        assertTrue(call("completeCapture", "token", token, "clientId", CLIENT).getBoolean("completed"));
        host.frames(25);
        // After the capture the same chunk keeps recording; its gaps end with tracking_resumed and
        // none says tracking_lost.
        assertEquals(id, current());
        List<JSONObject> gaps = rows(id, "gap");
        assertEquals("tracking_resumed", gaps.get(gaps.size() - 1).getString("reason"));
        for (JSONObject gap : gaps) assertNotEquals("tracking_lost", gap.getString("reason"));
    }

    /**
     * Opens a second mapping screen. With destroy the old one is torn down; otherwise Host just
     * forgets it and leaves it running. The camera is already granted, so no permission answer
     * follows.
     */
    private void reopen(boolean destroy, String owner) {
        if (destroy) host.mapping.pause().stop().destroy();
        host.mapping = null;
        host.main.resume();
        // One second passes between screens, inside the outing window.
        host.waitMs(1_000);
        host.call("startSession", Host.data(LEARNING).put("ownerToken", owner).put("consentVersion", "spatial-pilot-android-v3"));
        host.frames(3);
    }

    @Test
    public void learningOutingContinuesInANewScreenWithinThirtyMinutes() throws Exception {
        start(LEARNING);
        host.frames(3);
        String first = current();
        reopen(true, OWNER);
        String second = current();
        JSONObject header = header(second);
        assertEquals(header(first).getString("visitId"), header.getString("visitId"));
        assertEquals(first, header.getString("predecessorId"));
        assertEquals(1, header.getInt("chunkSeq"));
        assertEquals("app_restart", header.getString("breakReason"));
        // When the old screen is left alive, starting a new one seals its chunk as interrupted.
        reopen(false, OWNER);
        assertEquals("interrupted", rows(second, "session_end").get(0).getString("reason"));
        assertEquals(2, header(current()).getInt("chunkSeq"));
        assertEquals(header(first).getString("visitId"), header(current()).getString("visitId"));
        // A different owner starts a new visit with breakReason outing_start.
        reopen(true, OWNER.replace('0', 'f'));
        assertNotEquals(header(first).getString("visitId"), header(current()).getString("visitId"));
        assertEquals("outing_start", header(current()).getString("breakReason"));
    }

    private void startEmbedded(boolean learning) {
        start("embeddedPreview", true, "learning", learning, "ownerToken", OWNER);
    }

    /**
     * Sends page bounds of 200×150 at 10,20 against a viewport 160 wide.
     */
    private JSObject bounds(boolean visible, boolean decoding) {
        return call("setPreviewBounds", "x", 10, "y", 20, "width", 200, "height", 150, "viewportWidth", 160,
                "visible", visible, "decoding", decoding);
    }

    private String state() throws Exception { return host.mapping.get().recorderStatus().getString("state"); }

    @Test
    public void embeddedPreviewTakesItsBoundsAndDecodesInThem() throws Exception {
        startEmbedded(false);
        JSObject status = bounds(true, true);
        assertTrue(status.getBoolean("previewVisible"));
        assertTrue(status.getBoolean("decoding"));
        // The preview container is found as the parent of its Light button.
        View preview = (View) Host.find(host.front().getWindow().getDecorView(), "Light").getParent();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();
        // The bounds come out doubled in pixels: 400×300 at 20,40.
        assertArrayEquals(new int[] {400, 300, 20, 40}, new int[] {params.width, params.height, params.leftMargin, params.topMargin});
        ArDevice.picture = picture(BarcodeFormat.EAN_13, EAN);
        host.frames(5);
        assertEquals(EAN, event("captureReady", 1).getString("barcode"));
    }

    @Test
    public void embeddedPreviewPausesWhenItsLeaseLapsesAndDecodesOnlyWhenAskedAndShown() throws Exception {
        startEmbedded(false);
        // 14 s after start the preview is still live; 1.5 s later it pauses, since no bounds call
        // has come in.
        host.waitMs(14_000);
        host.frames(1);
        assertEquals("live", state());
        host.waitMs(1_500);
        host.frames(1);
        assertEquals("bridge_paused", state());
        ArDevice.picture = picture(BarcodeFormat.EAN_13, EAN);
        // Visible without decoding revives the preview, but it reads no barcode.
        bounds(true, false);
        host.frames(25);
        assertEquals("live", state());
        // Hidden with decoding requested also stays live for 25 frames and reads nothing; six more
        // frames return it to bridge_paused.
        bounds(false, true);
        host.frames(25);
        assertEquals("live", state());
        host.frames(6);
        assertEquals("bridge_paused", state());
        event("captureReady", 0);
        // A negative width and a zero viewport width are rejected.
        assertNotNull(rejection("setPreviewBounds", "width", -1, "height", 150, "viewportWidth", 160));
        assertNotNull(rejection("setPreviewBounds", "width", 200, "height", 150, "viewportWidth", 0));
    }

    @Test
    public void embeddedPreviewLightTogglesTheTorchAndTheTargetZoomsTheScanArea() throws Exception {
        startEmbedded(true);
        ArDevice.pose = at(3, -2);
        bounds(true, true);
        host.frames(25);
        // The Light button turns the ARCore torch on, and its label becomes Light off.
        assertTrue(host.tap("Light"));
        assertEquals(Config.FlashMode.TORCH, ((Session) field("arSession")).getConfig().getFlashMode());
        assertTrue(host.tap("Light off"));
        assertEquals(Config.FlashMode.OFF, ((Session) field("arSession")).getConfig().getFlashMode());
        bounds(true, true);
        // Taps inside the shown preview to switch the scan area to 2× zoom.
        host.tapAt(220, 56 + 40 + 150);
        assertTrue(shows("2.0× zoom · centre the barcode"));
        // An EAN-8 starting at column 40 lies outside the zoomed scan area, so twelve frames raise
        // no event.
        ArDevice.picture = picture(BarcodeFormat.EAN_8, "96385074", 40);
        host.frames(12);
        event("captureReady", 0);
        // At 2× the box reaches down to row 288 of 480, so a barcode from row 286 is in it.
        ArDevice.picture = picture(BarcodeFormat.EAN_13, EAN, 640, 480, -1, 286);
        host.frames(12);
        assertTrue(call("cancelCapture", "token", event("captureReady", 1).getString("token")).getBoolean("cancelled"));
        ArDevice.picture = picture(BarcodeFormat.EAN_8, "96385074", 40);
        bounds(true, true);
        // Tapping the same spot again returns to 1×, and the same EAN-8 is then read.
        host.tapAt(220, 56 + 40 + 150);
        assertTrue(shows("1.0× zoom · centre the barcode"));
        host.frames(12);
        assertEquals("96385074", event("captureReady", 2).getString("barcode"));
    }

}
