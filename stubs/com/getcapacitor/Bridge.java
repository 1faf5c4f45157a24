/*
 * Stand-in for Capacitor's Bridge (com.getcapacitor): creates the registered plugins for one
 * activity and is the page's way in, invoking a plugin method by plugin and method name.
 */
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final BridgeActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(BridgeActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> type : pluginClasses) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                // Launchers are registered while the activity is being created, as androidx requires.
                plugin.initializeActivityLaunchers();
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + type.getName(), e);
            }
        }
    }

    public WebView getWebView() { return webView; }
    public BridgeActivity getActivity() { return activity; }
    public Context getContext() { return activity; }

    /** What a call from JavaScript does: the plugin method runs on the caller's thread. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("Plugin " + pluginId + " is not implemented");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("Method " + methodName + " is not implemented by " + pluginId);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void onResume() { for (Plugin plugin : plugins.values()) plugin.handleOnResume(); }
    void onPause() { for (Plugin plugin : plugins.values()) plugin.handleOnPause(); }
    void onDestroy() { for (Plugin plugin : plugins.values()) plugin.handleOnDestroy(); }
}
