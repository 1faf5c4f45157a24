/*
 * Stand-in for Capacitor's JSObject (com.getcapacitor): a JSONObject whose put calls chain and
 * throw no checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    public Integer getInteger(String key, Integer defaultValue) {
        try {
            return getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    @Override
    public JSObject put(String key, boolean value) { return putAny(key, value); }
    @Override
    public JSObject put(String key, int value) { return putAny(key, value); }
    @Override
    public JSObject put(String key, long value) { return putAny(key, value); }
    @Override
    public JSObject put(String key, double value) { return putAny(key, value); }
    @Override
    public JSObject put(String key, Object value) { return putAny(key, value); }
    public JSObject put(String key, String value) { return putAny(key, value); }

    private JSObject putAny(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // Like Capacitor, a value JSON cannot hold (NaN, infinity) is left out.
        }
        return this;
    }
}
