/*
 * Blacks out the activity after a period without input and wakes it again on a double tap, while
 * the mode is enabled. It hides the content behind a full-screen black view, sets window
 * brightness to zero, and hides the system bars and soft keyboard. PersonalScreenPolicy makes
 * every timing and double-tap decision from uptime milliseconds, and apply() brings the window in
 * line with that decision. While the screen is lit, apply() re-posts itself on the main looper for
 * the moment the idle time runs out. A static weak map lets MainActivity's touch hook find the
 * controller for its activity. The expected order is: construct, configure, pause and resume with
 * the lifecycle, then dispose.
 */
package com.veldafen.tracker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

final class PersonalScreenController {
    /**
     * Weak keys mean a collected activity loses its entry; dispose() also removes it explicitly.
     */
    private static final WeakHashMap<Activity, PersonalScreenController> instances = new WeakHashMap<>();
    private final Activity activity; private final View cover; private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The expire runnable re-runs apply() when the idle deadline passes, so the screen blacks out
     * without any new input.
     */
    private final PersonalScreenPolicy policy = new PersonalScreenPolicy(); private final Runnable expire = () -> apply(); private final int touchSlop;
    private final int doubleTapSlop;
    /**
     * priorUi and priorBrightness are saved on entering black and restored on leaving.
     * consumeGesture holds the decision taken at ACTION_DOWN for the rest of that touch stream.
     */
    private int priorUi; private float priorBrightness; private boolean consumeGesture; private boolean wasKeptAwake;
    /**
     * volatile lets isBlack() see the latest value from threads other than the one running
     * apply().
     */
    private volatile boolean black;

    static boolean touch(Activity activity, MotionEvent event) {
        // Returns false when no controller is registered, so the activity dispatches normally.
        PersonalScreenController controller = instances.get(activity); return controller != null && controller.intercept(event);
    }

    /**
     * The cover starts GONE. Registering in the map makes touch routing live at once, but
     * intercept() passes everything through until configure(true).
     */
    PersonalScreenController(Activity owner) {
        activity = owner; cover = new View(owner); cover.setBackgroundColor(Color.BLACK);
        ViewConfiguration configuration = ViewConfiguration.get(owner);
        touchSlop = configuration.getScaledTouchSlop();
        doubleTapSlop = configuration.getScaledDoubleTapSlop();
        cover.setContentDescription("Double tap to return"); cover.setVisibility(View.GONE);
        // Added last so it sits above the content.
        owner.addContentView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        instances.put(owner, this);
    }

    void configure(boolean enabled) {
        // Repeating the current state only re-applies. For example, configure(true) twice does not
        // restart the idle clock.
        if (enabled == policy.enabled()) { apply(); return; }
        if (enabled && !policy.enabled()) {
            // Remember whether the window was already kept awake so disabling does not clear the flag.
            wasKeptAwake = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        }
        policy.configure(enabled, SystemClock.uptimeMillis());
        // The keep-awake flag is cleared on disable only if this controller added it.
        if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else if (!wasKeptAwake) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // apply() runs last so the new policy state reaches the window and reschedules the timer.
        consumeGesture = false; apply();
    }

    boolean isBlack() { return black; }
    /**
     * Non-touch activity pushes back the idle deadline only while lit. Once black, only a double
     * tap wakes the screen.
     */
    void input() { if (policy.enabled() && !black && !policy.black(SystemClock.uptimeMillis())) { policy.input(SystemClock.uptimeMillis()); apply(); } }

    private boolean intercept(MotionEvent event) {
        if (!policy.enabled()) return false;
        long now = SystemClock.uptimeMillis();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Decide the whole stream when it starts.
            consumeGesture = black || policy.black(now);
            if (consumeGesture) policy.beginTap(now, event.getX(), event.getY());
        }
        if (consumeGesture) {
            // Consumed gestures only feed the double-tap detector and never reach the app.
            if (event.getPointerCount() != 1 || action == MotionEvent.ACTION_CANCEL ||
                    action == MotionEvent.ACTION_POINTER_DOWN) policy.cancelTap();
            else if (action == MotionEvent.ACTION_MOVE) policy.moveTap(event.getX(), event.getY(), touchSlop);
            else if (action == MotionEvent.ACTION_UP) policy.finishTap(now, event.getX(), event.getY(),
                    ViewConfiguration.getLongPressTimeout(), ViewConfiguration.getDoubleTapTimeout(), touchSlop, doubleTapSlop);
        } else {
            // Touches that pass through count as activity and restart the idle countdown.
            policy.input(now);
        }
        // Runs after every event, so a wake from finishTap shows immediately and each
        // passed-through touch reschedules the deadline.
        apply();
        // The result is captured before the reset below, so the ACTION_UP of a consumed stream is
        // still swallowed.
        boolean output = consumeGesture;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) consumeGesture = false;
        return output;
    }

    private void apply() {
        // Any pending timer is dropped first, so at most one expire is ever queued.
        handler.removeCallbacks(expire); long now = SystemClock.uptimeMillis(); boolean shouldBlack = policy.black(now);
        // Only transitions change the window; repeated calls in the same state just reschedule.
        if (shouldBlack != black) {
            black = shouldBlack; View decor = activity.getWindow().getDecorView();
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            if (shouldBlack) {
                // The current values are saved before being overridden, so leaving black restores
                // exactly what was there.
                priorUi = decor.getSystemUiVisibility(); priorBrightness = attributes.screenBrightness;
                // Hide the soft keyboard before blacking out the screen.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focused = activity.getCurrentFocus();
                // Falls back to the decor view's token when nothing has focus.
                if (imm != null) imm.hideSoftInputFromWindow(focused != null ? focused.getWindowToken() : decor.getWindowToken(), 0);
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE); attributes.screenBrightness = 0f;
                // bringToFront keeps the cover above views added after it.
                cover.setVisibility(View.VISIBLE); cover.bringToFront();
            } else {
                cover.setVisibility(View.GONE); decor.setSystemUiVisibility(priorUi); attributes.screenBrightness = priorBrightness; // -1 restores system brightness.
            }
            // Changes to the attributes take effect only once they are set back on the window.
            activity.getWindow().setAttributes(attributes);
        }
        // While enabled and lit, expiry is scheduled at the remaining idle time, with a minimum of
        // 1 ms. For example, last input at 1000 and now at 4200 gives a delay of 1800. No timer
        // runs while black.
        if (policy.enabled() && !shouldBlack) handler.postDelayed(expire, Math.max(1L, policy.remaining(SystemClock.uptimeMillis())));
    }
    /**
     * The idle clock keeps running while paused, so resume() may black the screen immediately.
     */
    void pause() { policy.cancelTap(); handler.removeCallbacks(expire); }
    void resume() { apply(); }
    void dispose() {
        // configure(false) restores brightness, system UI and the keep-awake flag before the
        // controller unregisters and removes its cover.
        configure(false); handler.removeCallbacks(expire); instances.remove(activity);
        if (cover.getParent() instanceof ViewGroup) ((ViewGroup) cover.getParent()).removeView(cover);
    }
}
