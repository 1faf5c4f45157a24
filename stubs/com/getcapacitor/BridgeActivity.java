/*
 * Stand-in for Capacitor's BridgeActivity (com.getcapacitor), the runtime that hosts the app's page
 * in a WebView and loads its native plugins. Only the members that the app calls are here.
 */
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    /** Must be called before onCreate, which builds the bridge that creates the plugins. */
    public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The web view is the content, so views that plugins add later lie above it.
        setContentView(webView);
        bridge = new Bridge(this, webView, initialPlugins);
    }

    public Bridge getBridge() { return bridge; }

    @Override
    public void onResume() {
        super.onResume();
        if (bridge != null) bridge.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bridge != null) bridge.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bridge != null) bridge.onDestroy();
    }
}
