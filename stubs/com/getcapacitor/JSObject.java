// Stand-in for Capacitor's JSObject: a JSONObject whose put returns it without a checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override public JSObject put(String key, Object value) {
        // A bad value throws IllegalArgumentException here, whereas Capacitor's JSObject silently
        // ignores the error.
        try {
            super.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }
}
