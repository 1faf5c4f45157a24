/*
 * Exposes an AR mapping recorder to the web layer as a Capacitor plugin and manages the recorder's
 * local session journals. Calls either go to the hosting SpatialPilotActivity when it hosts the
 * plugin, or run ARCore checks and launch that activity for a result. Journals are .jsonl files in
 * the app's no-backup directory. They are purged after seven days, exported with a SHA-256 digest,
 * and deleted only when a caller presents the matching digest. The personal-screen controller is
 * created in load() and is then driven by plugin calls and the lifecycle hooks. A revision counter
 * stops stale settings from overwriting newer ones.
 */
package com.veldafen.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;

@CapacitorPlugin(
        name = "SpatialPilot",
        permissions = {
            @Permission(alias = SpatialPilotPlugin.CAMERA, strings = Manifest.permission.CAMERA),
        }
)
public class SpatialPilotPlugin extends Plugin {
    // Alias under which the camera permission is declared, requested and queried throughout the
    // plugin.
    static final String CAMERA = "camera";
    // startSession rejects any call whose consentVersion differs from this exact string, and the
    // same value is passed to the activity and reported in every diagnostics report.
    static final String CONSENT_VERSION = "spatial-pilot-android-v3";
    static final String PLUGIN_VERSION = "9";
    // Accepts canonical hyphenated UUIDs only: the version nibble must be 1 to 5 and the variant
    // nibble 8, 9, a or b, in either case. It guards session ids, capture tokens and test location
    // ids, and it keeps journal file names free of path characters.
    private static final Pattern UUID_PATTERN =
            Pattern.compile(
                    "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$");
    // Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
    private static final long LOCAL_RETENTION_MS = 7L * 24L * 60L * 60L * 1_000L;
    // Upper bound, inclusive, on a journal that can be exported or read into memory: 5,000,000
    // bytes.
    private static final long MAX_EXPORT_BYTES = 5_000_000L;
    // Starts at -1, so the first configure call with the default revision 0 or any higher revision
    // is applied.
    private int personalScreenRevision = -1;
    // Created in load(). The lifecycle hooks and personalScreenBlack check it for null in case
    // they run before load.
    private PersonalScreenController personalScreen;

    @Override
    public void load() {
        // Creating the controller first ensures the lifecycle hooks and plugin calls that follow
        // have a target.
        personalScreen = new PersonalScreenController(getActivity());
        // Expired journals are purged before sealing, so files past retention are deleted instead
        // of sealed.
        purgeExpiredSessions();
        // Builds a UTC ISO-8601 timestamp with milliseconds and a literal Z; Locale.ROOT keeps
        // digits ASCII on any device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String activeSessionId =
                getActivity() instanceof SpatialPilotActivity activeActivity
                        ? activeActivity.activeSessionId()
                        : null;
        // Every journal is handed to the recovery seal with the current time, except the one named
        // after the activity's active session. That file is still being written.
        for (File file : sessionFiles()) {
            if (!file.getName().equals(activeSessionId + ".jsonl")) {
                SpatialJournalRecovery.seal(file, formatter.format(new Date()));
            }
        }
        // Binding last lets the activity publish events through this plugin only once purging and
        // sealing are done.
        if (getActivity() instanceof SpatialPilotActivity activity) {
            activity.bindSpatialPlugin(this);
        }
    }

    /** Applies the personal-screen setting unless a newer revision has already been applied. */
    @PluginMethod
    public void configurePersonalScreen(PluginCall call) {
        // enabled defaults to false and revision to 0 when the caller omits them.
        final boolean enabled = call.getBoolean("enabled", false);
        final int revision = call.getInt("revision", 0);
        getActivity()
                .runOnUiThread(
                        () -> {
                            // Both the comparison and the update run on the UI thread, so calls
                            // that arrive out of order are decided in one place. For example,
                            // after revision 3 is applied, a later revision 2 is ignored but still
                            // resolves; an equal revision is applied again.
                            if (revision >= personalScreenRevision) {
                                personalScreenRevision = revision;
                                personalScreen.configure(enabled);
                            }
                            call.resolve();
                        });
    }

    @PluginMethod
    public void personalScreenInput(PluginCall call) {
        getActivity()
                .runOnUiThread(
                        () -> {
                            // Forwards a user input to the controller on the UI thread and
                            // resolves without a payload.
                            personalScreen.input();
                            call.resolve();
                        });
    }

    boolean personalScreenBlack() {
        // Reports false when load has not created the controller yet.
        return personalScreen != null && personalScreen.isBlack();
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        if (personalScreen != null) {
            personalScreen.pause();
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (personalScreen != null) {
            personalScreen.resume();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The controller is disposed before the base class finishes its own destroy handling.
        if (personalScreen != null) {
            personalScreen.dispose();
        }
        super.handleOnDestroy();
    }

    void publishCapture(JSObject payload) {
        // The false flag tells Capacitor not to retain the event, so it reaches only listeners
        // that are registered when it fires.
        notifyListeners("captureReady", payload, false);
    }

    void publishBackRequest() {
        notifyListeners("mappingBackRequested", new JSObject(), false);
    }

    void publishCheckpoint() {
        notifyListeners("mappingCheckpoint", new JSObject(), false);
    }

    @PluginMethod
    public void checkpoint(PluginCall call) {
        // sealed is false when the plugin is not hosted by SpatialPilotActivity; otherwise it is
        // whatever rotateJournal reports. This runs on the calling thread, unlike endVisit.
        JSObject result = new JSObject();
        result.put(
                "sealed",
                getActivity() instanceof SpatialPilotActivity activity && activity.rotateJournal());
        call.resolve(result);
    }

    @PluginMethod
    public void endVisit(PluginCall call) {
        // Ending a visit runs on the UI thread, and the boundary reason is normalised before it
        // reaches the activity.
        getActivity()
                .runOnUiThread(
                        () -> {
                            JSObject result = new JSObject();
                            result.put(
                                    "ended",
                                    getActivity() instanceof SpatialPilotActivity activity
                                            && activity.endVisit(
                                                    boundaryReason(call.getString("reason", "visit_ended"))));
                            call.resolve(result);
                        });
    }

    private static String boundaryReason(String requested) {
        // Unknown or missing reasons collapse to visit_ended. For example, "store_change" passes
        // through unchanged, while "shutdown" becomes "visit_ended".
        List<String> allowed = Arrays.asList("visit_ended", "store_change", "home_mode_change");
        return allowed.contains(requested) ? requested : "visit_ended";
    }

    @PluginMethod
    public void markLandmark(PluginCall call) {
        // The name is trimmed before the check, so it must be 1 to 60 characters after trimming;
        // an all-space name is rejected.
        String name = call.getString("name", "").trim();
        if (name.isEmpty() || name.length() > 60) {
            call.reject("Choose a landmark name.");
            return;
        }
        JSObject result = new JSObject();
        result.put(
                "marked",
                getActivity() instanceof SpatialPilotActivity activity && activity.markLandmark(name));
        call.resolve(result);
    }

    @PluginMethod
    public void pendingCapture(PluginCall call) {
        // Outside the mapping activity there can be no pending capture, so the call resolves with
        // active false instead of rejecting.
        if (!(getActivity() instanceof SpatialPilotActivity activity)) {
            JSObject result = new JSObject();
            result.put("active", false);
            call.resolve(result);
            return;
        }
        call.resolve(activity.pendingCapturePayload());
    }

    @PluginMethod
    public void completeCapture(PluginCall call) {
        if (!(getActivity() instanceof SpatialPilotActivity activity)) {
            call.reject("No integrated mapping capture is active.");
            return;
        }
        // Both the capture token and the client upload id must be UUIDs; an omitted value defaults
        // to an empty string, which fails the pattern.
        String id = call.getString("token", "");
        String clientUploadId = call.getString("clientId", "");
        if (!UUID_PATTERN.matcher(id).matches() || !UUID_PATTERN.matcher(clientUploadId).matches()) {
            call.reject("The mapping capture handoff is invalid.");
            return;
        }
        // The test name and area are optional, and null is passed on as is; a supplied label may
        // be at most 100 characters.
        String testName = call.getString("name", null);
        String testArea = call.getString("area", null);
        if ((testName != null && testName.length() > 100)
                || (testArea != null && testArea.length() > 100)) {
            call.reject("Test labels are too long.");
            return;
        }
        boolean completed =
                activity.completePendingCapture(
                        id, clientUploadId, testName, testArea, call.getBoolean("away", false));
        JSObject result = new JSObject();
        result.put("completed", completed);
        call.resolve(result);
    }

    @PluginMethod
    public void cancelCapture(PluginCall call) {
        if (!(getActivity() instanceof SpatialPilotActivity activity)) {
            call.reject("No integrated mapping capture is active.");
            return;
        }
        // Cancelling needs only the capture token, validated as a UUID like in completeCapture.
        String id = call.getString("token", "");
        if (!UUID_PATTERN.matcher(id).matches()) {
            call.reject("The mapping capture handoff is invalid.");
            return;
        }
        boolean cancelled = activity.cancelPendingCapture(id);
        JSObject result = new JSObject();
        result.put("cancelled", cancelled);
        call.resolve(result);
    }

    @PluginMethod
    public void stopSession(PluginCall call) {
        // Without the mapping activity nothing can be running, so the call resolves with stopped
        // false.
        if (!(getActivity() instanceof SpatialPilotActivity activity)) {
            JSObject result = new JSObject();
            result.put("stopped", false);
            call.resolve(result);
            return;
        }
        // userStop defaults to false when omitted and is passed to the activity unchanged.
        boolean stopped = activity.stopSession(call.getBoolean("userStop", false));
        JSObject result = new JSObject();
        result.put("stopped", stopped);
        call.resolve(result);
    }

    @PluginMethod
    public void availability(PluginCall call) {
        // Expired journals are purged first, so the local counts in the report exclude them.
        purgeExpiredSessions();
        // The availability check runs on the UI thread, and the call resolves from its
        // asynchronous callback with the full diagnostics report.
        getActivity()
                .runOnUiThread(
                        () ->
                                ArCoreApk.getInstance()
                                        .checkAvailabilityAsync(
                                                getActivity(), availability -> call.resolve(baseReport(availability))));
    }

    @PluginMethod
    public void localStatus(PluginCall call) {
        // The purge count is reported as expiredDeleted alongside the remaining local totals.
        int expired = purgeExpiredSessions();
        JSObject status = localSessionStatus();
        status.put("expiredDeleted", expired);
        // embeddedRecorder is true only when the hosting activity reports an embedded preview.
        status.put(
                "embeddedRecorder",
                getActivity() instanceof SpatialPilotActivity activity && activity.isEmbeddedPreview());
        call.resolve(status);
    }

    @PluginMethod
    public void setPreviewBounds(PluginCall call) {
        if (!(getActivity() instanceof SpatialPilotActivity activity)) {
            call.reject("No embedded recorder");
            return;
        }
        // Coordinates default to 0 when omitted; with viewportWidth left out, the check below
        // rejects the call.
        final double left = call.getDouble("x", 0.0);
        final double top = call.getDouble("y", 0.0);
        final double width = call.getDouble("width", 0.0);
        final double height = call.getDouble("height", 0.0);
        final double viewport = call.getDouble("viewportWidth", 0.0);
        // NaN and infinities fail isFinite. viewportWidth must be above 0 and at most 10,000. x
        // and y may be negative but within ±10,000. width and height must lie in 0..10,000, so
        // 10,000 passes while 10,000.5 or -1 is rejected.
        if (!Double.isFinite(left)
                || !Double.isFinite(top)
                || !Double.isFinite(width)
                || !Double.isFinite(height)
                || !Double.isFinite(viewport)
                || viewport <= 0
                || viewport > 10_000
                || Math.abs(left) > 10_000
                || Math.abs(top) > 10_000
                || width < 0
                || width > 10_000
                || height < 0
                || height > 10_000) {
            call.reject("Invalid preview bounds");
            return;
        }
        final boolean visible = call.getBoolean("visible", false);
        final boolean webDecoding = call.getBoolean("decoding", false);
        // Bounds are applied on the UI thread, and the call resolves there with the recorder
        // status read after the update.
        getActivity()
                .runOnUiThread(
                        () -> {
                            activity.setPreviewBounds(
                                    left,
                                    top,
                                    width,
                                    height,
                                    viewport,
                                    visible,
                                    webDecoding);
                            call.resolve(activity.recorderStatus());
                        });
    }

    @PluginMethod
    public void deleteLocalSessions(PluginCall call) {
        // Refuses while a session is active, so the journal being written is never removed from
        // under the recorder.
        if (getActivity() instanceof SpatialPilotActivity activity
                && activity.activeSessionId() != null) {
            call.reject("End mapping before deleting its local journal.");
            return;
        }
        // The outing cursor is removed together with the journals.
        SpatialOuting.cursor(spatialDirectory()).delete();
        File[] files = sessionFiles();
        int deleted = 0;
        long deletedBytes = 0;
        for (File file : files) {
            // The size is read before deleting, because length() of a deleted file no longer gives
            // it. Files that fail to delete count toward neither deleted nor deletedBytes.
            long size = file.length();
            if (file.delete()) {
                deleted++;
                deletedBytes += size;
            }
        }
        // Totals are recomputed after deletion, so they describe any journals that remain.
        JSObject status = localSessionStatus();
        status.put("deleted", deleted);
        status.put("deletedBytes", deletedBytes);
        call.resolve(status);
    }

    @PluginMethod
    public void readLocalSession(PluginCall call) {
        // Expired journals are purged first so an out-of-retention journal is never exported.
        purgeExpiredSessions();
        try {
            // The file is resolved first even in automatic mode. A malformed sessionId therefore
            // still throws and rejects the call, even though the automatic branch replaces the
            // result.
            File file = resolveSessionFile(call.getString("sessionId", ""));
            // Automatic mode ignores the resolved file and picks the oldest journal that is not
            // active, not excluded, and eligible for the given owner token according to
            // SpatialJournalRecovery.
            if (call.getBoolean("automatic", false)) {
                String owner = call.getString("ownerToken", "");
                JSONArray excluded = call.getData().optJSONArray("excludeSessionIds");
                Set<String> exclusions = new HashSet<>();
                if (excluded != null) {
                    // Only the first 2,000 excluded ids are read, which bounds the work done for a
                    // large caller-supplied list.
                    for (int i = 0; i < Math.min(2_000, excluded.length()); i++) {
                        exclusions.add(excluded.optString(i));
                    }
                }
                String activeSessionId =
                        getActivity() instanceof SpatialPilotActivity activity
                                ? activity.activeSessionId()
                                : null;
                // Ties on modification time are broken by file name, so the choice is repeatable;
                // with no candidate, file becomes null.
                file =
                        Arrays.stream(sessionFiles())
                                .filter(candidate -> !stripJournalSuffix(candidate.getName()).equals(activeSessionId))
                                .filter(candidate -> !exclusions.contains(stripJournalSuffix(candidate.getName())))
                                .filter(
                                        candidate -> SpatialJournalRecovery.autoEligible(candidate, owner))
                                .sorted(
                                        Comparator.comparingLong(File::lastModified)
                                                .thenComparing(File::getName))
                                .findFirst()
                                .orElse(null);
            }
            // A missing journal resolves with available false plus the local totals, not as an
            // error.
            if (file == null) {
                JSObject missing = localSessionStatus();
                missing.put("available", false);
                call.resolve(missing);
                return;
            }
            long byteCount = file.length();
            // Empty journals and those over 5,000,000 bytes are rejected before reading. readBytes
            // checks the limit again in case the file grows while it is read.
            if (byteCount < 1 || byteCount > MAX_EXPORT_BYTES) {
                call.reject("The local mapping session is empty or too large to save.");
                return;
            }
            byte[] bytes = readBytes(file);
            JSObject result = new JSObject();
            result.put("available", true);
            result.put("sessionId", stripJournalSuffix(file.getName()));
            result.put("bytes", bytes.length);
            result.put("modifiedAt", file.lastModified());
            // The digest returned here is the value deleteLocalSession later requires before it
            // removes this journal.
            result.put("sha256", sha256Hex(bytes));
            // The journal is returned as UTF-8 text, and the bytes field counts bytes, not
            // characters.
            result.put("journal", new String(bytes, StandardCharsets.UTF_8));
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("The local mapping session could not be read.", exception);
        }
    }

    /** Delete only the exact journal acknowledged by a server receipt. */
    @PluginMethod
    public void deleteLocalSession(PluginCall call) {
        try {
            // A missing sha256 defaults to an empty string, which can never equal a 64-character
            // digest, so nothing is deleted without one.
            String expectedHash = call.getString("sha256", "");
            // An empty sessionId falls back to the default choice of resolveSessionFile; deletion
            // still depends on the digest matching that file.
            File file = resolveSessionFile(call.getString("sessionId", ""));
            // A journal that is already gone resolves with missing true rather than rejecting, so
            // repeating the call after a successful delete does not fail.
            if (file == null || !file.isFile()) {
                JSObject missing = localSessionStatus();
                missing.put("deleted", false);
                missing.put("missing", true);
                call.resolve(missing);
                return;
            }
            byte[] bytes = readBytes(file);
            // The file is read and hashed again, so a journal changed since export no longer
            // matches. Case is ignored, so an upper-case digest is accepted.
            if (!sha256Hex(bytes).equalsIgnoreCase(expectedHash)) {
                call.reject("The server receipt does not match the local mapping session.");
                return;
            }
            if (!file.delete()) {
                call.reject("The saved mapping session could not be removed from this phone.");
                return;
            }
            JSObject result = localSessionStatus();
            result.put("deleted", true);
            // deletedBytes is the size that was hashed just before removal.
            result.put("deletedBytes", bytes.length);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("The saved mapping session could not be removed from this phone.", exception);
        }
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        // Preparation starts with an ARCore availability check on the UI thread; the callback
        // continues in prepareWithAvailability.
        getActivity()
                .runOnUiThread(
                        () ->
                                ArCoreApk.getInstance()
                                        .checkAvailabilityAsync(
                                                getActivity(),
                                                availability -> prepareWithAvailability(call, availability)));
    }

    @PluginMethod
    public void startSession(PluginCall call) {
        // Checked before any permission prompt, so an outdated consent never triggers the camera
        // dialog.
        if (!CONSENT_VERSION.equals(call.getString("consentVersion", ""))) {
            call.reject("The spatial consent version is missing or out of date.");
            return;
        }
        // With permission already granted, the flow goes straight on; otherwise it resumes in
        // startPermissionCallback after the user answers.
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            requestPermissionForAlias(CAMERA, call, "startPermissionCallback");
        } else {
            startAfterPermission(call);
        }
    }

    @PermissionCallback
    private void startPermissionCallback(PluginCall call) {
        // A denial resolves with started false and a status string instead of rejecting, so
        // callers can tell it apart from errors.
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            JSObject denied = new JSObject();
            denied.put("started", false);
            denied.put("status", "camera_permission_denied");
            call.resolve(denied);
        } else {
            startAfterPermission(call);
        }
    }

    private void startAfterPermission(PluginCall call) {
        // The availability is checked again when a session starts, because ARCore may have changed
        // since prepare ran.
        getActivity()
                .runOnUiThread(
                        () ->
                                ArCoreApk.getInstance()
                                        .checkAvailabilityAsync(
                                                getActivity(),
                                                availability -> {
                                                    // Anything but SUPPORTED_INSTALLED returns the
                                                    // diagnostics report with status arcore_not_ready
                                                    // and no launch.
                                                    if (availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
                                                        JSObject notReady = baseReport(availability);
                                                        notReady.put("started", false);
                                                        notReady.put("status", "arcore_not_ready");
                                                        call.resolve(notReady);
                                                        return;
                                                    }
                                                    Intent intent =
                                                            new Intent(getActivity(), SpatialPilotActivity.class);
                                                    intent.putExtra("consentVersion", CONSENT_VERSION);
                                                    intent.putExtra(
                                                            "ordinaryBarcodePhoto",
                                                            call.getBoolean("ordinaryBarcodePhoto", false));
                                                    intent.putExtra(
                                                            "embeddedPreview", call.getBoolean("embeddedPreview", false));
                                                    intent.putExtra("learning", call.getBoolean("learning", false));
                                                    String ownerToken = call.getString("ownerToken", null);
                                                    // Learning mode requires an owner token of exactly
                                                    // 32 lowercase hex characters; uppercase or a
                                                    // missing token rejects the call.
                                                    if ((call.getBoolean("learning", false)
                                                            && (ownerToken == null
                                                            || !ownerToken.matches("[0-9a-f]{32}")))) {
                                                        call.reject("Account binding is missing.");
                                                        return;
                                                    }
                                                    if (ownerToken != null) {
                                                        intent.putExtra("ownerToken", ownerToken);
                                                    }
                                                    // An optional test location must be a UUID before it
                                                    // is added to the intent.
                                                    String testLocationId = call.getString("testLocationId", null);
                                                    if (testLocationId != null
                                                            && !UUID_PATTERN.matcher(testLocationId).matches()) {
                                                        call.reject("Invalid test location.");
                                                        return;
                                                    }
                                                    if (testLocationId != null) {
                                                        intent.putExtra("testLocationId", testLocationId);
                                                    }
                                                    // A store id cannot be combined with a test
                                                    // location, must not be blank, and is limited to 100
                                                    // characters.
                                                    String storeId = call.getString("storeId", null);
                                                    if (storeId != null
                                                            && (testLocationId != null
                                                            || storeId.trim().isEmpty()
                                                            || storeId.length() > 100)) {
                                                        call.reject("Invalid store context.");
                                                        return;
                                                    }
                                                    if (storeId != null) {
                                                        intent.putExtra("storeId", storeId);
                                                    }
                                                    // When this plugin already runs inside the mapping
                                                    // activity and an owner token is present, the
                                                    // recorder restarts in place. The prepared intent is
                                                    // left unused and the call resolves with started and
                                                    // embedded both set to the restart result.
                                                    if (getActivity() instanceof SpatialPilotActivity activity
                                                            && ownerToken != null) {
                                                        boolean restarted =
                                                                activity.restartRecorder(testLocationId, ownerToken, storeId);
                                                        JSObject embedded = new JSObject();
                                                        embedded.put("started", restarted);
                                                        embedded.put("embedded", restarted);
                                                        call.resolve(embedded);
                                                        return;
                                                    }
                                                    // Otherwise the activity is launched and the call
                                                    // stays open until sessionFinished receives its
                                                    // result.
                                                    startActivityForResult(call, intent, "sessionFinished");
                                                }));
    }

    @ActivityCallback
    private void sessionFinished(PluginCall call, ActivityResult result) {
        // The call can be null when Capacitor no longer holds the saved call, and in that case
        // there is nothing to resolve.
        if (call == null) {
            return;
        }
        Intent data = result.getData();
        JSObject response = new JSObject();
        response.put("started", true);
        // completed is true only for RESULT_OK. Every other field falls back to a default when the
        // activity returned no data, and terminalReason then becomes activity_closed.
        response.put("completed", result.getResultCode() == Activity.RESULT_OK);
        response.put("sessionId", data == null ? null : data.getStringExtra("sessionId"));
        response.put("durationSeconds", data == null ? 0L : data.getLongExtra("durationSeconds", 0));
        response.put("trackPoints", data == null ? 0 : data.getIntExtra("trackPoints", 0));
        response.put("barcodes", data == null ? 0 : data.getIntExtra("barcodes", 0));
        response.put("linkedCaptures", data == null ? 0 : data.getIntExtra("linkedCaptures", 0));
        response.put("terminalReason", data == null ? "activity_closed" : data.getStringExtra("terminalReason"));
        call.resolve(response);
    }

    private void prepareWithAvailability(PluginCall call, ArCoreApk.Availability availability) {
        // Unsupported or not yet known: statuses whose names start with UNKNOWN_ report checking
        // so callers can retry, and all the rest report unsupported.
        if (!availability.isSupported()) {
            JSObject unsupported = baseReport(availability);
            unsupported.put("ready", false);
            unsupported.put(
                    "status",
                    availability.name().startsWith("UNKNOWN_") ? "checking" : "unsupported");
            call.resolve(unsupported);
            return;
        }
        // Supported but not installed or outdated: an install is requested with the user-requested
        // flag set.
        if (availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            try {
                ArCoreApk.InstallStatus status =
                        ArCoreApk.getInstance().requestInstall(getActivity(), true);
                JSObject installing = baseReport(availability);
                // INSTALL_REQUESTED means the install flow was started and ready stays false.
                // INSTALLED reports ready true with status arcore_installed_retry, so the caller
                // runs prepare again to reach the permission and session probe.
                installing.put("ready", status == ArCoreApk.InstallStatus.INSTALLED);
                installing.put(
                        "status",
                        status == ArCoreApk.InstallStatus.INSTALL_REQUESTED
                                ? "arcore_install_requested"
                                : "arcore_installed_retry");
                call.resolve(installing);
            } catch (Exception exception) {
                call.reject("Google Play Services for AR could not be prepared.", exception);
            }
            return;
        }
        // Only a phone with ARCore installed gets to the camera permission step.
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            requestPermissionForAlias(CAMERA, call, "preparePermissionCallback");
        } else {
            resolvePrepared(call, availability);
        }
    }

    @PermissionCallback
    private void preparePermissionCallback(PluginCall call) {
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            // Reports SUPPORTED_INSTALLED directly, because this callback is reached only from the
            // installed branch of prepareWithAvailability.
            JSObject denied = baseReport(ArCoreApk.Availability.SUPPORTED_INSTALLED);
            denied.put("ready", false);
            denied.put("status", "camera_permission_denied");
            call.resolve(denied);
        } else {
            resolvePrepared(call, ArCoreApk.Availability.SUPPORTED_INSTALLED);
        }
    }

    private void resolvePrepared(PluginCall call, ArCoreApk.Availability availability) {
        // A throwaway ARCore session is created only to query depth support and is always closed
        // in finally, even when the query throws.
        Session session = null;
        try {
            session = new Session(getContext());
            JSObject ready = baseReport(availability);
            ready.put("ready", true);
            ready.put("status", "ready");
            // depthSupported reflects whether automatic depth mode is available on this device.
            ready.put("depthSupported", session.isDepthModeSupported(Config.DepthMode.AUTOMATIC));
            call.resolve(ready);
        } catch (Exception exception) {
            call.reject("This phone could not create an ARCore session.", exception);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    // Builds a shared diagnostics snapshot: plugin and app versions, device model and OS level,
    // ARCore and camera state, free no-backup storage, battery, thermal status, signer digest and
    // local journal totals.
    private JSObject baseReport(ArCoreApk.Availability availability) {
        JSObject report = new JSObject();
        report.put("platform", "android");
        report.put("pluginVersion", PLUGIN_VERSION);
        report.put("consentVersion", CONSENT_VERSION);
        report.put("appVersionName", appVersionName());
        report.put("appVersionCode", appVersionCode());
        report.put("manufacturer", Build.MANUFACTURER);
        report.put("model", Build.MODEL);
        report.put("androidRelease", Build.VERSION.RELEASE);
        report.put("sdkInt", Build.VERSION.SDK_INT);
        report.put("arCoreAvailability", availability.name().toLowerCase(Locale.ROOT));
        report.put("arCoreSupported", availability.isSupported());
        report.put("cameraPermission", String.valueOf(getPermissionState(CAMERA)));
        report.put("mlKitBundled", true);
        // Free space is measured on the volume that holds the no-backup directory, where the
        // journals are stored.
        report.put("freeStorageBytes", getContext().getNoBackupFilesDir().getUsableSpace());
        report.put("batteryPercent", batteryPercent());
        report.put("thermalStatus", thermalStatus());
        report.put("signerSha256", signerSha256());
        JSObject local = localSessionStatus();
        report.put("localSessionCount", local.getInteger("sessionCount", 0));
        report.put("localSessionBytes", local.optLong("bytes", 0));
        // 168 hours, the same seven days as LOCAL_RETENTION_MS.
        report.put("localRetentionHours", 7 * 24);
        return report;
    }

    // Journals and the outing cursor both live here, inside storage the system excludes from
    // backup.
    private File spatialDirectory() {
        return new File(getContext().getNoBackupFilesDir(), "spatial-mapping");
    }

    private File[] sessionFiles() {
        // listFiles returns null when the directory does not exist or cannot be read; that case is
        // turned into an empty array so callers can loop freely.
        File[] files = spatialDirectory().listFiles((directory, name) -> name.endsWith(".jsonl"));
        return files == null ? new File[0] : files;
    }

    // An empty id selects a default journal. Otherwise a UUID names one exact file, and null is
    // returned when it does not exist.
    private File resolveSessionFile(String sessionId) throws Exception {
        if (sessionId == null || sessionId.trim().isEmpty()) {
            File[] files = sessionFiles();
            if (files.length == 0) {
                return null;
            }
            String activeSessionId =
                    getActivity() instanceof SpatialPilotActivity activity
                            ? activity.activeSessionId()
                            : null;
            // The active session's journal is never chosen as the default, because it is still
            // being written.
            files =
                    Arrays.stream(files)
                            .filter(candidate -> !stripJournalSuffix(candidate.getName()).equals(activeSessionId))
                            .toArray(File[]::new);
            if (files.length == 0) {
                return null;
            }
            // Completed journals first, then oldest, then by name.
            Arrays.sort(
                    files,
                    Comparator.comparing((File candidate) -> !SpatialJournalRecovery.completed(candidate))
                            .thenComparingLong(File::lastModified)
                            .thenComparing(File::getName));
            return files[0];
        }
        if (!UUID_PATTERN.matcher(sessionId).matches()) {
            throw new IllegalArgumentException("invalid session id");
        }
        // Canonicalizing both paths and requiring the journal's parent to be exactly the spatial
        // directory keeps the lookup inside that directory. The UUID_PATTERN check above already
        // allows only hex digits and hyphens.
        File directory = spatialDirectory().getCanonicalFile();
        File file = new File(directory, sessionId + ".jsonl").getCanonicalFile();
        if (!directory.equals(file.getParentFile())) {
            throw new IllegalArgumentException("invalid session path");
        }
        return file.isFile() ? file : null;
    }

    private String stripJournalSuffix(String filename) {
        // 6 is the length of ".jsonl"; for example, "abc.jsonl" becomes "abc", and other names are
        // returned unchanged.
        return filename.endsWith(".jsonl") ? filename.substring(0, filename.length() - 6) : filename;
    }

    private byte[] readBytes(File file) throws Exception {
        // The buffer's starting capacity is capped at MAX_EXPORT_BYTES, which keeps the cast to
        // int in range.
        try (FileInputStream input = new FileInputStream(file);
                ByteArrayOutputStream output =
                        new ByteArrayOutputStream((int) Math.min(file.length(), MAX_EXPORT_BYTES))) {
            byte[] buffer = new byte[16_384];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // The limit is checked before each write, so reading stops once the stream passes
                // 5,000,000 bytes, even if the file grew after its size was checked.
                if (total > MAX_EXPORT_BYTES) {
                    throw new IllegalStateException("journal too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private String sha256Hex(byte[] bytes) throws Exception {
        // Produces 64 lowercase hex characters. For a byte, %02x prints the unsigned value, so -1
        // becomes ff rather than a sign-extended string.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder result = new StringBuilder();
        for (byte value : digest) {
            result.append(String.format(Locale.ROOT, "%02x", value));
        }
        return result.toString();
    }

    /** Deletes the outing cursor and journals older than the 7-day local retention window. */
    private int purgeExpiredSessions() {
        // Anything last modified more than 604,800,000 ms before now is expired.
        long cutoff = System.currentTimeMillis() - LOCAL_RETENTION_MS;
        File cursor = SpatialOuting.cursor(spatialDirectory());
        // lastModified returns 0 for a missing file, so the cursor is left alone when it does not
        // exist.
        if (cursor.lastModified() > 0 && cursor.lastModified() < cutoff) {
            cursor.delete();
        }
        File[] files = sessionFiles();
        int deleted = 0;
        for (File file : files) {
            // Only journals that are actually deleted are counted; the cursor is not included in
            // the returned count.
            if (file.lastModified() > 0 && file.lastModified() < cutoff && file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    private JSObject localSessionStatus() {
        File[] files = sessionFiles();
        long bytes = 0;
        long oldest = 0;
        for (File file : files) {
            bytes += file.length();
            long modified = file.lastModified();
            // A modification time of 0 is skipped, so oldestModifiedAt stays 0 when no journal has
            // a known time.
            if (modified > 0 && (oldest == 0 || modified < oldest)) {
                oldest = modified;
            }
        }
        JSObject result = new JSObject();
        result.put("pluginVersion", PLUGIN_VERSION);
        result.put("sessionCount", files.length);
        result.put("bytes", bytes);
        result.put("oldestModifiedAt", oldest);
        result.put("retentionHours", 7 * 24);
        result.put("upload", true);
        return result;
    }

    private int batteryPercent() {
        BatteryManager manager =
                (BatteryManager) getContext().getSystemService(android.content.Context.BATTERY_SERVICE);
        // -1 signals that no battery service was available.
        if (manager == null) {
            return -1;
        }
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    private int thermalStatus() {
        // The current thermal status API needs Android 10 (API 29); older releases and a missing
        // service report -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return -1;
        }
        PowerManager manager =
                (PowerManager) getContext().getSystemService(android.content.Context.POWER_SERVICE);
        return manager == null ? -1 : manager.getCurrentThermalStatus();
    }

    private String appVersionName() {
        try {
            return getContext()
                    .getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            // A null version name is reported when the package lookup fails.
            return null;
        }
    }

    private long appVersionCode() {
        try {
            PackageInfo info =
                    getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // From Android 9 the long version code is used; earlier releases fall back to the int
            // field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            return -1;
        }
    }

    private String signerSha256() {
        try {
            PackageManager packageManager = getContext().getPackageManager();
            Signature[] signatures;
            // Android 9 and later read the APK content signers from signing info; older releases
            // use the signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info =
                        packageManager.getPackageInfo(
                                getContext().getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures =
                        info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures =
                        packageManager.getPackageInfo(
                                        getContext().getPackageName(), PackageManager.GET_SIGNATURES)
                                .signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // Only the first signer is hashed, and it is hex-encoded the same way as sha256Hex.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder value = new StringBuilder();
            for (byte byteValue : digest) {
                value.append(String.format(Locale.ROOT, "%02x", byteValue));
            }
            return value.toString();
        } catch (Exception exception) {
            // Any failure while reading or hashing the signature yields null instead of an error
            // in the report.
            return null;
        }
    }
}
