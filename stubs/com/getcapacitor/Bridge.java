// Stand-in for Capacitor's Bridge (the host program's runtime): holds the WebView and the loaded
// plugins, runs a @PluginMethod by name as the page's JavaScript would, passes "state"-like
// events on to listeners and hands permission and activity results back to the plugin.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bridge {
    /** Hears what a plugin sends to the web page with notifyListeners. */
    public interface EventListener {
        void onEvent(String pluginName, String eventName, JSObject data);
    }

    private static final class Pending {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;
        final boolean forActivity;

        Pending(Plugin plugin, PluginCall call, String callbackName, boolean forActivity) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
            this.forActivity = forActivity;
        }
    }

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private int nextRequestCode = 1000;

    public Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> type : pluginClasses) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.load(this);
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("cannot load plugin " + type.getName(), error);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Runs the plugin's @PluginMethod of that name, as the page's JavaScript would. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        // The method runs at once on the caller's thread, so the call is often settled when this
        // returns. Capacitor instead posts plugin calls to the bridge's background handler.
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName);
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject("No method " + methodName + " on " + pluginName);
        } catch (IllegalAccessException | InvocationTargetException error) {
            throw new IllegalStateException(pluginName + "." + methodName, error);
        }
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        String pluginName = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
        for (EventListener listener : listeners) {
            listener.onEvent(pluginName, eventName, data);
        }
    }

    synchronized int remember(Plugin plugin, PluginCall call, String callbackName, boolean forActivity) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Pending(plugin, call, callbackName, forActivity));
        return requestCode;
    }

    void onRequestPermissionsResult(int requestCode) {
        Pending waiting = pending.remove(requestCode);
        if (waiting != null && !waiting.forActivity) {
            runCallback(waiting, new Class<?>[] { PluginCall.class }, waiting.call);
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending waiting = pending.remove(requestCode);
        if (waiting != null && waiting.forActivity) {
            runCallback(waiting, new Class<?>[] { PluginCall.class, ActivityResult.class },
                waiting.call, new ActivityResult(resultCode, data));
        }
    }

    private static void runCallback(Pending waiting, Class<?>[] types, Object... args) {
        try {
            Method method = waiting.plugin.getClass().getDeclaredMethod(waiting.callbackName, types);
            method.setAccessible(true);
            method.invoke(waiting.plugin, args);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(waiting.callbackName, error);
        }
    }
}
