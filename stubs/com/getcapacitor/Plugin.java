// Stand-in for Capacitor's Plugin base class (the host program's runtime): the activity, the
// bridge, events to the web page, permission requests by alias and activity results.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Plugin {
    private Bridge bridge;

    void load(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge == null ? null : bridge.getActivity();
    }

    public Context getContext() {
        return bridge == null ? null : bridge.getContext();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestPermissionForAliases(new String[] { alias }, call, callbackName);
    }

    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        List<String> strings = new ArrayList<>();
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        for (Permission permission : annotation.permissions()) {
            if (Arrays.asList(aliases).contains(permission.alias())) {
                strings.addAll(Arrays.asList(permission.strings()));
            }
        }
        // Neither here nor in startActivityForResult must the callback carry @PermissionCallback
        // or @ActivityCallback. Capacitor rejects the call when no such annotated method has that
        // name.
        int requestCode = bridge.remember(this, call, callbackName, false);
        getActivity().requestPermissions(strings.toArray(new String[0]), requestCode);
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        int requestCode = bridge.remember(this, call, callbackName, true);
        getActivity().startActivityForResult(intent, requestCode);
    }
}
