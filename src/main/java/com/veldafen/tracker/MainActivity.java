/*
 * Capacitor host activity that registers one plugin before the bridge starts and offers every
 * touch to the personal-screen controller first.
 */
package com.veldafen.tracker;

import android.os.Bundle;
import android.view.MotionEvent;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * When the controller consumes a gesture, the normal view hierarchy never receives it.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        return PersonalScreenController.touch(this, event) || super.dispatchTouchEvent(event);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(SpatialPilotPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
