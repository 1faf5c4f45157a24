/*
 * Stand-in for Capacitor's Plugin base class (com.getcapacitor): events to the page's listeners,
 * permissions by alias and activity results, answered through the plugin's annotated callbacks.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> eventListeners = new HashMap<>();
    private ActivityResultLauncher<String[]> permissionLauncher;
    private ActivityResultLauncher<Intent> activityLauncher;
    private PluginCall permissionCall, activityCall;
    private String permissionCallback, activityCallback;

    void setBridge(Bridge bridge) { this.bridge = bridge; }

    void initializeActivityLaunchers() {
        ComponentActivity activity = bridge.getActivity();
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                granted -> answer(PermissionCallback.class, permissionCallback, permissionCall, null));
        activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> answer(ActivityCallback.class, activityCallback, activityCall, result));
    }

    public void load() {}

    public ComponentActivity getActivity() { return bridge.getActivity(); }
    public Context getContext() { return bridge.getContext(); }

    protected void handleOnPause() {}
    protected void handleOnResume() {}
    protected void handleOnDestroy() {}

    /** The page listens for an event: every later event of that name resolves this call again. */
    @PluginMethod
    public void addListener(PluginCall call) {
        eventListeners.computeIfAbsent(call.getString("eventName", ""), name -> new ArrayList<>()).add(call);
    }

    /** Events that nobody listens for are dropped; the app never asks to retain them. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        // In this stub retainUntilConsumed is ignored. In Capacitor, an event sent with that flag
        // while nobody listens is kept and delivered to the first listener added later.
        List<PluginCall> listeners = eventListeners.get(eventName);
        if (listeners != null) for (PluginCall listener : new ArrayList<>(listeners)) listener.resolve(data);
    }

    /** The Android permissions that @CapacitorPlugin names under this alias, or null. */
    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions())
            if (permission.alias().equals(alias)) return permission.strings();
        return null;
    }

    public PermissionState getPermissionState(String alias) {
        String[] names = permissions(alias);
        if (names == null) return null;
        for (String name : names)
            if (getContext().checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        String[] names = permissions(alias);
        if (names == null) {
            call.reject("Unknown permission alias " + alias);
            return;
        }
        permissionCall = call;
        permissionCallback = callbackName;
        permissionLauncher.launch(names);
    }

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        activityCall = call;
        activityCallback = callbackName;
        activityLauncher.launch(intent);
    }

    /** Invokes the plugin's callback of that name, which may be private, with the saved call. */
    private void answer(Class<? extends Annotation> kind, String name, PluginCall call, ActivityResult result) {
        for (Class<?> type = getClass(); type != Plugin.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || !method.isAnnotationPresent(kind)) continue;
                try {
                    method.setAccessible(true);
                    if (result == null) method.invoke(this, call);
                    else method.invoke(this, call, result);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot run callback " + name, e);
                }
            }
        }
        throw new IllegalStateException("No callback " + name);
    }
}
