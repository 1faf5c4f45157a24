package com.veldafen.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.ar.core.ArDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Plays what Android, the page, the user and the render thread do around the app under
 * Robolectric; the start example and the tests share it. All the app does runs in its own code.
 */
final class Host {
    /** What one page call got back, in order. */
    static final class Answer {
        final List<JSObject> results = new ArrayList<>();
        String rejection;

        JSObject last() { return results.isEmpty() ? null : results.get(results.size() - 1); }
    }

    static final String[] EVENTS = {"captureReady", "mappingBackRequested", "mappingCheckpoint"};
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> main;
    ActivityController<SpatialPilotActivity> mapping;
    final Map<String, List<JSObject>> events = new HashMap<>();
    /** The latest value under each key of any event or call result the page has received. */
    final Map<String, Object> latest = new HashMap<>();
    private final Consumer<String> out;
    private Intent mappingIntent, permissionIntent;

    /** Starts the app from its launcher intent on a phone whose camera the ARCore stand-in shows. */
    Host(Consumer<String> out) {
        this.out = out;
        ArDevice.reset();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[] {CameraCharacteristics.CONTROL_AF_MODE_AUTO});
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(ArDevice.cameraId, characteristics);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        listen(main.get());
        settle();
    }

    /** Page call data from key, value pairs. */
    static JSObject data(Object... pairs) {
        JSObject data = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
        return data;
    }

    BridgeActivity front() { return mapping != null ? mapping.get() : main.get(); }

    /** A call from the page on the SpatialPilot plugin of the activity in front. */
    Answer call(String method, JSObject data) {
        Answer answer = new Answer();
        out.accept("> " + method + " " + data);
        front().getBridge().callPluginMethod("SpatialPilot", method, new PluginCall(data, (result, rejection) -> {
            if (result != null) answer.results.add(result);
            else answer.rejection = rejection;
            remember(result);
            out.accept(method + (result != null ? " resolved: " + result : " rejected: " + rejection));
        }));
        settle();
        return answer;
    }

    /** The page in each activity's web view listens for the plugin's events. */
    private void listen(BridgeActivity activity) {
        for (String event : EVENTS) {
            activity.getBridge().callPluginMethod("SpatialPilot", "addListener",
                    new PluginCall(new JSObject().put("eventName", event), (data, rejection) -> {
                        events.computeIfAbsent(event, name -> new ArrayList<>()).add(data);
                        remember(data);
                        out.accept("event " + event + ": " + data);
                    }));
        }
    }

    private void remember(JSObject data) {
        if (data != null) data.keys().forEachRemaining(key -> latest.put(key, data.opt(key)));
    }

    /** The user answers the open permission dialog, which hands its result back as Android does. */
    void answerPermission(boolean grant) {
        if (permissionIntent == null) throw new IllegalStateException("No permission request is open");
        String[] names = permissionIntent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) shadowOf(app).grantPermissions(names);
        else shadowOf(app).denyPermissions(names);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        Intent dialog = permissionIntent;
        permissionIntent = null;
        shadowOf(main.get()).receiveResult(dialog, Activity.RESULT_OK, data);
        settle();
    }

    /** Plays the render thread: one frame every 100 ms, letting each scan finish. */
    void frames(int count) {
        for (int i = 0; i < count && mapping != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            mapping.get().onDrawFrame(null);
            ForkJoinPool.commonPool().awaitQuiescence(20, TimeUnit.SECONDS);
            settle();
        }
    }

    /** Taps the shown control with this text; false when there is none. */
    boolean tap(String text) {
        View view = find(front().getWindow().getDecorView(), text);
        if (view == null) return false;
        view.performClick();
        settle();
        return true;
    }

    void tapAt(float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            front().dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    void back() {
        front().getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    void waitMs(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Runs the main looper and does what Android does when the mapping screen opens or closes. */
    void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
            // The permission dialog is answered in answerPermission.
            if (started != null && mapping == null && started.intent.getComponent() != null
                    && SpatialPilotActivity.class.getName().equals(started.intent.getComponent().getClassName()))
                openMapping(started.intent);
            else if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()))
                permissionIntent = started.intent;
            else if (started != null) continue;
            else if (mapping != null && mapping.get().isFinishing()) closeMapping();
            else return;
        }
    }

    private void openMapping(Intent intent) {
        mappingIntent = intent;
        main.pause();
        mapping = Robolectric.buildActivity(SpatialPilotActivity.class, intent).setup();
        SpatialPilotActivity activity = mapping.get();
        if (activity.isFinishing()) return;
        listen(activity);
        // Robolectric leaves the WebView's frame at 0x0; a phone's fills the content area.
        View web = activity.getBridge().getWebView(), area = (View) web.getParent();
        web.setRight(area.getWidth());
        web.setBottom(area.getHeight());
        activity.onSurfaceCreated(null, null);
        View content = activity.getWindow().getDecorView();
        activity.onSurfaceChanged(null, Math.max(1, content.getWidth()), Math.max(1, content.getHeight()));
    }

    private void closeMapping() {
        ShadowActivity screen = shadowOf(mapping.get());
        mapping.pause();
        shadowOf(main.get()).receiveResult(mappingIntent, screen.getResultCode(), screen.getResultIntent());
        main.resume();
        mapping.stop().destroy();
        mapping = null;
    }

    /** The shown view with this text, or null. */
    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView label && text.contentEquals(label.getText())) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
