/*
 * Runs an ARCore camera session on a GL surface and records where the phone is and what it sees
 * into a local JSON-lines journal. It also decodes product barcodes with ML Kit and passes each
 * accepted one to the Capacitor web layer as a pending capture. onDrawFrame on the GL thread
 * drives the work: it gates on lifecycle and lease state, draws the camera image, follows the
 * reference frame, starts at most one decode at a time, and writes track, plane, gap and health
 * rows. The shared cameraEpoch counter and the barcodeBusy flag let the UI, GL and decoder threads
 * drop work that started before a pause, reset or toggle. The plugin moves the preview, reads
 * status, completes or cancels captures, and ends or restarts visits.
 */
package com.veldafen.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpatialPilotActivity extends BridgeActivity implements GLSurfaceView.Renderer {
    /**
     * The launching intent must carry exactly this value in "consentVersion", or onCreate finishes
     * with consent_missing before any journal is created. Each version/hash pair is written into
     * session_start, chosen by mode in createJournal.
     */
    private static final String CONSENT_VERSION = "spatial-pilot-android-v3";
    private static final String CONSENT_HASH =
        "89da55115f2ef0e848a180d6f04ea08716c2f75a061cfa14733cb186b06eaf5a";
    private static final String PHOTO_CONSENT_VERSION = "spatial-pilot-android-v4";
    private static final String PHOTO_CONSENT_HASH =
        "7bbec89a6a5df75362f733082831ca58341e0cc90fe0ba96d53bc924e4e2f2e6";
    private static final String REFERENCE_CONSENT_VERSION = "spatial-pilot-android-v6";
    private static final String REFERENCE_CONSENT_HASH =
        "5bef0937e93c0aef2cade5699cd340fe6dfbe396e30b1c99f4fe738391f3031a";
    private static final String LEARNING_CONSENT_VERSION = "spatial-pilot-android-v7";
    private static final String LEARNING_CONSENT_HASH =
        "662c78c57cdc5657e7ad22c26aa0e0fb7e1461db1d783385ee72a93b70d9d90d";
    /**
     * Track rows are written at most every 200 ms while tracking, so about 5 rows per second.
     */
    private static final long TRACK_INTERVAL_NS = 200_000_000L;
    /**
     * Barcode decodes start at most every 350 ms, and only when no earlier decode is still in
     * flight.
     */
    private static final long SCAN_INTERVAL_NS = 350_000_000L;
    /**
     * Four corners in normalised device coordinates, in triangle-strip order (bottom-left,
     * bottom-right, top-left, top-right), covering the whole viewport.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Keyed by object identity, so each ARCore Plane instance keeps one "plane-N" label for the
     * life of the current journal; cleared whenever a new journal starts.
     */
    private final Map<Plane, String> planeIds = new IdentityHashMap<>();
    /**
     * In learning mode a barcode is only accepted after this policy confirms it; reset on zoom
     * changes and on every gap row.
     */
    private final SpatialScanPolicy scanPolicy = new SpatialScanPolicy();
    private GLSurfaceView surface;
    private FloatBuffer quadBuffer;
    private FloatBuffer textureBuffer;
    private int textureId;
    private int shaderProgram;
    private int viewWidth;
    private int viewHeight;
    private Session arSession;
    private BarcodeScanner barcodeScanner;
    private SpatialJournalWriter journal;
    private FrameLayout mapperRoot;
    private TextView status;
    private TextView counters;
    private Button torchButton;
    private volatile boolean torchOn;
    /**
     * Set on the GL thread when the embedded-preview lease lapses; cleared by the next
     * setPreviewBounds call, which resumes the camera.
     */
    private volatile boolean previewLeasePaused;
    /**
     * The web layer must renew this deadline through setPreviewBounds (3 s each time, 15 s at
     * start) or the frame loop pauses the camera.
     */
    private volatile long previewLeaseUntilNs;
    private volatile boolean previewVisible;
    private volatile boolean decodingEnabled;
    /**
     * Either 1 or 2; read by the shader to magnify the preview and by scanFrame to shrink the
     * decode box to match.
     */
    private volatile float previewZoom = 1f;
    /**
     * Set when the surface size changes or a session is discarded, so the next frame passes
     * rotation and size to ARCore once.
     */
    private boolean displayGeometryDirty = true;
    private SpatialPilotPlugin spatialPlugin;
    private volatile boolean finished;
    private volatile boolean activityResumed;
    private volatile boolean arRunning;
    private volatile boolean mappingVisible = true;
    /**
     * Set when the device reaches severe thermal status; it blocks camera recovery and makes
     * showMapper end the visit instead of resuming.
     */
    private volatile boolean thermalHold;
    private String sessionId;
    private JSONObject journalHeader;
    private String visitId;
    private String frameId;
    private String testLocationId;
    private boolean learning;
    private String ownerToken;
    private String selectedStoreId;
    private boolean ordinaryBarcodePhoto;
    /**
     * Reason handed to outing.next at the next reference reset; writeGap overwrites it with any
     * gap reason that breaks the reference.
     */
    private String referenceBreakReason = "reference_reset";
    /**
     * While true, no mapped pose is published and no reference change is written;
     * resetReferenceJournal clears it once no capture or decode is in progress.
     */
    private boolean referenceResetPending;
    private SpatialOuting outing;
    private boolean embeddedPreview;
    private boolean autoFocusSupported;
    private boolean depthSupported;
    private int previewRenderWidth = 1;
    private int previewRenderHeight = 1;
    private final SpatialRecorderHealth recorderHealth = new SpatialRecorderHealth();
    /**
     * Stops recoverCamera from posting a second delayed resume while one is already waiting.
     */
    private boolean cameraRecoveryScheduled;
    /**
     * Counted within a 60-second window tracked by cameraRecoveryWindowNs; more than 3 attempts in
     * the window ends the visit.
     */
    private int cameraRecoveryAttempts;
    private long cameraRecoveryWindowNs;
    private final SpatialCaptureHandoff captureHandoff = new SpatialCaptureHandoff();
    private final SpatialAnchorFrame referenceFrame = new SpatialAnchorFrame();
    /**
     * In learning mode, the camera pose in the anchor-relative map frame; null while the reference
     * is settling, paused or being reset.
     */
    private volatile Pose currentMappedPose;
    /**
     * The newest tracked pose without an image, used by markLandmark and by the entry pose in
     * capture_link rows.
     */
    private volatile ScanSnapshot latestSnapshot;
    /**
     * Snapshot of the barcode row last written; completePendingCapture compares the live pose
     * against it.
     */
    private volatile ScanSnapshot acceptedSnapshot;
    private volatile int trackPoints;
    private volatile int barcodeCount;
    private volatile int linkedCaptureCount;
    private String lastBarcode;
    /**
     * Together with lastBarcode, suppresses the same value for 3 s after it was accepted.
     */
    private long lastBarcodeNs;
    private long startedElapsedNs;
    private long lastScanNs;
    private long lastTrackNs;
    private long lastUiNs;
    private long lastErrorNs;
    private long lastGeometryNs;
    private long lastGoodFrameNs;
    private long lastHealthNs;
    /**
     * Elapsed time of the previous fresh frame in learning mode; 0 means there is no baseline yet,
     * so no frame_gap can be reported.
     */
    private long lastNativeFrameNs;
    /**
     * Moved forward when the camera travels more than 0.25 m horizontally or a barcode is
     * accepted; 10 minutes without either ends a learning visit.
     */
    private long lastWorkNs;
    private float[] lastWorkPosition;
    private boolean wasTracking;
    /**
     * Starts at 1 for each journal and rises by one with every gap row, splitting the journal into
     * continuous stretches.
     */
    private int segment = 1;
    /**
     * Claimed by compareAndSet in onDrawFrame and released on every exit path of scanFrame and its
     * completion listener.
     */
    private final AtomicBoolean barcodeBusy = new AtomicBoolean(false);
    /**
     * Bumped on pause, resume, decoding toggles and reference resets; frames and decode results
     * carry the value they started with and are dropped if it has moved.
     */
    private final AtomicLong cameraEpoch = new AtomicLong();

    /**
     * PersonalScreenController gets the touch first; if it consumes it, normal view dispatch is
     * skipped.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return PersonalScreenController.touch(this, event) || super.dispatchTouchEvent(event);
    }

    /**
     * Order matters: ids, intent settings and the outing are set before the consent check, and the
     * journal is created before the UI and the scanner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the Capacitor bridge that hosts the
        // plugin.
        registerPlugin(SpatialPilotPlugin.class);
        super.onCreate(savedInstanceState);
        // Three separate ids: sessionId names the journal file, visitId is replaced by beginOuting
        // with the outing's id, and frameId names the logical coordinate frame.
        sessionId = UUID.randomUUID().toString();
        visitId = UUID.randomUUID().toString();
        frameId = UUID.randomUUID().toString();
        testLocationId = getIntent().getStringExtra("testLocationId");
        learning = getIntent().getBooleanExtra("learning", false);
        ownerToken = getIntent().getStringExtra("ownerToken");
        selectedStoreId = getIntent().getStringExtra("storeId");
        // Taken before beginOuting, which passes it to SpatialOuting.resume, and before the lease
        // deadline below, which counts from it.
        startedElapsedNs = SystemClock.elapsedRealtimeNanos();
        beginOuting();
        lastWorkNs = startedElapsedNs;
        ordinaryBarcodePhoto = getIntent().getBooleanExtra("ordinaryBarcodePhoto", false);
        embeddedPreview = getIntent().getBooleanExtra("embeddedPreview", false);
        // The first lease runs 15 s, longer than the 3 s renewal, so the web page has time to send
        // its first bounds.
        previewLeaseUntilNs = startedElapsedNs + 15_000_000_000L;
        String noticeVersion = getIntent().getStringExtra("consentVersion");
        // A missing or different consent version finishes the activity before the back handler,
        // the journal or the UI are set up.
        if (!CONSENT_VERSION.equals(noticeVersion)) {
            finishWith("consent_missing", false);
            return;
        }
        // With the plugin bound, back presses are handed to the web layer; without it, a pending
        // capture is cancelled; with neither, the press is consumed and nothing happens.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                SpatialCaptureHandoff.Capture pending = captureHandoff.pending();
                if (spatialPlugin != null) spatialPlugin.publishBackRequest();
                else if (pending != null) cancelPendingCapture(pending.token);
            }
        });
        // Keeps the display on for the whole mapping run so the camera is not stopped by screen
        // timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without a journal nothing can be recorded, so the activity ends with storage_unavailable
        // and no UI is built.
        if (!createJournal()) {
            finishWith("storage_unavailable", false);
            return;
        }
        createUi();
        // The scanner only reports UPC-A, UPC-E, EAN-8 and EAN-13; other symbologies are never
        // decoded.
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_EAN_13
            ).build();
        barcodeScanner = BarcodeScanning.getClient(options);
    }

    /**
     * Builds one of two layouts around the same GL surface: a small overlay positioned by the web
     * page in embedded mode, or a full-screen mapper with a status panel otherwise.
     */
    private void createUi() {
        mapperRoot = new FrameLayout(this);
        mapperRoot.setBackgroundColor(Color.BLACK);
        surface = new GLSurfaceView(this);
        // Asks the platform to keep the GL context across pauses so the camera texture and shader
        // made in onSurfaceCreated stay valid.
        surface.setPreserveEGLContextOnPause(true);
        surface.setEGLContextClientVersion(2);
        surface.setRenderer(this);
        surface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mapperRoot.addView(surface, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Embedded layout: status bar, tappable target box, torch and stop buttons; the root
        // starts at 1×1 px until setPreviewBounds places it.
        if (embeddedPreview) {
            status = text("Mapping active", 12, Color.WHITE);
            status.setBackgroundColor(0xbb08111f);
            counters = text("", 12, Color.WHITE);
            mapperRoot.addView(status, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(32), Gravity.BOTTOM
            ));
            // Draws the target box at 0.15–0.85 of the width and 0.25–0.70 of the height, the same
            // fractions scanFrame uses for its decode box at 1× zoom.
            View target = new View(this) {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas canvas) {
                    paint.setColor(0xfff43f5e);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(2));
                    canvas.drawRoundRect(
                        getWidth() * 0.15f, getHeight() * 0.25f,
                        getWidth() * 0.85f, getHeight() * 0.70f,
                        dp(12), dp(12), paint);
                }
            };
            target.setContentDescription("Barcode target. Tap to switch between 1 and 2 times zoom.");
            // Toggles between 1× and 2× and resets the scan policy so confirmations gathered at
            // one zoom are not counted toward the other.
            target.setOnClickListener(v -> {
                previewZoom = previewZoom == 1f ? 2f : 1f;
                scanPolicy.reset();
                status.setText(previewZoom + "× zoom · centre the barcode");
            });
            mapperRoot.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));
            torchButton = new Button(this);
            torchButton.setText("Light");
            torchButton.setAllCaps(false);
            torchButton.setVisibility(View.GONE);
            torchButton.setOnClickListener(v -> toggleTorch());
            FrameLayout.LayoutParams torchParams = new FrameLayout.LayoutParams(
                dp(72), dp(48), Gravity.LEFT | Gravity.TOP
            );
            mapperRoot.addView(torchButton, torchParams);
            Button stop = new Button(this);
            stop.setText("Stop");
            stop.setAllCaps(false);
            // The embedded stop refuses while a capture awaits save or cancel; the full-screen
            // stop below has no such check.
            stop.setOnClickListener(v -> {
                if (captureHandoff.pending() != null) {
                  status.setText("Save or cancel this item first");
                  return;
                }
                finishWith("user_stop", true);
            });
            mapperRoot.addView(stop, new FrameLayout.LayoutParams(
                dp(72), dp(48), Gravity.TOP | Gravity.RIGHT
            ));
            // Added at 1×1 px; the real size and position come from the web page through
            // setPreviewBounds.
            addContentView(mapperRoot, new FrameLayout.LayoutParams(1, 1));
            return;
        }
        // Full-screen layout: translucent panel at the top with title, status, counters and
        // notice, and a full-width stop button at the bottom.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(22), dp(16), dp(14));
        panel.setBackgroundColor(0xcc08111f);

        TextView title = text("Spatial mapping · local pilot", 20, Color.WHITE);
        status = text("Starting ARCore…", 15, 0xffe5e7eb);
        counters = text("0 points · 0 barcodes", 14, 0xff93c5fd);
        // The notice text depends on whether accepted barcode photos are handed to the Log.
        TextView notice = text(
            (ordinaryBarcodePhoto
              ? "Accepted barcode photos belong to your normal Log. Mapping journals contain no images. "
              : "Runs inside Outdate Tracker. No video or frames are saved or uploaded. ")
                + "Google Play Services for AR is provided by Google LLC and governed by Google’s Privacy Policy.",
            12, 0xffcbd5e1
        );
        panel.addView(title);
        panel.addView(status);
        panel.addView(counters);
        panel.addView(notice);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP
        );
        mapperRoot.addView(panel, panelParams);

        Button stop = new Button(this);
        stop.setText("Stop mapping");
        stop.setTextSize(17);
        stop.setAllCaps(false);
        stop.setOnClickListener(v -> finishWith("user_stop", true));
        FrameLayout.LayoutParams stopParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(58), Gravity.BOTTOM
        );
        stopParams.setMargins(dp(16), dp(12), dp(16), dp(24));
        mapperRoot.addView(stop, stopParams);
        addContentView(mapperRoot, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(3), 0, dp(3));
        return view;
    }

    /**
     * Converts density-independent units to pixels, rounded; with density 2.75, dp(16) =
     * round(44.0) = 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Tells the plugin whether the embedded overlay is live: embedded mode, not finished and the
     * mapper not hidden for a capture or ended visit.
     */
    boolean isEmbeddedPreview() { return embeddedPreview && !finished && mappingVisible; }

    /**
     * Places the embedded preview over a CSS rectangle reported by the web page and renews the
     * preview lease. The scale is web view pixel width over viewportScale: a 1080 px view with
     * viewportScale 360 gives 3, so a 300×200 CSS box at (30, 100) becomes 900×600 px at the web
     * view's left + 90 and top + 300, measured from the mapper's parent.
     */
    void setPreviewBounds(
        double cssX,
        double cssY,
        double cssWidth,
        double cssHeight,
        double viewportScale,
        boolean requestedVisible,
        boolean requestedDecoding
    ) {
        if (!embeddedPreview || finished || mapperRoot == null || getBridge() == null) return;
        // Each call extends the lease by 3 s; if the page stops calling, onDrawFrame pauses the
        // camera once the deadline passes.
        previewLeaseUntilNs = SystemClock.elapsedRealtimeNanos() + 3_000_000_000L;
        if (previewLeasePaused) {
            previewLeasePaused = false;
            resumeMappingCamera();
        }
        WebView web = getBridge().getWebView();
        if (web == null || web.getWidth() == 0) return;
        // Pixels per CSS unit; dividing by viewportScale converts the page's coordinate width into
        // device pixels.
        float scale = (float) (web.getWidth() / viewportScale);
        int[] webLocation = new int[2];
        int[] parentLocation = new int[2];
        web.getLocationInWindow(webLocation);
        ((View) mapperRoot.getParent()).getLocationInWindow(parentLocation);
        // Visible only when requested and at least 1 CSS px in each dimension.
        previewVisible = requestedVisible
            && cssWidth >= 1
            && cssHeight >= 1;
        boolean nextDecoding = previewVisible && requestedDecoding;
        // A change in decoding state bumps the epoch so a decode started under the old state is
        // discarded in acceptBarcodes.
        if (nextDecoding != decodingEnabled) cameraEpoch.incrementAndGet();
        decodingEnabled = nextDecoding;
        // The GL surface is resized only when the pixel size changes and only for a real box, so
        // hiding the preview keeps the surface at its last size.
        if (cssWidth >= 1 && cssHeight >= 1) {
            int nextWidth = Math.max(1, Math.round((float) cssWidth * scale));
            int nextHeight = Math.max(1, Math.round((float) cssHeight * scale));
            if (nextWidth != previewRenderWidth ||
                nextHeight != previewRenderHeight) {
                previewRenderWidth = nextWidth;
                previewRenderHeight = nextHeight;
                surface.setLayoutParams(new FrameLayout.LayoutParams(
                    nextWidth,
                    nextHeight
                ));
            }
        }
        // A hidden preview collapses the root to 1×1 px at the parent's origin while the surface
        // keeps its size inside it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            previewVisible
                ? Math.max(1, Math.round((float) cssWidth * scale)) : 1,
            previewVisible
                ? Math.max(1, Math.round((float) cssHeight * scale)) : 1);
        params.leftMargin = previewVisible ? webLocation[0] - parentLocation[0]
            + Math.round((float) cssX * scale) : 0;
        params.topMargin = previewVisible ? webLocation[1] - parentLocation[1]
            + Math.round((float) cssY * scale) : 0;
        mapperRoot.setLayoutParams(params);
    }

    /**
     * Builds the status object the plugin reports to the web page, combining recorderHealth's view
     * of frame, pose and save ages with counters and outing state.
     */
    JSObject recorderStatus() {
        long now = SystemClock.elapsedRealtimeNanos();
        SpatialRecorderHealth.Snapshot health = recorderHealth.snapshot(
            now, finished, activityResumed, arRunning, previewLeasePaused);
        JSObject value = new JSObject();
        value.put("state", health.state);
        value.put("active", mappingVisible && !finished);
        // Learning mode reports "settling" until the reference frame yields a mapped pose.
        value.put("referenceState",
            learning && currentMappedPose == null ? "settling" : "ready");
        value.put("frameAgeMs", health.frameAgeMs);
        value.put("poseAgeMs", health.poseAgeMs);
        value.put("savedAgeMs", health.savedAgeMs);
        value.put("frames", health.frames);
        value.put("poses", health.poses);
        value.put("trackPoints", trackPoints);
        value.put("previewVisible", previewVisible);
        // Uses the same policy check as the frame loop, so the reported flag matches whether
        // decodes can start.
        boolean shouldDecode = SpatialRecorderPolicy.decode(embeddedPreview,
            decodingEnabled, captureHandoff.pending() != null);
        value.put("decoding", shouldDecode);
        value.put("testLocationId", testLocationId);
        value.put("sessionId", sessionId);
        // Read once into a local so all three outing fields come from the same object.
        SpatialOuting current = outing;
        if (current != null) {
            value.put("chunkSeq", current.chunkSeq);
            value.put("referenceGeneration", current.generation);
            value.put("coordinateBreakReason", current.breakReason);
        }
        return value;
    }

    /**
     * Marks the activity resumed before resuming the camera, since resumeMappingCamera refuses
     * while activityResumed is false.
     */
    @Override
    public void onResume() {
        super.onResume();
        activityResumed = true;
        // The return to the foreground is recorded as a gap in learning journals.
        if (learning && !finished) writeGap("resume");
        if (mappingVisible) resumeMappingCamera();
    }

    /**
     * Starts or restarts ARCore. The session is built and configured only when none exists, that
     * is the first time and after recovery or restart discarded it; later calls just resume it.
     */
    private void resumeMappingCamera() {
        if (finished || surface == null || arRunning || !activityResumed || !mappingVisible) return;
        try {
            // Availability must be SUPPORTED_INSTALLED; any other state ends the activity with
            // arcore_not_ready.
            if (arSession == null) {
                if (ArCoreApk.getInstance().checkAvailability(this)
                    != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
                    finishWith("arcore_not_ready", false);
                    return;
                }
                arSession = new Session(this);
                Config config = new Config(arSession);
                config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                autoFocusSupported = cameraSupportsAutoFocus();
                // Autofocus is requested whether or not the camera reports support;
                // autoFocusSupported only changes the status text.
                config.setFocusMode(Config.FocusMode.AUTO);
                depthSupported = arSession.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
                if (depthSupported) config.setDepthMode(Config.DepthMode.AUTOMATIC);
                arSession.configure(config);
                writeCameraConfig(config);
                // The torch button exists only in embedded mode and is shown only if the ARCore
                // camera reports a flash unit.
                if (torchButton != null) {
                    CameraManager cameraManager =
                        (CameraManager) getSystemService(CAMERA_SERVICE);
                    CameraCharacteristics characteristics = cameraManager
                        .getCameraCharacteristics(arSession.getCameraConfig().getCameraId());
                    Boolean flash = characteristics.get(
                        CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    torchButton.setVisibility(Boolean.TRUE.equals(flash)
                        ? View.VISIBLE : View.GONE);
                }
            }
            // Bumped before resuming so frames or decodes from the previous run are discarded.
            cameraEpoch.incrementAndGet();
            arSession.resume();
            recorderHealth.resumed(SystemClock.elapsedRealtimeNanos());
            surface.onResume();
            arRunning = true;
            status.setText(autoFocusSupported
                ? "Autofocus on · move normally" : "Fixed-focus camera · move back until bars are sharp");
        } catch (Exception exception) {
            // In learning mode a failed start goes through the bounded retry in recoverCamera;
            // otherwise the activity ends.
            writeError("resume", exception);
            if (learning) recoverCamera();
            else finishWith("arcore_start_failed", false);
        }
    }

    /**
     * The gap row is written while the session is still open, then the camera is paused before the
     * superclass pause.
     */
    @Override
    public void onPause() {
        if (learning && !finished) writeGap("background");
        activityResumed = false;
        pauseMappingCamera();
        super.onPause();
    }

    /**
     * Stops ARCore and the GL surface and drops the current mapped pose; the epoch is bumped even
     * when the camera was not running.
     */
    private void pauseMappingCamera() {
        // Invalidates callbacks captured before the pause.
        cameraEpoch.incrementAndGet();
        if (!arRunning) return;
        if (surface != null) surface.onPause();
        if (arSession != null) {
            try {
                arSession.pause();
            } catch (Exception exception) {
                writeError("pause", exception);
            }
        }
        arRunning = false;
        // The pose is cleared and the reference frame told it was interrupted, so no pose from
        // before the pause is used after resuming.
        currentMappedPose = null;
        referenceFrame.interrupted();
        // A paused camera is not a frame gap; the next frame after resuming starts the count.
        lastNativeFrameNs = 0L;
    }

    /**
     * finishWith already closes the journal with its own reason, so activity_destroyed is only
     * written when the activity ends some other way.
     */
    @Override
    public void onDestroy() {
        if (!finished) closeJournal("activity_destroyed");
        finished = true;
        captureHandoff.clear();
        if (barcodeScanner != null) barcodeScanner.close();
        if (arSession != null) {
            referenceFrame.reset();
            arSession.close();
            arSession = null;
        }
        super.onDestroy();
    }

    void bindSpatialPlugin(SpatialPilotPlugin plugin) { spatialPlugin = plugin; }

    /**
     * Synchronized with the decode listener and journal writes so the payload reflects one
     * consistent pending capture.
     */
    synchronized JSObject pendingCapturePayload() {
        JSObject payload = new JSObject();
        // pendingForDelivery is used rather than pending, so the handoff decides which capture may
        // be shown to the web layer.
        SpatialCaptureHandoff.Capture pending = captureHandoff.pendingForDelivery();
        payload.put("active", pending != null);
        if (testLocationId != null) payload.put("testLocationId", testLocationId);
        if (pending != null) {
            payload.put("token", pending.token);
            payload.put("barcode", pending.barcode);
            if (pending.barcodePhoto != null) payload.put("barcodePhoto", pending.barcodePhoto);
        }
        return payload;
    }

    /**
     * Plain completion without test-location details.
     */
    boolean completePendingCapture(String token, String clientCaptureId) {
        return completePendingCapture(token, clientCaptureId, null, null, false);
    }

    /**
     * Completes the pending capture identified by token and writes a capture_link row through the
     * handoff's callback. Returns false only when the handoff reports the token invalid; otherwise
     * shows the mapper with a message that says whether the capture was linked.
     */
    boolean completePendingCapture(
        String token,
        String clientCaptureId,
        String testName,
        String testArea,
        boolean testAway
    ) {
      // Read before taking the lock; the capture's barcode row set this, and it is compared with
      // the live pose and cleared afterwards.
      ScanSnapshot persisted = acceptedSnapshot;
        boolean linked;
        synchronized (this) {
        SpatialCaptureHandoff.Completion result = captureHandoff.complete(
            token,
            clientCaptureId,
            (barcodeSeq, clientId) -> {
                // The callback's append result is returned to captureHandoff.complete, which
                // decides the completion outcome.
                JSONObject link = baseRow("capture_link", SystemClock.elapsedRealtimeNanos());
                link.put("barcodeSeq", barcodeSeq);
                link.put("clientId", clientId);
                // In learning mode, the row records whether the item was taken away and, when
                // possible, the camera pose at the moment of saving.
                if (learning) {
                    link.put("away", testAway);
                    ScanSnapshot entry = latestSnapshot;
                    long entryNow = SystemClock.elapsedRealtimeNanos();
                    // The entry pose is added only if the latest pose is tracked, at most 500 ms
                    // old, in the same logical frame as the barcode, and within 1 m horizontally
                    // of it: an offset of (0.6, 0.8) on x and z gives exactly 1.0 and is kept;
                    // (0.8, 0.8) gives 1.13 and is left out.
                    if (entry != null && persisted != null && entry.tracked &&
                        entryNow - entry.elapsedNs <= 500_000_000L &&
                        frameId.equals(persisted.logicalFrameId) &&
                        frameId.equals(entry.logicalFrameId) &&
                        Math.hypot(
                            entry.translation[0] - persisted.translation[0],
                            entry.translation[2] - persisted.translation[2]) <= 1d) {
                        link.put("entryQuaternion", floats(entry.rotation));
                        link.put("entryImageRotationDegrees", entry.rotationDegrees);
                        link.put("entryAgeMs",
                            (entryNow - entry.elapsedNs) / 1_000_000L);
                    }
                    if (testLocationId != null) {
                        link.put("test", true);
                        // Test rows fall back to the pending capture's barcode value when no name
                        // is given.
                        link.put("name", testName == null
                            ? captureHandoff.pending().barcode : testName);
                        if (testArea != null) link.put("area", testArea);
                    }
                }
                return append(link);
            }
        );
        // An invalid token changes nothing: no counter, no UI and no snapshot clearing.
        if (result == SpatialCaptureHandoff.Completion.INVALID) return false;
        linked = result == SpatialCaptureHandoff.Completion.LINKED;
        if (linked) linkedCaptureCount++;
        }
        runOnUiThread(() -> showMapper(linked
            ? "Item saved · scan the next product"
            : "Item saved · location unavailable · scan the next product"));
        // Cleared only if unchanged, so a newer barcode accepted meanwhile keeps its snapshot.
        if (acceptedSnapshot == persisted) acceptedSnapshot = null;
        // If camera recovery gave up while this capture was pending, recoverCamera skipped ending
        // the visit; it is ended now that the capture is closed.
        if (cameraRecoveryAttempts > 3) runOnUiThread(this::endVisit);
        return true;
    }

    /**
     * Returns false when the handoff does not recognise the token; otherwise the mapper is shown
     * again on the UI thread.
     */
    boolean cancelPendingCapture(String token) {
        if (!captureHandoff.cancel(token)) return false;
        runOnUiThread(() -> showMapper("Item canceled · scan when ready"));
        return true;
    }

    /**
     * Returns to mapping after a capture is saved or cancelled, hiding the keyboard and resuming
     * the camera.
     */
    private void showMapper(String message) {
        if (finished) return;
        // Under thermal hold the visit is ended instead of restarting the camera.
        if (thermalHold) {
            endVisit();
            return;
        }
        View focused = getCurrentFocus();
        InputMethodManager input = (InputMethodManager)
            getSystemService(INPUT_METHOD_SERVICE);
        if (input != null && focused != null) input.hideSoftInputFromWindow(
            focused.getWindowToken(), 0);
        mappingVisible = true;
        if (mapperRoot != null) mapperRoot.setVisibility(View.VISIBLE);
        if (status != null) status.setText(message);
        resumeMappingCamera();
    }

    /**
     * Hands a freshly prepared capture to the web layer. Skipped if the activity finished or the
     * capture is no longer the pending one, which can happen between the decoder thread posting
     * this and it running.
     */
    private void showLogForCapture(SpatialCaptureHandoff.Capture capture) {
        if (finished || captureHandoff.pending() != capture) return;
        // In full-screen mode the mapper is hidden and the camera paused while the web Log form is
        // shown; the embedded overlay stays in place.
        if (!embeddedPreview) {
            mappingVisible = false;
            pauseMappingCamera();
            if (mapperRoot != null) mapperRoot.setVisibility(View.GONE);
        }
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().requestFocus();
        }
        spatialPlugin.publishCapture(pendingCapturePayload());
    }

    /**
     * Ends the session for an account change even with a capture pending; finishWith clears the
     * handoff first.
     */
    boolean stopForIdentityExit() {
        if (finished) return false;
        runOnUiThread(() -> finishWith("account_change", true));
        return true;
    }

    /**
     * A deliberate stop is refused while a capture is pending or after finishing; a non-deliberate
     * one is treated as an identity exit.
     */
    boolean stopSession(boolean deliberate) {
        if (!deliberate) return stopForIdentityExit();
        if (finished || captureHandoff.pending() != null) return false;
        runOnUiThread(() -> finishWith("user_stop", true));
        return true;
    }

    /**
     * Runs on the GL thread whenever a context is created: builds the draw buffers, camera texture
     * and shader program.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        quadBuffer = directBuffer(QUAD);
        textureBuffer = directBuffer(new float[8]);
        textureId = createCameraTexture();
        shaderProgram = createProgram();
        if (arSession != null) {
            // A session can already exist when the context is recreated, so it is pointed at the
            // new texture here; onDrawFrame also sets it each frame.
            arSession.setCameraTextureNames(new int[] {textureId});
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    /**
     * A new size marks the display geometry dirty so ARCore crops the camera image to the new
     * aspect on the next frame.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        displayGeometryDirty = true;
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Per-frame driver on the GL thread. After the policy and lease gates it updates ARCore and
     * checks that the session and epoch still match. It then draws, updates the reference pose,
     * may start a decode and writes the timed journal rows; every timer compares
     * elapsedRealtimeNanos against the last time that work ran.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared every frame so a paused or gated preview shows black rather than a stale image.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // SpatialRecorderPolicy decides from lifecycle, visibility, mode and capture state whether
        // this frame does any camera work.
        if (!SpatialRecorderPolicy.track(
            finished,
            activityResumed,
            mappingVisible,
            embeddedPreview,
            captureHandoff.pending() != null
        )) return;
        // Lease expiry is flagged on the GL thread but the pause runs on the UI thread, which
        // checks the flag again in case setPreviewBounds renewed the lease in between.
        if (embeddedPreview &&
          SystemClock.elapsedRealtimeNanos() > previewLeaseUntilNs) {
          if (previewLeasePaused) return;
          previewLeasePaused = true;
          runOnUiThread(() -> {
            if (previewLeasePaused) {
              writeGap("bridge_pause");
              pauseMappingCamera();
            }
          });
          return;
        }
        // Session and epoch are copied so a pause, reset or recovery during update can be detected
        // afterwards.
        final Session session = arSession;
        if (session == null || textureId == 0) return;
        // Compared after update and in the camera-error path to discard frames that belong to an
        // earlier camera run.
        final long epoch = cameraEpoch.get();
        try {
            // Set every frame so a recreated session or GL context always samples the current
            // texture.
            session.setCameraTextureNames(new int[] {textureId});
            if (displayGeometryDirty && viewWidth > 0 && viewHeight > 0) {
                session.setDisplayGeometry(displayRotation(), viewWidth, viewHeight);
                displayGeometryDirty = false;
            }
            // May throw CameraNotAvailableException, handled below by scheduling camera recovery.
            Frame frame = session.update();
            // The frame is discarded without drawing if anything changed while update ran.
            if (session != arSession || epoch != cameraEpoch.get() ||
                !activityResumed ||
                !mappingVisible || finished) return;
            drawCamera(frame);
            Camera camera = frame.getCamera();
            long now = SystemClock.elapsedRealtimeNanos();
            // Only frames recorderHealth reports as fresh drive gap detection, decoding and the
            // tracking branch; the tracking flag also feeds its pose count.
            boolean freshFrame = recorderHealth.frame(frame.getTimestamp(), now,
                camera.getTrackingState() == TrackingState.TRACKING);
            if (learning && freshFrame) {
                // In learning mode, more than 2 s between fresh frames is recorded as frame_gap;
                // after a pause the baseline is 0, so the first frame only starts the count.
                if (lastNativeFrameNs > 0 && now - lastNativeFrameNs > 2_000_000_000L) {
                  writeGap("frame_gap", camera);
                }
                lastNativeFrameNs = now;
                // A pending reset is applied only when no capture is pending and no decode is in
                // flight, because it closes the journal those rows would go to.
                if (referenceResetPending && captureHandoff.pending() == null &&
                    !barcodeBusy.get()) {
                    resetReferenceJournal();
                }
                // No mapped pose is published while a reset is pending; otherwise the reference
                // frame maps this camera pose.
                currentMappedPose = referenceResetPending
                    ? null
                    : referenceFrame.update(session, camera,
                        frame.getTimestamp(), now);
                // The reset_needed gap row is written only on the first frame that finds the
                // reset, not on every frame while it stays pending.
                if (referenceFrame.resetNeeded()) {
                    if (!referenceResetPending) {
                        writeGap(referenceFrame.resetReason(), camera);
                    }
                    referenceResetPending = true;
                    currentMappedPose = null;
                    if (captureHandoff.pending() == null && !barcodeBusy.get()) {
                        resetReferenceJournal();
                    }
                }
                // Reference changes are written only while the reference is stable, so a change is
                // never logged into a journal about to be replaced.
                if (!referenceResetPending) {
                    writeReferenceChange(referenceFrame.takeChange());
                }
            }
            // A decode starts only if the screen is not blacked out, policy allows decoding, 350
            // ms have passed and the busy flag can be claimed; scanFrame releases the flag.
            if (freshFrame) {
                // The personal-screen blackout also stops decoding here, before any image is
                // acquired.
                boolean blackedOut = spatialPlugin != null
                    && spatialPlugin.personalScreenBlack();
                if (!blackedOut && SpatialRecorderPolicy.decode(embeddedPreview,
                    decodingEnabled, captureHandoff.pending() != null) &&
                    now - lastScanNs >= SCAN_INTERVAL_NS &&
                    barcodeBusy.compareAndSet(false, true)) {
                    lastScanNs = now;
                    scanFrame(frame, camera, now);
                }
            }
            // Tracking counts only on fresh frames; learning mode also needs a mapped pose before
            // any pose is used.
            boolean trackingNow = freshFrame && camera.getTrackingState()
                == TrackingState.TRACKING;
            // In learning mode all positions come from the mapped pose; otherwise the raw ARCore
            // camera pose is used.
            if (trackingNow && (!learning || currentMappedPose != null)) {
                Pose cameraPose = learning ? currentMappedPose : camera.getPose();
                float[] translation = cameraPose.getTranslation();
                // Only horizontal movement on x and z counts as work: moving from (0, 0) to (0.2,
                // 0.2) is 0.28 m and resets the idle timer; (0.1, 0.2) is 0.22 m and does not.
                if (lastWorkPosition == null || Math.hypot(
                    translation[0] - lastWorkPosition[0],
                    translation[2] - lastWorkPosition[2]) > .25d) {
                    lastWorkPosition = translation;
                    lastWorkNs = now;
                }
                // tracking_resumed is written when tracking returns after a loss, or when it never
                // dropped but no good frame came for over 2 s.
                if (learning) {
                    if (wasTracking) {
                        if (lastGoodFrameNs > 0 &&
                            now - lastGoodFrameNs > 2_000_000_000L) {
                            writeGap("tracking_resumed");
                        }
                    } else {
                        writeGap("tracking_resumed");
                    }
                }
                wasTracking = true;
                lastGoodFrameNs = now;
                // The pose-only snapshot uses 1×1 image size since no image is acquired here; its
                // tracked flag requires a mapped pose in learning mode.
                latestSnapshot = new ScanSnapshot(
                    camera,
                    1,
                    1,
                    now,
                    imageRotation(),
                    learning ? currentMappedPose : camera.getPose(),
                    !learning || currentMappedPose != null
                );
                latestSnapshot.referenceId = referenceFrame.id();
                latestSnapshot.referenceDistance = referenceFrame.distance();
                latestSnapshot.logicalFrameId = frameId;
                // Track rows are throttled to TRACK_INTERVAL_NS; lastTrackNs of 0 after a new
                // journal lets the first tracked frame write immediately.
                if (now - lastTrackNs >= TRACK_INTERVAL_NS) {
                    lastTrackNs = now;
                    writeTrack(camera, frame, now);
                }
                // In learning mode vertical planes are written at most every 10 s.
                if (learning &&
                    now - lastGeometryNs >= 10_000_000_000L) {
                    lastGeometryNs = now;
                    writePlanes(session, now);
                }
            } else if (freshFrame && learning && wasTracking && !trackingNow) {
                wasTracking = false;
                writeGap("tracking_lost", camera);
            }
            // SpatialScanPolicy.rotate decides from journal age, size and row count, and from
            // capture and decode state, whether to start a checkpoint journal.
            if (learning) {
                SpatialJournalWriter current = journal;
                if (current != null &&
                    SpatialScanPolicy.rotate(now -
                    startedElapsedNs, current.bytes(), journal.rows(),
                    captureHandoff.pending() != null, barcodeBusy.get())) rotateJournal();
            }
            // Battery and thermal status are logged once a minute in learning mode.
            if (learning && now - lastHealthNs >= 60_000_000_000L) {
                lastHealthNs = now;
                writeHealth(now);
            }
            // Ten minutes, 600 s, without movement or an accepted barcode ends the visit, unless a
            // capture is pending or a decode in flight.
            if (learning && now - lastWorkNs >= 600_000_000_000L &&
                captureHandoff.pending() == null && !barcodeBusy.get()) {
                runOnUiThread(this::endVisit);
            }
            // Status and counter text are refreshed at most four times a second.
            if (now - lastUiNs >= 250_000_000L) {
                lastUiNs = now;
                updateUi(camera, now);
            }
        } catch (CameraNotAvailableException exception) {
            // Camera errors from a superseded session or epoch, or while hidden or paused, are
            // ignored; otherwise recovery runs on the UI thread after checking again.
            if (session != arSession || epoch != cameraEpoch.get() ||
                !mappingVisible ||
                !activityResumed) return;
            writeError("camera", exception);
            // The check is repeated on the UI thread because the session or epoch can change
            // before the posted action runs.
            runOnUiThread(() -> {
              if (session == arSession && epoch == cameraEpoch.get() &&
                  mappingVisible) recoverCamera();
            });
        } catch (Exception exception) {
            // Any other per-frame failure is only logged; the next frame tries again.
            writeError("frame", exception);
        }
    }

    /**
     * Uses the activity's own display from API 30 and the window manager's default display before
     * that.
     */
    private int displayRotation() {
        if (Build.VERSION.SDK_INT >= 30 && getDisplay() != null) {
            return getDisplay().getRotation();
        }
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Draws the camera image as a full-viewport quad using texture coordinates ARCore computes for
     * the current display rotation and crop.
     */
    private void drawCamera(Frame frame) {
        // Skipped until ARCore delivers a frame with a timestamp or if the shader program was not
        // created.
        if (frame.getTimestamp() == 0L || shaderProgram == 0) return;
        quadBuffer.position(0);
        textureBuffer.position(0);
        // Fills textureBuffer with the texture coordinate for each QUAD corner, so rotation and
        // aspect cropping follow the display geometry set earlier.
        frame.transformCoordinates2d(
          Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
          quadBuffer,
          Coordinates2d.TEXTURE_NORMALIZED,
          textureBuffer
        );
        // Depth test and depth writes are off for the background quad; the depth mask is restored
        // after drawing.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glUseProgram(shaderProgram);
        int position = GLES20.glGetAttribLocation(shaderProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(shaderProgram, "aTexCoord");
        quadBuffer.position(0);
        textureBuffer.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quadBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(
            texCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer
        );
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(
            GLES20.glGetUniformLocation(shaderProgram, "uTexture"), 0
        );
        // The fragment shader samples (t − 0.5) / zoom + 0.5, so at 2× a texture coordinate of 0
        // samples 0.25 and the preview shows the central half of the image.
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(shaderProgram, "uZoom"), previewZoom
        );
        // Four vertices as a triangle strip form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glDepthMask(true);
    }

    /**
     * Writes one track row with pose, tracking state and intrinsics. Synchronized with the other
     * journal writers so seq and the counter stay consistent.
     */
    private synchronized void writeTrack(Camera camera, Frame frame, long now) {
        Pose cameraPose = learning ? currentMappedPose : camera.getPose();
        if (cameraPose == null) return;
        float[] translation = cameraPose.getTranslation();
        float[] rotation = cameraPose.getRotationQuaternion();
        CameraIntrinsics intrinsics = camera.getImageIntrinsics();
        JSONObject row = baseRow("track", now);
        try {
            // The sequence number is only committed after the row is appended, so a failed write
            // keeps the count and the next row reuses the number.
            int seq = trackPoints + 1;
            row.put("seq", seq);
            row.put("frameTimestampNs", frame.getTimestamp());
            row.put("position", floats(translation));
            row.put("quaternion", floats(rotation));
            row.put("tracking", camera.getTrackingState().name().toLowerCase(Locale.ROOT));
            row.put("failureReason",
                camera.getTrackingFailureReason().name().toLowerCase(Locale.ROOT));
            row.put("focalLength", floats(intrinsics.getFocalLength()));
            row.put("principalPoint", floats(intrinsics.getPrincipalPoint()));
            row.put("imageDimensions", ints(intrinsics.getImageDimensions()));
            row.put("depthSupported", depthSupported);
            if (learning) {
                row.put("segment", segment);
                row.put("captureElapsedNs", now - startedElapsedNs);
            }
            if (learning) {
                row.put("referenceId", referenceFrame.id());
                row.put("referenceDistance", referenceFrame.distance());
            }
            // A failed append is turned into an exception so it is logged as track_write like any
            // other write failure.
            if (!append(row)) throw new IllegalStateException("track journal unavailable");
            trackPoints = seq;
            recorderHealth.recorded(now);
        } catch (Exception exception) {
            writeError("track_write", exception);
        }
    }

    /**
     * Acquires the CPU camera image, records the pose and decode box at this moment, and starts ML
     * Kit on it; the completion listener runs on the common ForkJoinPool. The image and busy flag
     * are released on every path.
     */
    private void scanFrame(Frame frame, Camera camera, long now) {
      // The epoch at the start of the decode is checked in acceptBarcodes, so results from before
      // a pause, reset or toggle are dropped.
      final long epoch = cameraEpoch.get();
        final Image image;
        try {
            // No image yet simply skips this decode; other failures are logged. Both release the
            // busy flag so the next interval can try again.
            image = frame.acquireCameraImage();
        } catch (NotYetAvailableException unavailable) {
            barcodeBusy.set(false);
            return;
        } catch (Exception exception) {
            barcodeBusy.set(false);
            writeError("camera_image", exception);
            return;
        }
        try {
            // One rotation value is used for the snapshot, the ML Kit input and the photo, so
            // their coordinates agree.
            int rotation = imageRotation();
            ScanSnapshot captureSnapshot = null;
            try {
                captureSnapshot = new ScanSnapshot(
                    camera,
                    image.getWidth(),
                    image.getHeight(),
                    now,
                    rotation,
                    learning ? currentMappedPose : camera.getPose(),
                    !learning || currentMappedPose != null
                );
                captureSnapshot.segment = segment;
                captureSnapshot.referenceId = referenceFrame.id();
                captureSnapshot.referenceDistance = referenceFrame.distance();
                captureSnapshot.logicalFrameId = frameId;
                // The drawn target box spans 0.15–0.85 of the view width and 0.25–0.70 of its
                // height. The shader magnifies around the centre, so the same box covers less of
                // the unzoomed frame, and its middle moves toward the centre: at 2× it is
                // 0.325–0.675 by 0.375–0.6.
                float half = 0.35f / previewZoom;
                // At 1× this gives half-sizes 0.35 and 0.225 around a middle of 0.475, matching
                // the drawn 0.15–0.85 by 0.25–0.70 box.
                float halfHeight = 0.225f / previewZoom;
                float middle = 0.5f - 0.025f / previewZoom;
                float[] center = {
                  0.5f - half, middle - halfHeight,
                  0.5f + half, middle + halfHeight
                };
                float[] imageBounds = new float[4];
                // The box is given as two corners in view coordinates and mapped to camera-image
                // pixels; min and max rebuild a well-ordered box because rotation can swap or
                // reverse the corners.
                frame.transformCoordinates2d(Coordinates2d.VIEW_NORMALIZED,
                    center, Coordinates2d.IMAGE_PIXELS, imageBounds);
                // Stored as [left, top, right, bottom] in unrotated image pixels, the same space
                // acceptBarcodes moves barcode centres into.
                captureSnapshot.bounds = new float[] {
                    Math.min(imageBounds[0], imageBounds[2]),
                    Math.min(imageBounds[1], imageBounds[3]),
                    Math.max(imageBounds[0], imageBounds[2]),
                    Math.max(imageBounds[1], imageBounds[3])
                };
            } catch (Exception exception) {
                writeError("barcode_geometry", exception);
            }
            // May be null if the geometry step failed; acceptBarcodes then skips the box filter
            // and no evidence row can be written.
            final ScanSnapshot copiedSnapshot = captureSnapshot;
            InputImage input = InputImage.fromMediaImage(image, rotation);
            // The listener runs off the main thread; acceptance happens under the activity lock,
            // and the photo is encoded afterwards while the image is still open.
            barcodeScanner.process(input)
                .addOnCompleteListener(
                    ForkJoinPool.commonPool(),
                    task -> {
                        SpatialCaptureHandoff.Capture created = null;
                        try {
                            if (task.isSuccessful()) {
                                // Holding the activity lock keeps acceptance from interleaving
                                // with journal writes, resets and capture completion.
                                synchronized (SpatialPilotActivity.this) {
                                    created = acceptBarcodes(
                                        task.getResult(), copiedSnapshot, epoch);
                                }
                                // A photo is attached only in ordinary-photo mode, and only for a
                                // capture just created from this image.
                                if (created != null && ordinaryBarcodePhoto) {
                                    try {
                                        captureHandoff.attachPhoto(created.token,
                                            SpatialBarcodePhoto.encode(image, rotation));
                                    } catch (Exception ignored) {
                                        // The capture stays usable without a photo.
                                    }
                                }
                            } else if (task.getException() != null) {
                                writeError("barcode_scan", task.getException());
                            }
                        } finally {
                            // The image is closed and the busy flag released whether decoding
                            // succeeded, failed or threw.
                            image.close();
                            barcodeBusy.set(false);
                        }
                        // The capture is marked prepared only after the photo step, then shown on
                        // the UI thread.
                        if (created != null) {
                            captureHandoff.finishPreparation(created.token);
                            final SpatialCaptureHandoff.Capture ready = created;
                            runOnUiThread(() -> showLogForCapture(ready));
                        }
                    }
                );
        } catch (Exception exception) {
            // If the decode could not start, the listener never runs, so the image and flag are
            // released here.
            image.close();
            barcodeBusy.set(false);
            writeError("barcode_start", exception);
        }
    }

    /**
     * Picks one barcode from a decode result and turns it into a pending capture, or returns null.
     * It refuses if anything changed since the frame: finished, paused, hidden, a capture pending,
     * epoch moved, or embedded decoding off.
     */
    private SpatialCaptureHandoff.Capture acceptBarcodes(
        List<Barcode> barcodes,
        ScanSnapshot snapshot,
        long mappingEpoch
    ) {
        // A pending capture blocks acceptance, so a new capture is only created while none awaits
        // the web layer.
        if (finished || !activityResumed || !mappingVisible ||
            captureHandoff.pending() != null || mappingEpoch != cameraEpoch.get() ||
            (embeddedPreview && !decodingEnabled)) return null;
        // No plugin to hand the capture to, or a blacked-out personal screen, also means no
        // capture.
        if (spatialPlugin == null || spatialPlugin.personalScreenBlack()) return null;
        long now = SystemClock.elapsedRealtimeNanos();
        Barcode selected = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        // Values that SpatialBarcode.canonical rejects are skipped, with UPC-E flagged so it is
        // normalised by its own rules.
        for (Barcode barcode : barcodes) {
            if (SpatialBarcode.canonical(barcode.getRawValue(),
                barcode.getFormat() == Barcode.FORMAT_UPC_E) == null) continue;
            Point[] points = barcode.getCornerPoints();
            // Outside learning mode, or without corner points, the barcode is taken without a
            // distance, so later valid barcodes replace it and the last one wins.
            if (!learning || points == null || points.length <= 0) {
              selected = barcode;
              continue;
            }
            // The centre is the mean of the corner points in the rotated image ML Kit saw.
            double cx = 0d;
            double cy = 0d;
            for (Point point : points) {
                cx += point.x / (double) points.length;
                cy += point.y / (double) points.length;
            }
            int imageWidth = snapshot == null ? 1 : snapshot.imageWidth;
            int imageHeight = snapshot == null ? 1 : snapshot.imageHeight;
            if (snapshot != null) {
                // The centre is moved back into unrotated image pixels so it can be compared with
                // the decode box.
                double[] unrotated = SpatialScanPolicy.unrotate(
                    cx,
                    cy,
                    imageWidth,
                    imageHeight,
                    snapshot.rotationDegrees
                );
                cx = unrotated[0];
                cy = unrotated[1];
                float[] target = snapshot.bounds;
                // Barcodes whose centre falls outside the target box are ignored.
                if (target != null && (
                    cx < target[0] || cx > target[2] ||
                        cy < target[1] || cy > target[3])) continue;
                double dx = cx / imageWidth - 0.5d;
                double dy = cy / imageHeight - 0.5d;
                double distance = Math.hypot(dx, dy);
                // The barcode nearest the image centre wins; on a tie the earlier one stays. In a
                // 640×480 image, centres at (400, 240) and (320, 300) both lie 0.125 from the
                // centre, so the first is kept.
                if (distance >= bestDistance) continue;
                bestDistance = distance;
            }
            selected = barcode;
        }
        if (selected == null) {
          // In learning mode the policy is told that nothing usable was seen in this frame.
          if (learning) scanPolicy.confirm(null, now);
          return null;
        }
        Barcode match = selected;
        String value = SpatialBarcode.canonical(
            selected.getRawValue(),
            selected.getFormat() == Barcode.FORMAT_UPC_E
        );
        // In learning mode the value must be confirmed by the scan policy before it is accepted.
        if (learning && !scanPolicy.confirm(value, now)) return null;
        // The same value within 3 s of its last acceptance is ignored: a repeat 2.9 s later is
        // dropped, one at 3.0 s is accepted.
        if (value.equals(lastBarcode) && now - lastBarcodeNs < 3_000_000_000L) {
          return null;
        }
        // Evidence is written only if the snapshot was tracked and at most 1.5 s old at
        // acceptance; otherwise the capture carries no barcode row.
        SpatialCaptureHandoff.EvidenceWriter evidenceWriter = snapshot != null
          && snapshot.tracked && now - snapshot.elapsedNs <= 1_500_000_000L
          ? () -> writeBarcode(match, value, snapshot) : null;
        SpatialCaptureHandoff.Capture capture = captureHandoff.accept(
          value, evidenceWriter, true);
        // If the handoff refuses the capture, the duplicate timer and work timer are left
        // untouched.
        if (capture == null) return null;
        lastBarcode = value;
        lastBarcodeNs = now;
        lastWorkNs = now;
        return capture;
    }

    /**
     * Called through the handoff's evidence writer to log the accepted barcode with its pose and
     * intrinsics; returns the new sequence number, or 0 if the row could not be appended.
     */
    private int writeBarcode(
        Barcode barcode,
        String value,
        ScanSnapshot snapshot
    ) throws JSONException {
        // Stamped when written: the frame's time can be older than a track row written during
        // the decode, and the journal refuses rows older than its last.
        JSONObject row = baseRow("barcode", SystemClock.elapsedRealtimeNanos());
        // As with track rows, the counter and acceptedSnapshot only change after a successful
        // append.
        int seq = barcodeCount + 1;
        row.put("seq", seq);
        row.put("barcode", value);
        row.put("format", barcode.getFormat());
        row.put("imageWidth", snapshot.imageWidth);
        row.put("imageHeight", snapshot.imageHeight);
        row.put("imageRotationDegrees", snapshot.rotationDegrees);
        row.put("position", floats(snapshot.translation));
        row.put("quaternion", floats(snapshot.rotation));
        row.put("focalLength", floats(snapshot.focalLength));
        row.put("principalPoint", floats(snapshot.principalPoint));
        row.put("corners", corners(
            barcode.getCornerPoints(), snapshot.imageWidth, snapshot.imageHeight,
            snapshot.rotationDegrees));
        if (learning) {
            row.put("segment", snapshot.segment);
            row.put("captureElapsedNs", snapshot.elapsedNs - startedElapsedNs);
        }
        if (learning) {
            row.put("referenceId", snapshot.referenceId);
            row.put("referenceDistance", snapshot.referenceDistance);
        }
        // The location fix is optional and only looked up in learning mode.
        if (learning) {
            JSONObject locationFix = foregroundLocationFix();
            if (locationFix != null) row.put("locationFix", locationFix);
        }
        if (!append(row)) return 0;
        acceptedSnapshot = snapshot;
        barcodeCount = seq;
        return seq;
    }

    /**
     * Rotation ML Kit needs for an upright image: (sensor − display + 360) % 360. A sensor at 90
     * gives 90 in natural orientation and 0 at ROTATION_90; a failure returns 0.
     */
    private int imageRotation() {
        try {
            String id = arSession.getCameraConfig().getCameraId();
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            Integer sensor = manager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.SENSOR_ORIENTATION);
            int display;
            if (Build.VERSION.SDK_INT >= 30 && getDisplay() != null) {
                display = getDisplay().getRotation();
            } else {
                display = getWindowManager().getDefaultDisplay().getRotation();
            }
            int degrees = display == android.view.Surface.ROTATION_90 ? 90
                : display == android.view.Surface.ROTATION_180 ? 180
                : display == android.view.Surface.ROTATION_270 ? 270 : 0;
            // Adding 360 keeps the result non-negative: sensor 90 with display 180 gives (90 − 180
            // + 360) % 360 = 270.
            return ((sensor == null ? 0 : sensor) - degrees + 360) % 360;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * True if the ARCore camera lists any of auto, macro or either continuous autofocus mode;
     * missing data or an error counts as fixed focus.
     */
    private boolean cameraSupportsAutoFocus() {
        try {
            String id = arSession.getCameraConfig().getCameraId();
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            int[] modes = manager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (modes == null) return false;
            for (int mode : modes) {
                if (mode == CameraCharacteristics.CONTROL_AF_MODE_AUTO
                    || mode == CameraCharacteristics.CONTROL_AF_MODE_MACRO
                    || mode == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                    || mode == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                    return true;
                }
            }
        } catch (Exception exception) {
            writeError("focus_capability", exception);
        }
        return false;
    }

    /**
     * Logs the requested focus mode and the detected focus and depth capabilities once per new
     * session.
     */
    private void writeCameraConfig(Config config) {
        JSONObject row = baseRow("camera_config", SystemClock.elapsedRealtimeNanos());
        try {
            row.put("focusModeRequested",
                config.getFocusMode().name().toLowerCase(Locale.ROOT));
            row.put("autoFocusSupported", autoFocusSupported);
            row.put("depthSupported", depthSupported);
            append(row);
        } catch (Exception exception) {
            writeError("camera_config_write", exception);
        }
    }

    /**
     * Null once finished or when no journal is open, so callers never see the id of a closed
     * journal.
     */
    String activeSessionId() {
        return finished || journal == null ? null : sessionId;
    }

    boolean endVisit() { return endVisit("visit_ended"); }

    /**
     * Ends the visit but keeps the activity: pauses the camera, closes the journal with the
     * reason, hides the mapper and tells the web layer. Refused while a capture is pending or
     * after finishing.
     */
    boolean endVisit(String reason) {
        if (captureHandoff.pending() != null || finished) return false;
        pauseMappingCamera();
        closeJournal(reason);
        mappingVisible = false;
        if (mapperRoot != null) mapperRoot.setVisibility(View.GONE);
        if (spatialPlugin != null) spatialPlugin.publishCheckpoint();
        return true;
    }

    /**
     * Starts a new learning visit after endVisit, with new ids, owner, location and store. It
     * discards the old session so the next resume builds and configures a fresh one.
     */
    boolean restartRecorder(
        String nextLocationId,
        String nextOwnerToken,
        String nextStoreId
    ) {
        // Only allowed while the mapper is hidden after an ended visit and nothing is pending.
        if (finished || mappingVisible || captureHandoff.pending() != null) return false;
        referenceFrame.reset();
        currentMappedPose = null;
        referenceResetPending = false;
        cameraRecoveryAttempts = 0;
        cameraRecoveryWindowNs = 0L;
        lastNativeFrameNs = 0L;
        // The session is closed so resumeMappingCamera creates a new one with default flash and
        // fresh capability checks.
        if (arSession != null) {
            arSession.close();
            arSession = null;
        }
        displayGeometryDirty = true;
        torchOn = false;
        previewZoom = 1f;
        sessionId = UUID.randomUUID().toString();
        visitId = UUID.randomUUID().toString();
        frameId = UUID.randomUUID().toString();
        ownerToken = nextOwnerToken;
        testLocationId = nextLocationId;
        selectedStoreId = nextStoreId;
        // A restarted recorder is always in learning mode with barcode photos on, whatever the
        // intent asked for at launch.
        learning = true;
        ordinaryBarcodePhoto = true;
        startedElapsedNs = SystemClock.elapsedRealtimeNanos();
        beginOuting();
        lastTrackNs = 0L;
        lastGeometryNs = 0L;
        lastWorkNs = startedElapsedNs;
        lastWorkPosition = null;
        thermalHold = false;
        trackPoints = 0;
        barcodeCount = 0;
        linkedCaptureCount = 0;
        latestSnapshot = null;
        wasTracking = false;
        planeIds.clear();
        segment = 1;
        mappingVisible = true;
        previewLeaseUntilNs = startedElapsedNs + 15_000_000_000L;
        if (!createJournal()) {
            mappingVisible = false;
            return false;
        }
        if (mapperRoot != null) mapperRoot.setVisibility(View.VISIBLE);
        resumeMappingCamera();
        // True only if the camera actually started during this call, which needs the activity to
        // be resumed.
        return arRunning;
    }

    /**
     * Gap without camera details; tracking fields are written as "unknown".
     */
    private synchronized void writeGap(String reason) {
      writeGap(reason, null);
    }

    /**
     * Ends the current segment in learning journals and logs why. Gap reasons that SpatialOuting
     * says break the reference also schedule a reference reset.
     */
    private synchronized void writeGap(String reason, Camera camera) {
        if (!learning || journal == null) return;
        // A breaking gap makes the next reference reset use this reason and drops the mapped pose
        // at once.
        if (SpatialOuting.breaksReference(reason)) {
            referenceResetPending = true;
            referenceBreakReason = reason;
            currentMappedPose = null;
            referenceFrame.interrupted();
        }
        // The segment is raised before writing, so the gap row carries the number of the segment
        // that follows it.
        segment++;
        JSONObject row = baseRow("gap", SystemClock.elapsedRealtimeNanos());
        try {
            row.put("segment", segment);
            row.put("reason", reason);
            // "background" is forced for the onPause gap because activityResumed is still true
            // when that row is written.
            row.put("activityState", "background".equals(reason) || !activityResumed
                ? "background" : "foreground");
            row.put("leaseState", previewLeasePaused ? "paused" : "active");
            row.put("failureReason", camera == null ? "unknown" :
                camera.getTrackingFailureReason().name().toLowerCase(Locale.ROOT));
            row.put("cameraState", camera == null ? "unknown" :
                camera.getTrackingState().name().toLowerCase(Locale.ROOT));
            append(row);
        } catch (Exception ignored) {
        }
        // Clears the pose snapshot and scan policy so nothing from before the gap is used
        // afterwards.
        latestSnapshot = null;
        scanPolicy.reset();
    }

    /**
     * Closes the journal and starts a new one in a new logical frame after the reference was lost.
     * Skipped while a capture is pending or a decode is in flight.
     */
    private synchronized void resetReferenceJournal() {
        if (captureHandoff.pending() != null || barcodeBusy.get()) return;
        String finishedSession = sessionId;
        closeJournal("reference_reset");
        // The outing records the finished session and the break reason before the new journal is
        // created.
        outing.next(finishedSession, referenceBreakReason);
        referenceFrame.reset();
        currentMappedPose = null;
        referenceResetPending = false;
        // Bumped so decodes and frames begun in the old frame are discarded.
        cameraEpoch.incrementAndGet();
        // A new frameId here, unlike checkpoint rotation, keeps capture_link rows from pairing
        // poses across the break.
        frameId = UUID.randomUUID().toString();
        sessionId = UUID.randomUUID().toString();
        startedElapsedNs = SystemClock.elapsedRealtimeNanos();
        trackPoints = 0;
        barcodeCount = 0;
        linkedCaptureCount = 0;
        lastTrackNs = 0L;
        lastGeometryNs = 0L;
        lastGoodFrameNs = 0L;
        lastWorkPosition = null;
        latestSnapshot = null;
        wasTracking = false;
        segment = 1;
        planeIds.clear();
        // If the new journal cannot be created, the visit is ended on the UI thread.
        if (!createJournal()) {
            runOnUiThread(this::endVisit);
            return;
        }
        if (spatialPlugin != null) spatialPlugin.publishCheckpoint();
    }

    /**
     * Logs a new reference anchor and its pose relative to the previous one, when the reference
     * frame reports a change.
     */
    private void writeReferenceChange(SpatialAnchorFrame.Change change) {
        if (!learning || change == null) return;
        JSONObject row = baseRow("reference", SystemClock.elapsedRealtimeNanos());
        try {
            row.put("referenceId", change.id);
            if (change.previousId != null) row.put("previousId", change.previousId);
            row.put("relativePosition", floats(change.relative.getTranslation()));
            row.put("relativeQuaternion",
                floats(change.relative.getRotationQuaternion()));
            append(row);
        } catch (Exception exception) {
            writeError("reference_write", exception);
        }
    }

    /**
     * Discards the failed session and retries with growing delays. Within a 60-second window,
     * attempt 1 waits 1 s, attempt 2 waits 2 s, attempt 3 waits 3 s, and a fourth failure ends the
     * visit.
     */
    private void recoverCamera() {
        if (finished || !activityResumed || !mappingVisible || thermalHold ||
            cameraRecoveryScheduled) return;
        long now = SystemClock.elapsedRealtimeNanos();
        // A window older than 60 s starts counting attempts from zero again.
        if (now - cameraRecoveryWindowNs > 60_000_000_000L) {
            cameraRecoveryWindowNs = now;
            cameraRecoveryAttempts = 0;
        }
        pauseMappingCamera();
        writeGap("camera_restarting");
        referenceFrame.reset();
        currentMappedPose = null;
        referenceResetPending = true;
        if (arSession != null) {
            try {
                arSession.close();
            } catch (Exception ignored) {
                // A fresh session is created on the next resume.
            }
            arSession = null;
        }
        displayGeometryDirty = true;
        // Counted after discarding the session, so the delay and limit use the new attempt number.
        cameraRecoveryAttempts++;
        if (cameraRecoveryAttempts > 3) {
            // With a capture pending, the visit is not ended here; completePendingCapture ends it
            // once the capture is closed.
            if (captureHandoff.pending() == null) {
                endVisit();
            }
            return;
        }
        // Only one delayed resume is queued at a time; the flag is cleared when it runs.
        cameraRecoveryScheduled = true;
        // The delayed resume checks state again because the activity may have finished, paused or
        // hit thermal hold while waiting.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            cameraRecoveryScheduled = false;
            if (finished || !activityResumed || !mappingVisible || thermalHold) return;
            resumeMappingCamera();
        }, cameraRecoveryAttempts * 1_000L);
    }

    /**
     * Returns the newest last-known location from any provider as a JSON fix, or null. Only used
     * in the foreground with fine or coarse permission.
     */
    private JSONObject foregroundLocationFix() {
        if (!activityResumed) return null;
        // Both permissions must be denied to skip; either one is enough to look up a fix.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return null;
        try {
            LocationManager manager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) return null;
            Location best = null;
            // Each provider is queried separately, and a provider that throws is skipped, so one
            // unavailable source does not hide the others.
            String[] providers = {
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER,
                LocationManager.FUSED_PROVIDER
            };
            for (String provider : providers) {
                try {
                    Location candidate = manager.getLastKnownLocation(provider);
                    if (candidate == null) continue;
                    if (best == null) { best = candidate; continue; }
                    if (candidate.getElapsedRealtimeNanos()
                            > best.getElapsedRealtimeNanos()) {
                        best = candidate;
                    }
                } catch (Exception ignored) {
                    // A disabled/out-of-service provider is simply unavailable.
                }
            }
            // The fix needs an accuracy value and a boot-relative timestamp, since its age is
            // measured against elapsedRealtimeNanos.
            if (best == null || !best.hasAccuracy() ||
                best.getElapsedRealtimeNanos() <= 0) return null;
            long ageMs = (SystemClock.elapsedRealtimeNanos()
                - best.getElapsedRealtimeNanos()) / 1_000_000L;
            // Fixes older than 120 s, or with negative, infinite, NaN or above 10,000 m accuracy,
            // are discarded.
            if (ageMs < 0 || ageMs > 120_000L ||
                    !Float.isFinite(best.getAccuracy()) ||
                    best.getAccuracy() < 0f ||
                    best.getAccuracy() > 10_000f) return null;
            JSONObject fix = new JSONObject();
            fix.put("latitude", best.getLatitude());
            fix.put("longitude", best.getLongitude());
            fix.put("accuracyMetres", best.getAccuracy());
            fix.put("ageMs", ageMs);
            fix.put("provider", best.getProvider());
            return fix;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Logs a named landmark at the latest tracked position; it fails unless that pose is at most
     * 500 ms old and the activity is in the foreground.
     */
    synchronized boolean markLandmark(String name) {
        ScanSnapshot snapshot = latestSnapshot;
        long now = SystemClock.elapsedRealtimeNanos();
        if (!learning || finished || snapshot == null || !snapshot.tracked ||
            now - snapshot.elapsedNs > 500_000_000L) return false;
        if (!activityResumed) return false;
        JSONObject row = baseRow("landmark", now);
        try {
            row.put("segment", segment);
            row.put("name", name);
            row.put("position", floats(snapshot.translation));
            row.put("tracking", "tracking");
            return append(row);
        } catch (Exception exception) {
            return false;
        }
    }

    synchronized boolean rotateJournal() {
        // No checkpoint is taken after the visit has ended, or while a reference reset is
        // pending, a capture is pending or a decode is in flight.
        if (!learning || finished || journal == null || referenceResetPending ||
            captureHandoff.pending() != null || barcodeBusy.get()) return false;
        // Checkpoint rotation keeps frameId, segment and the reference frame; only the session id,
        // clock base and counters start over.
        String finishedSession = sessionId;
        closeJournal("checkpoint");
        outing.next(finishedSession, "checkpoint");
        sessionId = UUID.randomUUID().toString();
        startedElapsedNs = SystemClock.elapsedRealtimeNanos();
        trackPoints = 0;
        barcodeCount = 0;
        linkedCaptureCount = 0;
        lastTrackNs = 0L;
        lastGeometryNs = 0L;
        latestSnapshot = null;
        boolean created = createJournal();
        if (spatialPlugin != null) spatialPlugin.publishCheckpoint();
        return created;
    }

    /**
     * Logs nearby vertical walls as line segments in map coordinates. Each qualifying plane's
     * outline becomes the longest horizontal chord through its points.
     */
    private synchronized void writePlanes(Session session, long now) {
        int written = 0;
        for (Plane plane : session.getAllTrackables(Plane.class)) {
            // Only tracked, unmerged vertical planes at least 1 m wide count, and of those only
            // the first 32 are used; written is only raised once the other tests pass.
            if (plane.getType() != Plane.Type.VERTICAL ||
                plane.getTrackingState() != TrackingState.TRACKING ||
                plane.getSubsumedBy() != null ||
                plane.getExtentX() < 1f ||
                ++written > 32) continue;
            String planeId = planeIds.get(plane);
            if (planeId == null) {
                // After 10,000 labelled planes no new labels are made and the whole pass stops.
                if (planeIds.size() >= 10_000) return;
                planeId = "plane-" + (planeIds.size() + 1);
                planeIds.put(plane, planeId);
            }
            Pose center = plane.getCenterPose();
            FloatBuffer polygon = plane.getPolygon();
            ArrayList<float[]> worldPoints = new ArrayList<>();
            // The polygon holds x,z pairs in the plane's local frame; at most 64 points are taken
            // and each becomes a world point, then a map point.
            for (int i = 0; i + 1 < polygon.limit() && worldPoints.size() < 64; i += 2) {
                float[] worldPoint = center.transformPoint(new float[] {
                    polygon.get(i), 0f, polygon.get(i + 1),
                });
                // Points the reference frame cannot map are dropped.
                float[] mapPoint = referenceFrame.toMapPoint(worldPoint);
                if (mapPoint != null) worldPoints.add(mapPoint);
            }
            float[] start = null;
            float[] end = null;
            double longest = 0d;
            // Compares every pair on x and z, at most 64 × 64 = 4,096 pairs, keeping the
            // farthest-apart pair as the wall's ends.
            for (float[] first : worldPoints) {
                for (float[] second : worldPoints) {
                    double distance = Math.hypot(
                        first[0] - second[0], first[2] - second[2]);
                    if (distance > longest) {
                        longest = distance;
                        start = first;
                        end = second;
                    }
                }
            }
            // Chords shorter than 1 m are not logged.
            if (start == null || longest < 1d) continue;
            float[] cameraTranslation = currentMappedPose == null
                ? null
                : currentMappedPose.getTranslation();
            // Both ends must lie within 8 m of the camera horizontally, and there must be a mapped
            // camera pose at all.
            if (cameraTranslation == null || Math.hypot(
                start[0] - cameraTranslation[0],
                start[2] - cameraTranslation[2]) > 8d ||
                Math.hypot(
                    end[0] - cameraTranslation[0],
                    end[2] - cameraTranslation[2]) > 8d) continue;
            JSONObject row = baseRow("plane", now);
            try {
                row.put("segment", segment);
                row.put("planeId", planeId);
                row.put("kind", "vertical");
                JSONArray endpoints = new JSONArray();
                endpoints.put(floats(start));
                endpoints.put(floats(end));
                row.put("endpoints", endpoints);
                append(row);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Switches the ARCore flash between torch and off by reconfiguring the live session.
     */
    private void toggleTorch() {
        if (arSession == null || !activityResumed) return;
        try {
            Config config = arSession.getConfig();
            // The flag is flipped before configure; on failure it is forced off and the status
            // shows the light is unavailable.
            torchOn = !torchOn;
            config.setFlashMode(torchOn ? Config.FlashMode.TORCH : Config.FlashMode.OFF);
            arSession.configure(config);
            torchButton.setText(torchOn ? "Light off" : "Light");
        } catch (Exception exception) {
            torchOn = false;
            status.setText("Light unavailable · scan normally");
        }
    }

    /**
     * Logs battery level and thermal status. At severe status or worse it holds mapping: the
     * camera is paused and the visit ended, or ended later through showMapper if a capture is
     * pending.
     */
    private synchronized void writeHealth(long now) {
        JSONObject row = baseRow("health", now);
        try {
            BatteryManager battery = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            int level = battery == null ? -1
                : battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            int thermal = -1;
            // Thermal status needs API 29; before that it is logged as −1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                if (power != null) thermal = power.getCurrentThermalStatus();
            }
            row.put("batteryPercent", Math.max(-1, Math.min(100, level)));
            row.put("thermalStatus", thermal);
            append(row);
            // Compared with the platform's ordered thermal levels, so severe, critical, emergency
            // and shutdown all trigger the hold.
            if (thermal >= PowerManager.THERMAL_STATUS_SEVERE) {
                runOnUiThread(() -> {
                    thermalHold = true;
                    pauseMappingCamera();
                    if (captureHandoff.pending() == null) {
                        endVisit();
                    }
                });
            }
        } catch (Exception ignored) {
            // Health rows are optional.
        }
    }

    /**
     * Builds status and counter text on the GL thread and sets it on the UI thread.
     */
    private void updateUi(Camera camera, long now) {
        long elapsed = Math.max(0L, (now - startedElapsedNs) / 1_000_000_000L);
        String cameraMessage = camera.getTrackingState() == TrackingState.TRACKING
            ? lastBarcode == null
                ? autoFocusSupported
                    ? "Tracking · autofocus · point at product barcodes"
                    : "Tracking · fixed focus · move back until bars are sharp"
                : "Tracking · last " + lastBarcode
            : "Tracking paused · " + camera.getTrackingFailureReason()
                .name().toLowerCase(Locale.ROOT).replace('_', ' ');
        SpatialRecorderHealth.Snapshot health = recorderHealth.snapshot(
            now, finished, activityResumed, arRunning, previewLeasePaused);
        // Embedded mode shows recorder health; full-screen mode shows the tracking message.
        String message = embeddedPreview
            ? "live".equals(health.state)
                ? "Mapping live · " + trackPoints + " points saved"
                : "Mapping " + health.state.replace('_', ' ')
            : cameraMessage;
        // Elapsed seconds become m:ss, so 125 s shows as "2:05".
        runOnUiThread(() -> {
            status.setText(message);
            counters.setText(String.format(Locale.ROOT,
                "%d:%02d · %d points · %d barcodes · local only",
                elapsed / 60, elapsed % 60, trackPoints, barcodeCount));
        });
    }

    /**
     * Starts every journal row with type, session id and elapsed time since startedElapsedNs.
     */
    private JSONObject baseRow(String type, long now) {
        JSONObject row = new JSONObject();
        try {
            row.put("type", type);
            row.put("sessionId", sessionId);
            // In learning mode the current clock is used instead of the given time, so rows are
            // stamped in write order.
            row.put(
                "elapsedNs",
                (learning ? SystemClock.elapsedRealtimeNanos() : now) - startedElapsedNs
            );
        } catch (Exception ignored) {
        }
        return row;
    }

    /**
     * Seals every .jsonl journal in the mapping directory, then resumes or starts the outing;
     * visitId is then taken from the outing.
     */
    private void beginOuting() {
        File[] files = new File(getNoBackupFilesDir(), "spatial-mapping").listFiles(
            (dir, name) -> name.endsWith(".jsonl"));
        // listFiles returns null if the directory is missing or unreadable, so nothing is sealed
        // then.
        if (files != null) for (File file : files) {
            SpatialJournalRecovery.seal(file, nowIso());
        }
        // The outing is resumed with owner, location, store and both clocks; its state is kept in
        // the same directory.
        outing = SpatialOuting.resume(
            new File(getNoBackupFilesDir(), "spatial-mapping"), ownerToken,
            testLocationId, selectedStoreId, startedElapsedNs, System.currentTimeMillis());
        visitId = outing.visitId;
    }

    /**
     * Opens sessionId.jsonl for appending and writes session_start; returns false on any failure,
     * with journal left null.
     */
    private boolean createJournal() {
        try {
            File directory = new File(getNoBackupFilesDir(), "spatial-mapping");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("journal directory unavailable");
            }
            // One file per session id; append mode keeps existing content if a file with that name
            // is already there.
            File journalFile = new File(directory, sessionId + ".jsonl");
            journal = new SpatialJournalWriter(
                new BufferedWriter(new FileWriter(journalFile, true)));
            JSONObject start = new JSONObject();
            start.put("type", "session_start");
            start.put("sessionId", sessionId);
            start.put("startedAt", nowIso());
            // Consent version and hash follow the mode: learning first, then ordinary barcode
            // photo, else the base notice.
            start.put("consentVersion", learning ? LEARNING_CONSENT_VERSION
                : ordinaryBarcodePhoto ? PHOTO_CONSENT_VERSION : CONSENT_VERSION);
            start.put("consentBodySha256", learning ? LEARNING_CONSENT_HASH
                : ordinaryBarcodePhoto ? PHOTO_CONSENT_HASH : CONSENT_HASH);
            if (learning) {
                start.put("visitId", visitId);
                start.put("frameId", frameId);
                start.put("ownerToken", ownerToken);
                start.put("coordinateSpace", "anchor-relative-v1");
                if (referenceFrame.id() != null)
                    start.put("initialReferenceId", referenceFrame.id());
                if (testLocationId != null) start.put("testLocationId", testLocationId);
            }
            if (learning) outing.header(start, startedElapsedNs, selectedStoreId);
            // journalHeader is the same object as start, so the storage fields put after this line
            // are part of it too.
            journalHeader = start;
            start.put("storage", "noBackupFilesDir");
            start.put("upload", false);
            start.put("framesSaved", false);
            // If even the header cannot be written, the writer is closed and the journal treated
            // as unavailable.
            if (!append(start)) {
                try { journal.close(); } catch (Exception ignored) { }
                journal = null;
                return false;
            }
            // Learning journals are recorded in the outing state as recording once the header is
            // on disk.
            if (learning) {
                SpatialOuting.remember(directory, start, "recording",
                    startedElapsedNs, nowIso());
            }
            return true;
        } catch (Exception exception) {
            journal = null;
            return false;
        }
    }

    /**
     * Synchronized so rows from the GL, UI and decoder threads are written one at a time.
     */
    private synchronized boolean append(JSONObject row) {
        if (journal == null) return false;
        // Rows without elapsedNs, such as session_start, pass −1 for the timestamp.
        return journal.append(row.toString(), row.optLong("elapsedNs", -1L));
    }

    /**
     * Logs an error row with only a stage and exception class name.
     */
    private void writeError(String stage, Throwable throwable) {
        long now = SystemClock.elapsedRealtimeNanos();
        // In learning mode at most one error row is written per second; other errors in that
        // second are dropped.
        if (learning && now - lastErrorNs < 1_000_000_000L) return;
        lastErrorNs = now;
        JSONObject row = baseRow("error", SystemClock.elapsedRealtimeNanos());
        try {
            row.put("stage", stage);
            row.put("kind", throwable.getClass().getSimpleName());
            append(row);
        } catch (Exception ignored) {
            // Only the exception's class name is recorded.
        }
    }

    /**
     * Writes session_end with counters and closes the writer; journal is set to null even if any
     * step fails.
     */
    private synchronized void closeJournal(String reason) {
        if (journal == null) return;
        try {
            JSONObject ending = baseRow("session_end", SystemClock.elapsedRealtimeNanos());
            ending.put("endedAt", nowIso());
            ending.put("reason", reason);
            ending.put("trackPoints", trackPoints);
            ending.put("barcodes", barcodeCount);
            ending.put("linkedCaptures", linkedCaptureCount);
            // Rebuilds the end time on the elapsed clock from the row's own elapsedNs.
            long endNs = startedElapsedNs + ending.getLong("elapsedNs");
            if (learning) {
                ending.put("captureEndNs", endNs);
            }
            boolean wrote = append(ending);
            journal.close();
            // Outing state is updated only if the end row was actually written.
            if (learning && wrote) {
                SpatialOuting.remember(new File(getNoBackupFilesDir(), "spatial-mapping"),
                    journalHeader, reason, endNs, ending.getString("endedAt"));
            }
        } catch (Exception ignored) {
        }
        // Nulling the journal makes later append calls return false instead of writing to a closed
        // writer.
        journal = null;
    }

    /**
     * Ends the activity once: clears any pending capture, closes the journal and returns the
     * session summary as the result.
     */
    private void finishWith(String reason, boolean success) {
        if (finished) return;
        finished = true;
        // Cleared first so no pending capture survives into the result or the closed journal.
        captureHandoff.clear();
        closeJournal(reason);
        Intent result = new Intent();
        result.putExtra("sessionId", sessionId);
        result.putExtra(
            "durationSeconds",
            Math.max(0L, (SystemClock.elapsedRealtimeNanos() - startedElapsedNs) / 1_000_000_000L)
        );
        result.putExtra("trackPoints", trackPoints);
        result.putExtra("barcodes", barcodeCount);
        result.putExtra("linkedCaptures", linkedCaptureCount);
        result.putExtra("terminalReason", reason);
        // Only deliberate or successful ends return RESULT_OK; setup failures return
        // RESULT_CANCELED with the same extras.
        setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        finish();
    }

    /**
     * GL reads vertex data from direct buffers in native byte order; 4 bytes per float, positioned
     * at 0 for reading.
     */
    private FloatBuffer directBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * UTC timestamp with milliseconds; a new formatter per call since SimpleDateFormat instances
     * are not thread-safe and this is called from several threads.
     */
    private String nowIso() {
        SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * ARCore writes camera frames into an external OES texture; linear filtering and edge clamping
     * are set on it.
     */
    private int createCameraTexture() {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, names[0]);
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        );
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        );
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        );
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        );
        return names[0];
    }

    /**
     * Links a pass-through vertex shader with a fragment shader that samples the external camera
     * texture magnified around its centre.
     */
    private int createProgram() {
        int program = GLES20.glCreateProgram();
        int vertex = compileShader(
            GLES20.GL_VERTEX_SHADER,
            "attribute vec4 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord;"
                + "void main(){ gl_Position=aPosition; vTexCoord=aTexCoord; }"
        );
        GLES20.glAttachShader(program, vertex);
        // max(1.0, uZoom) means a zoom below 1 never shrinks the image.
        int fragment = compileShader(
            GLES20.GL_FRAGMENT_SHADER,
            "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float; varying vec2 vTexCoord; uniform samplerExternalOES uTexture; uniform float uZoom;"
                + "void main(){ gl_FragColor=texture2D(uTexture,(vTexCoord-vec2(0.5))/max(1.0,uZoom)+vec2(0.5)); }"
        );
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * Creates, loads and compiles one shader and returns its handle.
     */
    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Copies an array into a JSON array in order.
     */
    private JSONArray floats(float[] values) throws JSONException {
        JSONArray result = new JSONArray();
        for (float value : values) result.put(value);
        return result;
    }

    private JSONArray ints(int[] values) {
        JSONArray result = new JSONArray();
        for (int value : values) result.put(value);
        return result;
    }

    /**
     * Converts barcode corner points into normalised [x, y] pairs for the barcode row.
     */
    private JSONArray corners(Point[] points, int width, int height, int rotation)
        throws JSONException {
        JSONArray result = new JSONArray();
        // Corners are normalised to 0–1 of the image width and height. In learning mode they are
        // first unrotated, and if any corner falls off the image the whole list is dropped.
        // Otherwise they stay in the upright picture, whose sides swap at 90 and 270 degrees.
        if (points == null || width <= 0 || height <= 0) return result;
        // For example, a 640×480 image at 90 degrees is normalised against 480 wide and 640 tall.
        if (!learning && rotation % 180 != 0) { int upright = width; width = height; height = upright; }
        for (Point point : points) {
            double[] image = learning ? SpatialScanPolicy.unrotate(
                point.x, point.y, width, height, rotation)
                : new double[] {point.x, point.y};
            if (learning && (image[0] < 0 || image[0] > width ||
                image[1] < 0 || image[1] > height)) return new JSONArray();
            JSONArray pair = new JSONArray();
            // Values are clamped to 0–1, so a corner a little past the edge is written as 0 or 1.
            pair.put(Math.max(0d, Math.min(1d, image[0] / width)));
            pair.put(Math.max(0d, Math.min(1d, image[1] / height)));
            result.put(pair);
        }
        return result;
    }

    /**
     * Pose and intrinsics captured at one moment, so a barcode can be logged with the camera state
     * of the frame it was decoded from, not the later frame when decoding finishes.
     */
    private static final class ScanSnapshot {
        final float[] translation;
        final float[] rotation;
        final float[] focalLength;
        final float[] principalPoint;
        final int imageWidth;
        final int imageHeight;
        final long elapsedNs;
        final int rotationDegrees;
        final boolean tracked;
        /**
         * Set by the caller after construction; bounds and segment are only filled for decode
         * snapshots.
         */
        String referenceId;
        double referenceDistance;
        int segment;
        float[] bounds;
        String logicalFrameId;

        /**
         * Reads the pose, intrinsics and tracking state once from the camera.
         */
        ScanSnapshot(
            Camera camera,
            int imageWidth,
            int imageHeight,
            long elapsedNs,
            int rotationDegrees,
            Pose mappedPose,
            boolean mapped
        ) {
            CameraIntrinsics intrinsics = camera.getImageIntrinsics();
            // Without a mapped pose the raw camera pose is stored, but tracked is then false
            // whenever mapped is false.
            Pose pose = mappedPose == null ? camera.getPose() : mappedPose;
            translation = pose.getTranslation();
            rotation = pose.getRotationQuaternion();
            focalLength = intrinsics.getFocalLength();
            principalPoint = intrinsics.getPrincipalPoint();
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.elapsedNs = elapsedNs;
            this.rotationDegrees = rotationDegrees;
            // Tracked needs both ARCore tracking and, in learning mode, a mapped pose; untracked
            // snapshots get no evidence row and no entry pose.
            tracked = camera.getTrackingState() == TrackingState.TRACKING && mapped;
        }
    }
}
