/*
 * Pure timing and gesture state for the personal screen, driven by uptime milliseconds that the
 * caller passes in. The screen counts as black when the mode is enabled and IDLE_MS have passed
 * since the last input. A double tap is tracked through beginTap, moveTap and finishTap, and the
 * second qualifying tap resets the idle clock.
 */
package com.veldafen.tracker;

final class PersonalScreenPolicy {
    static final long IDLE_MS = 5_000;
    /**
     * A firstUp of -1 means no first tap is remembered.
     */
    private long lastInput, firstUp = -1, downAt; private float downX, downY, firstX, firstY; private boolean tapping, enabled;

    void configure(boolean active, long now) { enabled = active; lastInput = now; cancelTap(); }
    boolean enabled() { return enabled; }
    boolean black(long now) { return enabled && now - lastInput >= IDLE_MS; }

    boolean input(long now) {
        // Input during black is ignored and reported as true, so only a double tap can end black.
        boolean wasBlack = black(now); if (!wasBlack) lastInput = now; return wasBlack;
    }

    void beginTap(long now, float x, float y) { tapping = true; downAt = now; downX = x; downY = y; }
    void moveTap(float x, float y, float slop) { if (tapping && distanceSquared(x, y, downX, downY) > slop * slop) cancelTap(); }

    boolean finishTap(long now, float x, float y, long longPress, long doubleTap, float touchSlop, float doubleTapSlop) {
        moveTap(x, y, touchSlop);
        // A wake tap that becomes a long press, drag, or cancelled gesture is not evidence of a second tap.
        if (!tapping || !black(now) || now < downAt || now - downAt > longPress) { cancelTap(); return false; }
        tapping = false;
        // For example, with a 300 ms double-tap timeout, a first up at 10000 and a second down at
        // 10250 within slop wakes the screen; a second down at 10400 becomes the new first tap.
        if (firstUp < 0 || downAt < firstUp || downAt - firstUp > doubleTap ||
                distanceSquared(downX, downY, firstX, firstY) > doubleTapSlop * doubleTapSlop) {
            firstUp = now; firstX = downX; firstY = downY; return false;
        }
        // A second tap close in time and place wakes the screen.
        lastInput = now; cancelTap(); return true;
    }

    void cancelTap() { tapping = false; firstUp = -1; }
    /**
     * For example, last input at 2000 and now at 5500 gives 1500; the result never falls below 0.
     */
    long remaining(long now) { return Math.max(0, IDLE_MS - (now - lastInput)); }

    private static float distanceSquared(float aX, float aY, float bX, float bY) {
        float deltaX = aX - bX, deltaY = aY - bY; return deltaX * deltaX + deltaY * deltaY;
    }
}
