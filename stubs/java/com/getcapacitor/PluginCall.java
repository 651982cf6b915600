/*
 * Stand-in for Capacitor's PluginCall (com.getcapacitor, Android bridge): one call from the web
 * app, with its method name and JSON options. Its outcome goes back to whoever sent it.
 */
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {

    /** Receives the outcome: the resolved data, or a rejection as {"message": ...}. */
    public interface Callback {
        void done(boolean resolved, JSObject data);
    }

    private final String methodName;
    private final JSObject options;
    private final Callback callback;

    public PluginCall(String methodName, JSObject options, Callback callback) {
        this.methodName = methodName;
        this.options = options;
        this.callback = callback;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = options.opt(key);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = options.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String key, JSArray defaultValue) {
        JSONArray value = options.optJSONArray(key);
        if (value == null) {
            return defaultValue;
        }
        JSArray array = new JSArray();
        for (int index = 0; index < value.length(); index++) {
            array.put(value.opt(index));
        }
        return array;
    }

    public void resolve(JSObject data) {
        callback.done(true, data);
    }

    public void reject(String message) {
        callback.done(false, new JSObject().put("message", message));
    }
}
