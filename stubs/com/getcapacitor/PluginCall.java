// Stand-in for Capacitor's PluginCall: one call from the web page, with its options and its outcome.
package com.getcapacitor;

public class PluginCall {
    /** Told once, when the call is resolved or rejected. */
    public interface Outcome {
        void settled(PluginCall call);
    }

    private final JSObject data;
    private final Outcome outcome;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data, Outcome outcome) {
        this.data = data == null ? new JSObject() : data;
        this.outcome = outcome;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        settle(value, null);
    }

    public void reject(String message) {
        settle(null, message);
    }

    public synchronized boolean isSettled() {
        return result != null || error != null;
    }

    public synchronized JSObject getResult() {
        return result;
    }

    public synchronized String getError() {
        return error;
    }

    private void settle(JSObject value, String message) {
        synchronized (this) {
            if (isSettled()) {
                return; // as in the web page, only the first outcome reaches the caller
            }
            result = value;
            error = message;
        }
        if (outcome != null) {
            outcome.settled(this);
        }
    }
}
