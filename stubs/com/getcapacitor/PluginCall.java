/*
 * Stand-in for Capacitor's PluginCall (com.getcapacitor): one call from the page, with its data
 * and a receiver of what it resolves or rejects.
 */
package com.getcapacitor;

public class PluginCall {
    /** Gets each resolution (rejection null) or rejection (result null) of the call. */
    public interface Receiver { void receive(JSObject result, String rejection); }

    private final JSObject data;
    private final Receiver receiver;

    public PluginCall(JSObject data, Receiver receiver) {
        this.data = data;
        this.receiver = receiver;
    }

    public JSObject getData() { return data; }

    public String getString(String name, String defaultValue) {
        return data.opt(name) instanceof String value ? value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        return data.opt(name) instanceof Boolean value ? value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        return data.opt(name) instanceof Integer value ? value : defaultValue;
    }

    public Double getDouble(String name, Double defaultValue) {
        return data.opt(name) instanceof Number value ? value.doubleValue() : defaultValue;
    }

    public void resolve() { resolve(new JSObject()); }
    public void resolve(JSObject result) { receiver.receive(result, null); }
    public void reject(String message) { receiver.receive(null, message); }
    public void reject(String message, Exception exception) { reject(message); }
}
